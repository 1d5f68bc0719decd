/*
 * Asks the site's update endpoint about this build and decides which server URL the app should
 * use, passing it to onUrl. On a 200 answer, handleUpdateResponse stores ad limits in AppSettings,
 * decrypts the server info and picks the site, the alternative URL or "block". It may then offer a
 * newer version, whose download button runs downloadUpdate to fetch and install the APK. Any
 * failure, including a non-200 answer or a malformed JSON field, falls back to probing the check
 * URL and choosing the default or variation server.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.ServerInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.concurrent.Future

class UpdateCheckAction(
    private val context : Context,
    private val onUrl : (String) -> Unit,
    private val preferences : SharedPreferences,
    private val dialog : LoadingDialog?,
    private val showUpdateDialog: Boolean
) {

    /**
     * The returned Future lets a caller wait for or cancel the check.
     */
    fun checkUpdate(): Future<Unit> {

        return doAsync {

            try {
                // 2400 is the version code of this build
                val response = khttp.post(
                    AppSettings.siteUrl+"/api/update_check",
                    json = org.json.JSONObject("{\"version_code\" : \"2400\"} ")
                )

                // A non-200 answer is thrown on purpose so that it takes the same fallback path as
                // a network error.
                if ( response.statusCode == 200 )
                    handleUpdateResponse(this, response.jsonObject)
                else throw IllegalStateException("update check answered ${response.statusCode}")
            } catch (e : Exception) {
                // Without an answer the site is chosen as when the server info can't be read
                e.printStackTrace()
                // The probe runs on the background thread, so only its result is used on the UI
                // thread.
                val isValid = AppHelper.isUrlValid(context.getString(R.string.seasonvar_check_server_url), false, "API")
                uiThread {
                    dialog?.dismissDialog()
                    if (isValid) onUrl(context.getString(R.string.default_server_url))
                    else {
                        AppSettings.isSearchOpen = true
                        onUrl(AppSettings.variationServer)
                    }
                }
            }
        }

    }

    /**
     * Runs on the background thread. A missing key or a failed decrypt throws out to checkUpdate's
     * catch, which then picks the fallback server.
     */
    private fun handleUpdateResponse(async : AnkoAsyncContext<UpdateCheckAction>, json : JSONObject) {

        val blockSinceVersionCode = json.getInt("block_since_version_code")
        val countA = json.getInt("count_a")
        val timeA = json.getInt("time_a_repeat")
        val countA2 = json.getInt("count_a_2")
        val timeA2 = json.getInt("time_a_repeat_2")
        val version = json.getString("version")
        val description = json.getString("description")
        val versionCodeNew = json.getInt("version_code_new")
        val aTv = json.getInt("a_tv")
        val url = json.getString("url")

        val settings = AppSettings

        settings.interstitialCount = 0
        settings.appOpenAdCount = 0
        // Windows of 60 or more are reduced to 10, so 90 gives 10 while 30 stays 30.
        settings.interstitialWindowMinutes = if (timeA >= 60) 10 else timeA
        // Limits at or below 1 become 1, so 0 gives 1 while 5 stays 5.
        settings.interstitialLimit = if (countA <= 1) 1 else countA
        settings.appOpenAdWindowMinutes = timeA2
        settings.appOpenAdLimit = countA2
        // Any nonzero a_tv becomes 1; for example, 2 gives 1.
        settings.tvAdMode = if (aTv == 0) 0 else 1

        val serverInfo =  Gson().fromJson(AesCryptographer().decrypt(json.getString("server_info")), ServerInfo::class.java)
        // The flag is set if any listed class exists and is never cleared here.
        serverInfo.path.forEach { if (AppHelper.classExists(it)) settings.isSwipeEnabled = true }

        try {
            // A block code at or below this build's code blocks it: 2400 sends "block", while 2500
            // lets the check continue.
            if ( 2400 <= blockSinceVersionCode ) async.uiThread { onUrl("block") }
            else {
                // With noAnime set, the stored variation server is used without probing.
                if (settings.noAnime) async.uiThread { onUrl(settings.variationServer) }
                else {

                    val isValid = AppHelper.isUrlValid(
                        context.getString(R.string.seasonvar_check_server_url)
                    )

                    async.uiThread {

                        if (isValid)
                            onUrl(serverInfo.site)
                        else {
                            settings.isSearchOpen = true
                            // The alternative URL is kept both in preferences and in AppSettings
                            // for the current session.
                            preferences.edit()
                                .putString("variation_server", serverInfo.alternativeUrl)
                                .apply()
                            settings.variationServer = serverInfo.alternativeUrl
                            onUrl(serverInfo.alternativeUrl)
                        }
                    }
                }
            }
        } catch (e : Exception) {

            val isValid = AppHelper.isUrlValid(
                context.getString(R.string.seasonvar_check_server_url),
                false,
                "API"
            )

            async.uiThread {

                if (isValid)
                    onUrl(context.getString(R.string.default_server_url))
                else {
                    settings.isSearchOpen = true
                    onUrl(settings.variationServer)
                }

            }
        }

        // Posted after the URL choice, whichever branch ran, so the loading dialog is always
        // dismissed here.
        async.uiThread {

            dialog?.dismissDialog()

            if (showUpdateDialog) {
                // A dialog is built only for a newer version code, and it is shown only if
                // autoCheckUpdate is also on.
                if (versionCodeNew > 2400) {

                    val builder = AlertDialog.Builder(context)

                    // The title changes when this build is at or past the block code.
                    if (2400 <= blockSinceVersionCode)
                        builder.setTitle(context.getString(R.string.text_new_version_old_not_support) + " " + version)
                    else
                        builder.setTitle(context.getString(R.string.text_new_version) + " " + version)

                    builder.setMessage(description)

                    builder.setPositiveButton(R.string.text_download) { _, _ ->
                        downloadUpdate(
                            context,
                            dialog,
                            url
                        )
                    }

                    builder.setNegativeButton(R.string.text_later) { dialog, _ -> dialog.cancel() }
                    builder.setCancelable(true)

                    if (AppSettings.autoCheckUpdate)
                        builder.show()
                }
            }
        }

    }

    /**
     * Without storage permission it only requests the permission and explains why. Errors in the
     * background download go to doAsync's handler rather than to the catch below.
     */
    private fun downloadUpdate(
        context: Context,
        dialog: LoadingDialog?,
        pathToApk: String
    ): Unit {

        try {

            if (AppHelper.hasStoragePermissions(context)) {

                dialog?.showDialog()

                context.doAsync({
                    // A failed download or write closes the progress dialog and says so
                    it.printStackTrace()
                    context.runOnUiThread {
                        dialog?.dismissDialog()
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                    }
                }) {

                    // stream = true gives the raw response stream, so the APK is copied to disk
                    // rather than held in memory.
                    var inputStream: InputStream =
                            khttp.get(pathToApk, stream = true).raw

                    // The app's own storage: no other app can replace the file before it is installed
                    val folderName = "/Season2Hit"
                    val appPath = "${context.cacheDir.absolutePath}$folderName"
                    val dir = File(appPath)

                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    val apkFile = File("$appPath/app.apk")
                    val apkPath = apkFile.absolutePath

                    // The stream is written into app.apk, replacing any earlier download at that
                    // path.
                    DatabaseCopier(context).copy(inputStream, apkFile)

                    // Below Android 7 the installer opens the file by its path
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        dir.setExecutable(true, false)
                        apkFile.setReadable(true, false)
                    }

                    dialog?.dismissDialog()

                    val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        Uri.fromFile(File(apkPath))
                    else
                        FileProvider.getUriForFile(
                            context,
                            "com.obvenia.xakerd.season2hit.provider",
                            File(apkPath)
                        )

                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {

                        this.setDataAndType(uri, "application/vnd.android.package-archive")

                        // The flags are assigned, not added, so the read grant must come after
                        // this line or it would be lost.
                        this.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                        // Lets the installer read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    context.startActivity(intent)
                }
            } else {
                AppHelper.requestStoragePermissions(context)
                Toast.makeText(context, R.string.about_auto_update, Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            dialog?.dismissDialog()
        }

    }

}
