/*
 * Named movie filter entry whose mutable value indexes the sort or genre list.
 */
package com.obvenia.xakerd.season2hit.tv.data

data class CategoryMovieButton(val name: String, var value: Int, val category: CategoryMovieType)
