/*
 * Copies the newest local backup archive to Google Drive once the base activity reports a Drive
 * connection. onDriveConnected creates a file when no Drive id is stored and overwrites the stored
 * one otherwise. Both paths stream the archive through copyBackupTo, show a toast and finish the
 * activity. The id is saved as JSON under drive_id after a successful creation and removed after a
 * failed update, so the next run creates a fresh file.
 */
package com.obvenia.xakerd.season2hit.drive

import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.util.AppHelper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream

/**
 * Uploads the local backup archive to Google Drive: creates the file on first use,
 * afterwards overwrites the file whose id is stored in the preferences.
 */
class BackupGoogleDriveActivity : BaseDriveActivity() {

    /**
     * The root folder and the empty contents are requested together, and whenAll waits for both so
     * their results can be read inside the continuation.
     */
    private fun createDriveFile() {
        val rootFolderTask = driveResourceClient.rootFolder
        val createContentsTask = driveResourceClient.createContents()

        Tasks.whenAll(rootFolderTask, createContentsTask).continueWithTask { _ ->
            val parent = rootFolderTask.result
            val contents = createContentsTask.result

            // Write file to backing store
            copyBackupTo(BufferedOutputStream(contents!!.outputStream))

            // create the file metadata
            val metadataChangeSet =
                MetadataChangeSet
                    .Builder()
                    .setTitle("Season2HitData.zip")
                    .setMimeType("application/zip")
                    .setStarred(true)
                    .build()

            // build the file inside folder and receive an task containing DriveId
            driveResourceClient.createFile(parent!!, metadataChangeSet, contents)
        }.addOnSuccessListener(this) { driveFile ->
            preferences.edit().putString(
                "drive_id",
                Gson()
                    .toJson(driveFile.driveId)
            ).apply()

            val text = getString(R.string.data_google_drive_create_success)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

            Log.i("GoogleDriveActivity", driveFile.driveId.encodeToString())

            finish()
        }.addOnFailureListener(this) { e ->
            showCreateFailure(e)
        }
    }

    /**
     * Handles any failure along the creation chain. It leaves the preferences alone because no id
     * was stored yet.
     */
    private fun showCreateFailure(e: Exception) {
        val text = getString(R.string.data_google_drive_create_fail)
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

        Log.e("GoogleDriveActivity", "Unable to create file", e)

        finish()
    }

    /**
     * Overwrites the existing file in write-only mode; the new bytes replace the old ones only
     * once commitContents succeeds.
     */
    private fun updateDriveFile(file: DriveFile) {
        driveResourceClient.openFile(file, DriveFile.MODE_WRITE_ONLY).continueWithTask { task ->
            val contents = task.result

            copyBackupTo(BufferedOutputStream(contents!!.outputStream))

            // Commit contents
            driveResourceClient.commitContents(contents, null)

        }.addOnSuccessListener(this) {
            val text =
                getString(R.string.data_google_drive_update_success)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

            finish()
        }.addOnFailureListener(this) { e ->
            Log.e(
                "GoogleDriveActivity", "Unable to update contents", e
            )

            // Dropping the id makes the next connection create a new file instead of retrying the
            // same one.
            preferences.edit()
                .remove("drive_id")
                .apply()

            val text = getString(R.string.data_google_drive_update_fail)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

            finish()
        }
    }

    /**
     * Streams the archive named by the backup info from the Season2Hit folder on external storage,
     * in 1 KB chunks, until read reports the end of the stream. Closing the output flushes the
     * buffered bytes into the Drive contents, which must happen before createFile or
     * commitContents uses them.
     */
    private fun copyBackupTo(stream: BufferedOutputStream) {
        val buffer = ByteArray(1024)
        val backupPath = Environment.getExternalStorageDirectory().absolutePath +
                "/Season2Hit/" + AppHelper.getBackupInfo().lastFileName
        val input = BufferedInputStream(FileInputStream(backupPath))
        var read = input.read(buffer)
        while (read > 0) {
            stream.write(buffer, 0, read)
            read = input.read(buffer)
        }
        stream.close()
    }

    override fun onDriveConnected() {
        // An empty string, the default, means no file has been created yet or the last update
        // failed.
        val driveIdJson = preferences.getString("drive_id", "")!!
        if (driveIdJson.isNotEmpty()) {
            val driveId = Gson().fromJson(driveIdJson, DriveId::class.java)
            updateDriveFile(driveId.asDriveFile())

        } else {
            createDriveFile()
        }
    }
}
