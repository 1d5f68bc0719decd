/*
 * Callback interface fired once something has finished.
 */
package com.obvenia.xakerd.season2hit.controller

interface FinishListener {
    fun onFinished()
}
