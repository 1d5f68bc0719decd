/*
 * Named on/off search option with its mutable checked state and quality kind.
 */
package com.obvenia.xakerd.season2hit.tv.data

data class CheckButton(val name: String, var value: Boolean, val category: VideoQuality)
