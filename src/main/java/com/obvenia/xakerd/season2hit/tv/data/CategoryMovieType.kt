/*
 * Two kinds of movie filter entry, each mapped to its own label list.
 */
package com.obvenia.xakerd.season2hit.tv.data

enum class CategoryMovieType {
    GENRE,
    SORT
}
