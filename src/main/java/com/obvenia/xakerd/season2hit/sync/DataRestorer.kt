/*
 * Restores a backup by decrypting a file from external storage straight over the app's sh1.db
 * database file, and reports the outcome with a short toast. restore returns true only when
 * decryption, flushing and closing all finish without an IOException. A missing backup file or an
 * IOException gives false, each with its own toast.
 */
package com.obvenia.xakerd.season2hit.sync

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DataRestorer(private val context: Context) {
    fun restore(): Boolean {
        var restored = false
        // The backup is looked up at a fixed path under the external storage root, in a file named
        // data0.
        val dir = Environment.getExternalStorageDirectory().absolutePath + "/SeasonHit/Data"
        val backupFile = File("$dir/data0")
        Log.i("FileUtilsSync", "restore")
        // With no backup file no stream is opened, so the existing sh1.db is left as it was.
        if (backupFile.exists()) {
            try {
                // Decrypt the backup straight over the app's database file
                val outputStream: OutputStream =
                    FileOutputStream(context.getDatabasePath("sh1.db"))
                val inputStream: InputStream = FileInputStream(backupFile.path)
                // AesCryptographer reads the encrypted backup and writes plaintext into the
                // database stream; opening that FileOutputStream has already truncated sh1.db to
                // zero length.
                AesCryptographer().decrypt(inputStream, outputStream)
                outputStream.flush()
                outputStream.close()
                inputStream.close()
                // Set only after both streams are closed, so restored stays false if any step
                // above throws IOException.
                restored = true
            } catch (e: IOException) {
                e.printStackTrace()

            }
            if (restored) {
                Toast.makeText(context, R.string.reserve_copy_restore, Toast.LENGTH_SHORT).show()
                return true
            } else {
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show()
                return false
            }

        } else {
            Toast.makeText(
                context,
                R.string.reserve_copy_not_found,
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
    }

    companion object
}
