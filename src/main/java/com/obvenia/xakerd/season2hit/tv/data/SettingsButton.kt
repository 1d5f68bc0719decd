/*
 * Pairs a settings section with its display name through NamedItem.
 */
package com.obvenia.xakerd.season2hit.tv.data

class SettingsButton(val item: SettingsSection, name: String): NamedItem(name)
