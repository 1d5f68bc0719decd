/*
 * Declares two callbacks, a primary and a secondary action.
 */
package com.obvenia.xakerd.season2hit.activity

interface ActionListener {
    fun onPrimaryAction()
    fun onSecondaryAction()
}
