package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.data.CrashReportData

/**
 * Default implementations shared by [BundleReportSender] senders.
 */
object BundleReportSenderDefaults {
    @JvmStatic
    @Throws(ReportSenderException::class)
    fun send(reportSender: BundleReportSender, context: Context, errorContent: CrashReportData, extras: Bundle) {
        // Ignores extras and passes the call on to the two-argument send.
        reportSender.send(context, errorContent)
    }

    @JvmStatic
    fun requiresForeground(reportSender: BundleReportSender): Boolean = false
}
