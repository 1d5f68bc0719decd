/*
 * Two option kinds, HD and SUB, carried by each CheckButton as its category.
 */
package com.obvenia.xakerd.season2hit.tv.data

enum class VideoQuality {
    HD,
    SUB
}
