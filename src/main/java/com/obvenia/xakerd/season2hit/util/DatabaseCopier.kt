package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.database
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Copies the app's files to and from its folder on external storage (AppHelper.backupDirectory):
 * backups of the database and the preferences as DataBackup_<date>.zip, and their restore.
 * backup and restore answer with the codes of AppHelper.showResultToast: 0 success, 1 error,
 * 2 backup not found.
 */
class DatabaseCopier(private val context: Context) {

    /**
     * Writes the files at these paths of the app's data folder, e.g. "//databases//sh2.db" and
     * "//shared_prefs//Preferences.xml", into a new DataBackup_<date>.zip. A missing file is left out.
     */
    fun backup(databasePath: String, preferencesPath: String): Int {
        return try {
            val dir = File(AppHelper.backupDirectory)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The date sorts as text, so the newest backup comes last by name.
            val date = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
            ZipOutputStream(FileOutputStream(File(dir, "DataBackup_$date.zip"))).use { zip ->
                for (path in arrayOf(databasePath, preferencesPath)) {
                    val file = File(context.applicationInfo.dataDir, path)
                    if (!file.exists()) continue
                    zip.putNextEntry(ZipEntry(entryName(path)))
                    FileInputStream(file).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            0
        } catch (e: IOException) {
            e.printStackTrace()
            1
        }
    }

    // A backup of the backup folder by its file name; an empty name finds nothing.
    fun restore(withPreferences: Boolean, fileName: String): Int =
        restore(withPreferences, File(AppHelper.backupDirectory, fileName))

    /**
     * Puts the database of the backup back, and the preferences too when withPreferences is set.
     * The preferences are read again only after a restart of the app.
     */
    fun restore(withPreferences: Boolean, file: File): Int {
        if (!file.isFile) {
            return 2
        }
        return try {
            // The open database must not write over the restored file.
            context.database.close()
            ZipInputStream(FileInputStream(file)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // Only the two folders a backup holds are written.
                    if (!name.contains("..") && (name.startsWith("databases/")
                                || withPreferences && name.startsWith("shared_prefs/"))) {
                        val target = File(context.applicationInfo.dataDir, name)
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            0
        } catch (e: IOException) {
            e.printStackTrace()
            1
        }
    }

    // Writes the whole stream into the file and closes both.
    fun copy(input: InputStream, file: File) {
        input.use { source ->
            FileOutputStream(file).use { source.copyTo(it) }
        }
    }

    // Saves an M3U playlist as <name>.m3u in the app's folder.
    fun savePlaylist(text: String, name: String) {
        val dir = File(AppHelper.backupDirectory)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        File(dir, "$name.m3u").writeText(text)
    }

    // "//databases//sh2.db" is stored as "databases/sh2.db".
    private fun entryName(path: String) = path.split("/").filter { it.isNotEmpty() }.joinToString("/")
}
