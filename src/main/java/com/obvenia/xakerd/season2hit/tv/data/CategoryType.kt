/*
 * Five filter kinds; the category presenter maps each one to a label list.
 */
package com.obvenia.xakerd.season2hit.tv.data

enum class CategoryType {
    GENRE,
    TRANSLATE,
    COUNTRY,
    SORT,
    CATEGORY
}
