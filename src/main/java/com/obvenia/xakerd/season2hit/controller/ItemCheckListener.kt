/*
 * Callback interface reporting an item's serial and its new checked state.
 */
package com.obvenia.xakerd.season2hit.controller

interface ItemCheckListener{
    fun onItemChecked(serial:String, isChecked:Boolean)
}
