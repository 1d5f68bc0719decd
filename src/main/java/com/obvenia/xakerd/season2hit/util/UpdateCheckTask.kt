package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import khttp.get
import khttp.post
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File

/**
 * A simple asynchronous background task to check for update
 *
 * @param progress [LoadingDialog] progress bar dialog.
 * @param context The context in which the update check is occurring
 */
class UpdateCheckTask(
    private val progress: LoadingDialog?,
    private val context: Context
) : (AnkoAsyncContext<AppHelper>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AppHelper>) {
        val req: String
        val settings = AppSettings
        req = "${settings.siteUrl}/api/update_check"
        // 2400 is the current version code
        val json = JSONObject("{\"version_code\" : \"2400\"} ")
        try {
            val checkUpdate = post(req, json = json)
            if (checkUpdate.statusCode == 200) {
                // handle response
                showUpdatePrompt(
                    asyncContext,
                    progress,
                    context,
                    checkUpdate.jsonObject
                )
            } else throw IllegalStateException("update check answered ${checkUpdate.statusCode}")
        } catch (e: Exception) {
            // A failed check closes the progress dialog and says so
            e.printStackTrace()
            asyncContext.uiThread {
                progress?.dismissDialog()
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * It shows the user a dialog window with the description of the new update, and also allows you to download the update
     *
     * @param asyncContext The reference to the weak container
     * @param progress [LoadingDialog] progress bar dialog.
     * @param context The context in which the update check is occurring
     * @param json Results containing information about the update
     */
    private fun showUpdatePrompt(
        asyncContext: AnkoAsyncContext<AppHelper>,
        progress: LoadingDialog?,
        context: Context,
        json: JSONObject
    ) {
        val blockSinceVersionCode: Int = json.getInt("block_since_version_code")
        val version: String = json.getString("version")
        val description: String = json.getString("description")
        val versionCodeNew: Int = json.getInt("version_code_new")
        val pathToApk: String = json.getString("url")
        asyncContext.uiThread {
            progress?.dismissDialog()
            if (versionCodeNew > 2400) {
                val builder = AlertDialog.Builder(context)
                if (2400 <= blockSinceVersionCode) { // current version does not support
                    builder.setTitle(context.getString(R.string.text_new_version_old_not_support) + " " + version)
                } else {
                    builder.setTitle(context.getString(R.string.text_new_version) + " " + version)
                }
                builder.setMessage(description)
                builder.setPositiveButton(
                    R.string.text_download
                ) { _, _ ->
                    try {
                        if (AppHelper.hasStoragePermissions(context)) {
                            progress?.showDialog()
                            context.doAsync({
                                // A failed download or write closes the progress dialog and says so
                                it.printStackTrace()
                                context.runOnUiThread {
                                    progress?.dismissDialog()
                                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show()
                                }
                            }) {
                                val apkStream = get(pathToApk, stream = true).raw
                                // The app's own storage: no other app can replace the file before it is installed
                                val path = context.cacheDir.absolutePath +
                                        "/Season2Hit"
                                val dir = File(path)
                                if (!dir.exists()) {
                                    dir.mkdirs()
                                }
                                val file = File("$path/app.apk")
                                val apkPath = file.absolutePath
                                DatabaseCopier(context).copy(apkStream, file)
                                // Below Android 7 the installer opens the file by its path
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    dir.setExecutable(true, false)
                                    file.setReadable(true, false)
                                }
                                progress?.dismissDialog()
                                val apkUri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    Uri.fromFile(File(apkPath))
                                } else {
                                    FileProvider.getUriForFile(
                                        context,
                                        context.packageName + ".provider",
                                        File(apkPath)
                                    )
                                }
                                val intent = Intent(Intent.ACTION_VIEW, apkUri)
                                intent.setDataAndType(
                                    apkUri,
                                    "application/vnd.android.package-archive"
                                )
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                context.startActivity(intent)
                            }
                        } else {
                            AppHelper.requestStoragePermissions(context)
                            Toast.makeText(
                                context,
                                R.string.about_auto_update,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        progress?.dismissDialog()
                    }
                }
                builder.setNegativeButton(R.string.text_later) { dialog, _ ->
                    dialog.cancel()
                }
                builder.setCancelable(true)
                // create and show alert dialog
                builder.show()
            } else if (progress != null) {
                Toast.makeText(
                    context,
                    R.string.not_found_update,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
