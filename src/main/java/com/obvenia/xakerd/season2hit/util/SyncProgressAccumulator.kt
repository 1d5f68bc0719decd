package com.obvenia.xakerd.season2hit.util

import kotlin.jvm.internal.Ref

internal class SyncProgressAccumulator(private val progress: Ref.DoubleRef, private val increment: Ref.DoubleRef, private val dialog: NumberProgressDialog?):(AppHelper)->Unit {
	override fun invoke(p1: AppHelper) {
		addProgress(p1)
	}

	private fun addProgress(appHelper: com.obvenia.xakerd.season2hit.util.AppHelper) {

        // The total stays a Double so fractional increments add up. With 12.5 per step, the dialog
        // shows 12, 25, 37 and then 100 after eight steps.
        progress.element += increment.element
        dialog?.updateProgress(progress.element.toInt())

    }
}
