/*
 * Holds one boolean flag, false unless the constructor gets true.
 */
package com.obvenia.xakerd.season2hit.tv.data

class BoolOption(val enabled: Boolean = false)
