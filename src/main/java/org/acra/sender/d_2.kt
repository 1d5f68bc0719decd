package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.ACRA
import org.acra.data.CrashReportData

/**
 * Sender that sends no report; it only logs that no report will be sent.
 */
open class d_2 : g_2 {
    /**
     * Keeps the shared default from [f_2], which always returns false.
     */
    override fun requiresForeground(): Boolean = f_2.a(this)

    @Throws(h_2::class)
    override fun b(context: Context, errorContent: CrashReportData, extras: Bundle) =
        f_2.b(this, context, errorContent, extras)

    override fun send(context: Context, errorContent: CrashReportData) {
        // Only logs, so no report handled by this sender is ever sent.
        ACRA.log.w(ACRA.LOG_TAG, "${context.packageName} reports will NOT be sent - no valid ReportSender was found!")
    }

}
