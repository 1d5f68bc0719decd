/*
 * Pairs a menu action with its display name through NamedItem.
 */
package com.obvenia.xakerd.season2hit.tv.data

class ActionButton(val item: MenuAction, name: String): NamedItem(name)
