package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.data.CrashReportData

/**
 * Sender of crash reports.
 */
interface BundleReportSender : ReportSender {
    /**
     * The shared default in [BundleReportSenderDefaults] always returns false, and [NullReportSender] keeps that default.
     */
    override fun requiresForeground(): Boolean
    /**
     * Sends the report.
     * @param context Android context.
     * @param errorContent The data to be included in the report.
     */
    @Throws(ReportSenderException::class)
    override fun send(context: Context, errorContent: CrashReportData)
    /**
     * Sends the report.
     * @param context Android context.
     * @param errorContent The data to be included in the report.
     * @param extras Bundle that may or may not provide additional information about the report.
     */
    @Throws(ReportSenderException::class)
    fun send(context: Context, errorContent: CrashReportData, extras: Bundle)
}
