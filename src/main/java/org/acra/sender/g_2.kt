package org.acra.sender

import android.content.Context
import android.os.Bundle
import org.acra.data.CrashReportData

/**
 * Sender of crash reports.
 */
interface g_2 : ReportSender {
    /**
     * The shared default in [f_2] always returns false, and [d_2] keeps that default.
     */
    override fun requiresForeground(): Boolean
    /**
     * Sends the report.
     * @param context Android context.
     * @param errorContent The data to be included in the report.
     */
    @Throws(h_2::class)
    override fun send(context: Context, errorContent: CrashReportData)
    /**
     * Sends the report.
     * @param context Android context.
     * @param errorContent The data to be included in the report.
     * @param extras Bundle that may or may not provide additional information about the report.
     */
    @Throws(h_2::class)
    fun b(context: Context, errorContent: CrashReportData, extras: Bundle)
}
