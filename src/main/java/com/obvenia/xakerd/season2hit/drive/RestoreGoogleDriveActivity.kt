/*
 * Restores on a background thread. The archive is streamed from Drive into the cache, handed to
 * DatabaseCopier.restore, and the result code is shown as a toast before the activity closes.
 */
package com.obvenia.xakerd.season2hit.drive

import android.util.Log
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveId
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync
import java.io.File

/**
 * Downloads the backup archive that BackupGoogleDriveActivity stored on Google Drive and restores
 * it, with the preferences when is_data_preferences is on.
 */
class RestoreGoogleDriveActivity : BaseDriveActivity() {

    override fun onDriveConnected() {
        val driveIdJson = preferences.getString("drive_id", "")!!
        if (driveIdJson.isEmpty()) {
            // No backup on Drive yet: "backup not found"
            AppHelper.showResultToast(2, this)
            finish()
            return
        }
        // drive_id holds the DriveId as Gson JSON, so it is parsed back with Gson.
        val file = Gson().fromJson(driveIdJson, DriveId::class.java).asDriveFile()
        driveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY).addOnSuccessListener(this) { contents ->
            doAsync {
                val copier = DatabaseCopier(this@RestoreGoogleDriveActivity)
                // Each restore writes over the same cache file, DriveBackup.zip, before it is
                // read.
                val backup = File(cacheDir, "DriveBackup.zip")
                copier.copy(contents.inputStream, backup)
                val result = copier.restore(AppSettings.isDataPreferences, backup)
                activityUiThread {
                    AppHelper.showResultToast(result, it)
                    finish()
                }
            }
        }.addOnFailureListener(this) { e ->
            Log.e("GoogleDriveActivity", "Unable to read contents", e)
            // A read failure shows code 2, the same result as when no backup is recorded.
            AppHelper.showResultToast(2, this)
            finish()
        }
    }
}
