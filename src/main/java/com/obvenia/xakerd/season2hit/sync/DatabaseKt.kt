/*
 * Gives any Context the shared sh1.db helper singleton.
 */
package com.obvenia.xakerd.season2hit.sync

import android.content.Context

val Context.databaseHelper: DatabaseHelper
    get() = DatabaseHelper.getOrCreate(applicationContext)
