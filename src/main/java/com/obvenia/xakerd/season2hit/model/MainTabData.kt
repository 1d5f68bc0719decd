/*
 * Holds fragment data and titles as two separate lists for a tab set.
 */
package com.obvenia.xakerd.season2hit.model

data class MainTabData(
    val listFragmentData: List<ViewPagerFragmentData>,
    val listTitle: List<String>
) {
    /**
     * Counts fragment entries only; the title list's length is never checked against it.
     */
    fun size() = listFragmentData.size
}
