/*
 * Colour value for the pixel at x and y coordinates.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class PixelColor(
    val x: Int,
    val y: Int,
    val color: Int
)
