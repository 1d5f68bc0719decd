/*
 * Immutable name-and-description pair with only data-class equality, copying and toString.
 */
package com.obvenia.xakerd.season2hit.model

data class DiagnosticInfo (val name : String, val description : String)
