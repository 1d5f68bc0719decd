/*
 * Each call adds the shared increment to the shared progress total, then shows that total on the
 * dialog when one is given.
 */
package com.obvenia.xakerd.season2hit.util

import kotlin.jvm.internal.Ref

internal class SyncProgressAccumulator(private val progress: Ref.DoubleRef, private val increment: Ref.DoubleRef, private val dialog: NumberProgressDialog?):(AppHelper)->Unit {
	override fun invoke(helper: AppHelper) {
		addProgress(helper)
	}

	private fun addProgress(appHelper: AppHelper) {

        progress.element += increment.element
        // toInt truncates, so a total of 66.6 shows as 66.
        dialog?.updateProgress(progress.element.toInt())

    }
}
