/*
 * Callback that is handed one selected string value through onSelected.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

interface StringListener {
    fun onSelected(value: String)
}
