/*
 * Provides one process-wide Anko ManagedSQLiteOpenHelper over sh1.db at version 8, handed out
 * through getOrCreate.
 */
package com.obvenia.xakerd.season2hit.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class DatabaseHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "sh1.db", null, 8) {
    // Tables come from the restored file; nothing is created or upgraded here
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {

        private var instance: DatabaseHelper? = null

        /**
         * Synchronized, so concurrent first calls still build only one helper; it keeps the
         * application context, not the caller's possibly short-lived context.
         */
        @Synchronized
        fun getOrCreate(ctx: Context): DatabaseHelper {
            if (instance == null)
                instance = DatabaseHelper(ctx.applicationContext)
            return instance!!
        }
    }
}
