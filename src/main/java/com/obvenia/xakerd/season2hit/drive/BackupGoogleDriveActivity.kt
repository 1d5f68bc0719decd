package com.obvenia.xakerd.season2hit.drive

import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.e_2
import com.google.android.gms.drive.f_2
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.util.AppHelper
import d.a.b.b.g.j_2
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream

/**
 * Uploads the local backup archive to Google Drive: creates the file on first use,
 * afterwards overwrites the file whose id is stored in the preferences.
 */
class BackupGoogleDriveActivity : BaseDriveActivity() {

    private fun createDriveFile() {
        val rootFolderTask = driveResourceClient.u()
        val createContentsTask = driveResourceClient.q()

        j_2.f(rootFolderTask, createContentsTask).k { _ ->
            val parent = rootFolderTask.n() as com.google.android.gms.drive.g_2?
            val new = createContentsTask.n() as e_2?

            // Write file to backing store
            copyBackupTo(BufferedOutputStream(new!!.l()))

            // create the file metadata
            val metadataChangeSet =
                com.google.android.gms.drive.l_2
                    .a()
                    .d("Season2HitData.zip")
                    .b("application/zip")
                    .c(true)
                    .a()

            // build the file inside folder and receive an task containing DriveId
            driveResourceClient.r(parent!!, metadataChangeSet, new)
        }.g(this) { driveFile ->
            preferences.edit().putString(
                "drive_id",
                d.a.d
                    .e_2()
                    .r(driveFile.m())
            ).apply()

            val text = getString(R.string.data_google_drive_create_success)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

            Log.i("GoogleDriveActivity", driveFile.m().r())

            finish()
        }.d(this) { e ->
            showCreateFailure(e)
        }
    }

    private fun showCreateFailure(e: Exception) {
        val text = getString(R.string.data_google_drive_create_fail)
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(this, text, duration)
        toast.show()

        Log.e("GoogleDriveActivity", "Unable to create file", e)

        finish()
    }

    private fun updateDriveFile(file: f_2) {
        // 536870912 opens the file write-only
        driveResourceClient.v(file, 536870912).k { task ->
            val contents = task.n() as e_2?

            copyBackupTo(BufferedOutputStream(contents!!.l()))

            // Commit contents
            driveResourceClient.o(contents, null)

        }.g(this) {
            val text =
                getString(R.string.data_google_drive_update_success)
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(this, text, duration)
            toast.show()

            finish()
        }.d(this) { e ->
            Log.e(
                "GoogleDriveActivity", "Unable to update contents", e
            )

            preferences.edit()
                .remove("drive_id")
                .apply()

            val text = getString(R.string.data_google_drive_update_fail)
            val duration = Toast.LENGTH_SHORT
            val toast = Toast.makeText(this, text, duration)
            toast.show()

            finish()
        }
    }

    private fun copyBackupTo(stream: BufferedOutputStream) {
        val buffer = ByteArray(1024)
        val backupPath = Environment.getExternalStorageDirectory().absolutePath +
                "/Season2Hit/" + AppHelper.getBackupInfo().d()
        val input = BufferedInputStream(FileInputStream(backupPath))
        var read = input.read(buffer)
        while (read > 0) {
            stream.write(buffer, 0, read)
            read = input.read(buffer)
        }
        stream.close()
    }

    override fun onRestoreRequested() {
        val id = preferences.getString("drive_id", "")!!
        if (id.isNotEmpty()) {
            val item = d.a.d.e_2().i(id, DriveId::class.java)
            updateDriveFile(item.q())

        } else {
            createDriveFile()
        }
    }
}
