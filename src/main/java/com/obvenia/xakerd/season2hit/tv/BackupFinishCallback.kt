/*
 * Finishes the TV activity after a database backup, first opening the Google Drive backup screen
 * when Drive was chosen.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Intent
import com.obvenia.xakerd.season2hit.drive.BackupGoogleDriveActivity

class BackupFinishCallback(private val openDrive: Boolean, private val activity: TvActivity) :
    (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        openBackupAndFinish(activity)
    }

    /**
     * Uses the activity passed to the constructor, not the invoke argument.
     */
    private fun openBackupAndFinish(activity: TvActivity) {
        if (openDrive) {
            this.activity.startActivity(
                Intent(
                    this.activity,
                    BackupGoogleDriveActivity::class.java
                )
            )
        }
        // finish runs in both cases, after startActivity when Drive is chosen.
        this.activity.finish()
    }
}
