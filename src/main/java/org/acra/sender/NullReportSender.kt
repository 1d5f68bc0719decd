package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.ACRA
import org.acra.data.CrashReportData

/**
 * Sender that sends no report; it only logs that no report will be sent.
 */
open class NullReportSender : BundleReportSender {
    /**
     * Keeps the shared default from [BundleReportSenderDefaults], which always returns false.
     */
    override fun requiresForeground(): Boolean = BundleReportSenderDefaults.requiresForeground(this)

    @Throws(ReportSenderException::class)
    override fun send(context: Context, errorContent: CrashReportData, extras: Bundle) =
        BundleReportSenderDefaults.send(this, context, errorContent, extras)

    override fun send(context: Context, errorContent: CrashReportData) {
        // Only logs, so no report handled by this sender is ever sent.
        ACRA.log.w(ACRA.LOG_TAG, "${context.packageName} reports will NOT be sent - no valid ReportSender was found!")
    }

}
