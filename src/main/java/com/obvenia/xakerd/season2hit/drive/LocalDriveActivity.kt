/*
 * Shows a splash screen while deciding whether to restore the app database from the local backup
 * before moving on. With the ask_pre_auto_sync_extra flag the user is asked to confirm the
 * restore. After a refusal, after the restore, or when storage access is denied, openNextScreen
 * starts the main or TV screen and finishes this one.
 */
package com.obvenia.xakerd.season2hit.drive

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.MainActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import gr.net.maroulis.library.EasySplashScreen
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class LocalDriveActivity : AppCompatActivity() {

    private var askPreAutoSync = false

    /**
     * TvActivity is chosen for test builds and for interface mode 1, MainActivity for every other
     * case. Calling finish keeps the splash out of the back stack.
     */
    private fun openNextScreen() {
        val intent: Intent =
            Intent(this, if (!AppSettings.isTestBuild && AppSettings.interfaceMode != 1) MainActivity::class.java else TvActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun startRestore() {
        // The saved site cookie is removed before every restore attempt, including one that only
        // ends up asking for permission.
        getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().remove("site_cookie").apply()
        if (AppHelper.hasStoragePermissions(this)) {
            // The copy runs in the background, while the toast and the next screen need the UI
            // thread, so they wait there for the result.
            doAsync(null) {
                val result = DatabaseCopier(this@LocalDriveActivity).restore(AppSettings.isDataPreferences, AppHelper.getBackupInfo().lastFileName)
                activityUiThread {
                    AppHelper.showResultToast(result, this@LocalDriveActivity)
                    openNextScreen()
                }
            }
        } else {
            // Nothing more happens here; the flow resumes from the permission answer.
            AppHelper.requestStoragePermissions(this)
        }
    }

    // The answer to the storage request of startRestore: the restore goes on once storage is
    // allowed, else the next screen opens without it
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (AppHelper.hasStoragePermissions(this)) startRestore() else openNextScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        setContentView(
            EasySplashScreen(context)
                .withFullScreen().withBackgroundResource(R.color.colorBlue).withHeaderText(getString(R.string.current_version))
                .withFooterText(getString(R.string.current_date)).withLogo(R.mipmap.ic_launcher_round)
                .withAfterLogoText(getString(R.string.local_drive_is_work)).create()
        )

        // Defaults to false, so a launch without the extra skips both the question and the
        // restore.
        askPreAutoSync = intent.getBooleanExtra("ask_pre_auto_sync_extra", false)

        // The first callback runs on confirmation and the second on refusal; either way the next
        // screen opens in the end.
        if (askPreAutoSync) {
            AppHelper.showConfirmDialog(
                context,
                R.string.restore_from_local_drive,
                null,
                {
                    startRestore()
                },
                {
                    openNextScreen()
                }
                ,
                true
            )
        } else {
            openNextScreen()
        }
    }
}
