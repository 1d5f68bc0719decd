/*
 * Declares a class with no properties or members of its own.
 */
package com.obvenia.xakerd.season2hit.tv.data

class SearchButton
