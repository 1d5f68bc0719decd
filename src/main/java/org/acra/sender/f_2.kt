package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.data.CrashReportData

/**
 * Default implementations shared by [g_2] senders.
 */
object f_2 {
    @JvmStatic
    @Throws(h_2::class)
    fun b(reportSender: g_2, context: Context, errorContent: CrashReportData, extras: Bundle) {
        // Ignores extras and passes the call on to the two-argument send.
        reportSender.send(context, errorContent)
    }

    @JvmStatic
    fun a(reportSender: g_2): Boolean = false
}
