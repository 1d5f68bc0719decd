package com.obvenia.xakerd.season2hit.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.ads.AdView
import com.jakewharton.processphoenix.ProcessPhoenix
import com.obvenia.xakerd.season2hit.MainActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.tv.TvActivity
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.Calendar
import java.util.concurrent.Future

@Suppress("DEPRECATION")
object AppHelper {
    private fun restartApp(context: Context) {
        // The TV screen is the restart target for test builds and for interface mode 1.
        // ProcessPhoenix kills the process and launches this intent in a new one.
        val intent = if (AppSettings.isTestBuild || AppSettings.interfaceModeValue == 1) {
            Intent(context, TvActivity::class.java)
        } else {
            Intent(context, MainActivity::class.java)
        }
        ProcessPhoenix.triggerRebirth(context, intent)
    }

    // Counts an attempt; the counter is reset once the time window has passed.
    fun checkAndCountAttempt() = with(AppSettings) {
        // With no start time recorded, every attempt is allowed and only counted, so no limit
        // applies.
        if (timeStartMs == 0L) {
            downloadCount++
            return@with true
        }
        val currentTime = Calendar.getInstance().time
        // The window lasts pageSize minutes, e.g. pageSize 5 gives 300000 ms. timeStartMs is only
        // read here, so the window start stays fixed until something else moves it.
        return@with if (currentTime.time - timeStartMs >= pageSize * 60000) {
            // The window has passed: this attempt becomes the first of a new window, so the count
            // restarts at 1, not 0.
            downloadCount = 1
            true
        } else if (downloadCount < episodeCounter) {
            downloadCount++
            true
        } else {
            false
        }
    }

    fun readAssetText(context: Context, fileName: String): String {
        val am = context.assets
        val stream = am.open(fileName)
        val text = stream.bufferedReader().use { it.readText() }
        stream.close()
        return text
    }

    fun getBackupInfo(): DirectoryDataInfo {
        val saveDir = "${Environment.getExternalStorageDirectory().absolutePath}/Season2Hit"
        val dir = File(saveDir)
        var listFiles = emptyArray<File>()
        var firstFileName = ""
        var fileCount = 0
        var lastFileName = ""
        if (dir.exists()) {
            // Only files named DataBackup_* ending in zip are counted. If the folder is missing or
            // has no matches, the result has empty names, a count of 0 and an empty array.
            listFiles = dir.listFiles { _, name -> name.endsWith("zip") && name.startsWith("DataBackup_") }!!
            if (listFiles.size > 1) {
                // After sorting, the first and last names follow FileNameComparator order, not the
                // directory listing order.
                listFiles.sortWith(FileNameComparator())
            }
            if (listFiles.isNotEmpty()) {
                firstFileName = listFiles.first().name
                lastFileName = listFiles.last().name
                fileCount = listFiles.size
            }
        }
        return DirectoryDataInfo(firstFileName, lastFileName, fileCount, listFiles)
    }

    fun loadSerialData(
        idSerial: String,
        urlSerial: String,
        context: Context,
        progressDialog: ProgressDialog2,
        function: (Boolean, Int, Boolean, Int, String, String, String) -> Unit
    ) {
        doAsync {
            SyncTask(
                context,
                idSerial,
                urlSerial,
                progressDialog,
                function
            )
        }
    }

    fun loadSourceAsync(
        context: Context,
        pref: SharedPreferences,
        progressDialog: ProgressDialog2? = null,
        isFirstStart: Boolean = true,
        updateUI: (String) -> Unit = {}
    ): Future<Unit> {
        // The returned Future lets callers wait for or cancel the update check.
        return doAsync {
            UpdateCheckAction(context, updateUI, pref, progressDialog, isFirstStart)
        }
    }

    fun runAsyncTask(
        ctx: Context,
        callFrom: Int = 1,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        var job: Future<Unit>? = null
        doAsync {
            RunTaskAction(
                ctx,
                callFrom,
                job,
                progressDialog,
                function
            )
        }
    }

    fun runWithTimeout(
        ctx: Context,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        doAsync {
            TimeoutAction(
                ctx,
                progressDialog,
                function
            )
        }
    }

    fun startRestore(context: Context, progressDialog: ProgressDialog2?): Future<Unit> {
        return doAsync {
            StartRestoreAction(
                progressDialog,
                context
            )
        }
    }

