/*
 * Named filter entry whose mutable value indexes a choice for its category.
 */
package com.obvenia.xakerd.season2hit.tv.data

data class CategoryButton(val name: String, var value: Int, val category: CategoryType)
