/*
 * Base class giving ActionButton and SettingsButton a read-only display name.
 */
package com.obvenia.xakerd.season2hit.tv.data

open class NamedItem(val name: String)