    fun showRestartDialog(context: Context, negativeButtonFun: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.text_restart_app))
            .setMessage(context.getString(R.string.text_restart_warn))
            .setPositiveButton(R.string.yes) { _, _ -> restartApp(context) }
            .setNegativeButton(R.string.text_later) { _, _ -> negativeButtonFun() }
            .show()
    }

    fun performTask(
        ctx: Context,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        doAsync {
            SyncLauncher(
                ctx,
                progressDialog,
                function
            )
        }
    }

    fun showConfirmDialog(
        context: Context,
        title: Int,
        message: Spanned? = null,
        positiveFunction: () -> Unit = {},
        negativeFunction: () -> Unit = {},
        showCancel: Boolean = false,
        iconRes: Int = -1
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        if (message != null) {
            builder.setMessage(message)
        }
        // -1 means no icon.
        if (iconRes != -1)
            builder.setIcon(iconRes)
        builder.setCancelable(true)
            .setPositiveButton(R.string.ok) { _, _ -> positiveFunction() }
        // The cancel listener is set only with showCancel, so dismissing by back or by tapping
        // outside runs negativeFunction only in that mode.
        if (showCancel) {
            builder.setNegativeButton(R.string.no) { _, _ -> negativeFunction() }
            builder.setOnCancelListener { negativeFunction() }
        }
        builder.show()
    }

    fun classExists(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }

    /**
     * The context must be an AppCompatActivity. Both permission requests use request code 7, so
     * their results cannot be told apart by code.
     */
    fun requestForegroundPermission(context: Context) = ActivityCompat.requestPermissions(
        context as AppCompatActivity, arrayOf(Manifest.permission.FOREGROUND_SERVICE),
        7
    )

    fun requestStoragePermissions(context: Context) = ActivityCompat.requestPermissions(
        context as AppCompatActivity, arrayOf(
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ), 7
    )

    fun tintSwitch(compat: SwitchCompat) = with(compat) {
        val mColor = ContextCompat.getColor(context, R.color.colorOrange)
        // Alpha 77 of 255 makes the checked track about 30% opaque.
        val trackAlphaColor = Color.argb(
            77, Color.red(mColor), Color.green(mColor),
            Color.blue(mColor)
        )
        // ColorStateList takes the first matching state set, so the empty set, which matches
        // everything, must come last.
        val states2 = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        // -1 as an ARGB int is opaque white, used for the unchecked thumb.
        val thumbColor = intArrayOf(mColor, -1)
        val trackColor = intArrayOf(trackAlphaColor, Color.GRAY)
        DrawableCompat.setTintList(
            thumbDrawable,
            ColorStateList(states2, thumbColor)
        )
        DrawableCompat.setTintList(trackDrawable, ColorStateList(states2, trackColor))
    }

    fun showResultToast(result: Int, ctx: Context) {
        // Only codes 0, 1 and 2 show a toast. Any other value shows nothing.
        val str = when (result) {
            0 -> ctx.getString(R.string.success)
            1 -> ctx.getString(R.string.error)
            2 -> ctx.getString(R.string.reserve_copy_not_found)
            else -> return
        }
        val toast = Toast.makeText(ctx, str, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun backupData(context: Context, progressDialog: ProgressDialog2) {
        doAsync {
            BackupTask(
                context,
                progressDialog
            )
        }
    }

    // Valid only for a non-blank body with status 200 that contains the expected text, if given.
    fun isUrlValid(url: String, allowProxy: Boolean = false, textShouldContain: String = ""): Boolean =
        try {
            // Redirects are followed only when allowProxy is set. Otherwise a redirect status
            // fails the 200 check. Requests give up after 5 seconds.
            val response = khttp.get(url = url, timeout = 5.0, allowRedirects = allowProxy)
            response.text.trim().isNotEmpty() && (if (textShouldContain.isNotEmpty())
                response.text.contains(
                    textShouldContain
                ) else true) && response.statusCode == 200
        } catch (e: Exception) {
            // Any failure, including timeouts and bad URLs, counts as invalid.
            false
        }

    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (dp.toFloat() * density + 0.5f).toInt()
    }

    fun fromHtmlText(html: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // FROM_HTML_MODE_LEGACY keeps the same parsing as the pre-N overload.
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }

    fun buildUrl(
        server: String = AppSettings.lastSearchText,
        path: String,
        pref: String = "",
        swipe: Boolean = AppSettings.isSearchOpen
    ): String = with(AppSettings) {
        // Plain http only for local network servers.
        val prefix = if (!isNoAnime) {
            "https://"
        } else {
            if (variationServerDefault.contains("192.168")) "http://" else "https://"
        }
        if (pref.isNotEmpty()) {
            // Only a swipe request while swiping is disabled uses the computed prefix. Every other
            // case is plain http.
            if (swipe && !isSwipeEnabled) {
                "$prefix$server/$path"
            } else {
                "http://$pref.$server/$path.jpg"
            }
        } else {
            if (swipe && !isSwipeEnabled) {
                "$prefix$server/$path"
            } else {
                "http://$server/$path"
            }
        }
    }

    fun showAdPlaceholder(adViewContainer: FrameLayout, antiPirate: TextView) = with(adViewContainer) {
        // The placeholder text is shown only when both views are hidden and
        // AppSettings.isLoadReady is false.
        if (visibility == View.GONE && antiPirate.visibility == View.GONE
            && (!AppSettings.isLoadReady || "load_data".isEmpty())
        ) {
            antiPirate.visibility = View.VISIBLE
        }
    }

    fun showAdViewPlaceholder(adView: AdView, antiPirate: TextView) = with(adView) {
        if (visibility == View.GONE && antiPirate.visibility == View.GONE
            && (!AppSettings.isLoadReady || "load_data".isEmpty())
        ) {
            antiPirate.visibility = View.VISIBLE
        }
    }

    fun hasLocationPermission(context: Context): Boolean {
        // Location access here also requires all storage permissions.
        return hasStoragePermissions(context) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun hasForegroundPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun hasStoragePermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun buildDriveDownloadUrl(id: String): String {
        return "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=$id"
    }

    fun prefetchAsync(ctx: Context, pref: SharedPreferences): java.util.concurrent.Future<Unit> {
        return doAsync { OrderFetchTask(ctx) }
    }

    fun getSourceNames(
        position: Int,
        isSeasonTitle: Boolean,
        showName: Boolean
    ): Array<String?> {
        var len = 1
        var arrIdx = position
        var i = 0
        // With showName, the array holds one name per entry from position to the end. For example,
        // 5 episode names and position 2 give 3 entries. seasonNames must be at least as long as
        // episodeNames.
        var nameList: Array<String?> = if (showName) {
            len = SeasonState.episodeNames.size - position
            val notNullName = arrayOfNulls<String>(len)
            arrIdx = position
            while (arrIdx < SeasonState.episodeNames.size) {
                notNullName[i] = if (isSeasonTitle && !TextUtils.isEmpty(SeasonState.seasonNames[arrIdx])) {
                    SeasonState.seasonNames[arrIdx]
                } else {
                    SeasonState.episodeNames[arrIdx]
                }
                arrIdx++; i++
            }
            notNullName
        } else {
            // Without showName, the result is a single slot filled below.
            arrayOfNulls(len)
        }
        // Slot 0 always holds the name at position, so position must be below episodeNames.size,
        // or there is no slot 0 to write.
        nameList[0] = if (isSeasonTitle && !TextUtils.isEmpty(SeasonState.seasonNames[position])) {
            SeasonState.seasonNames[position]
        } else {
            SeasonState.episodeNames[position]
        }
        return nameList
    }

    private fun runTaskClosingDialogImpl(
        ctx: Context,
        progressDialog: NumberProgressDialog?,
        callback: () -> Unit
    ) {
        progressDialog?.showDialog()
        var job: java.util.concurrent.Future<Unit>? = null
        doAsync { SyncRestoreAction(ctx, job, progressDialog, callback) }
    }

    private fun runTaskShowingDialogImpl(
        ctx: Context,
        progressDialog: NumberProgressDialog?,
        callback: () -> Unit
    ) {
        var job: java.util.concurrent.Future<Unit>? = null
        progressDialog?.showDialog()
        doAsync { ClearTablesAction(ctx, job, progressDialog, callback) }
    }

    /**
     * Because files is an array, the generated equals and hashCode compare it by identity, not by
     * content.
     */
    data class DirectoryDataInfo(
        val firstFileName: String, val lastFileName: String,
        val countFiles: Int, val files: Array<File>
    )
}
