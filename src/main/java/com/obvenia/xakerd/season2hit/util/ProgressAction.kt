/*
 * Each invocation adds step to a shared DoubleRef, so every holder sees one running total, then
 * shows it in an optional dialog.
 */
package com.obvenia.xakerd.season2hit.util

import kotlin.jvm.internal.Ref

internal class ProgressAction(
    private val progress: Ref.DoubleRef,
    private val step: Double,
    private val dialog: NumberProgressDialog?
) : (AppHelper) -> Unit {

    override fun invoke(helper: AppHelper) = advanceProgress(helper)

    fun advanceProgress(helper: AppHelper) {
        progress.element += step
        // toInt truncates, so a total of 66.6 is shown as 66.
        dialog?.updateProgress(progress.element.toInt())
    }
}
