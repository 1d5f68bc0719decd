/*
 * Wraps a single ContentCategory as a data class with value equality.
 */
package com.obvenia.xakerd.season2hit.tv.data

import com.obvenia.xakerd.season2hit.tv.ContentCategory

data class CategoryData(val type: ContentCategory)
