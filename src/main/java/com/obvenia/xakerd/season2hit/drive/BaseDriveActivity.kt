/*
 * Picks the Google account for Drive and builds a resource client for it before any subclass work
 * starts. onCreate reads the stored account, and when there is none it opens the account picker,
 * whose choice onActivityResult saves. Both paths end in connect, which sets driveResourceClient
 * and then calls onDriveConnected, so subclasses may use the client only from that call on.
 */
package com.obvenia.xakerd.season2hit.drive

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveResourceClient

/**
 * Connects to the Drive of the account chosen in the settings (asks for one when none is set),
 * then hands over to [onDriveConnected].
 */
abstract class BaseDriveActivity : AppCompatActivity() {

    protected lateinit var driveResourceClient: DriveResourceClient

    // The Drive prefs file of the settings: "account" and the backup's "drive_id".
    protected lateinit var preferences: SharedPreferences

    protected abstract fun onDriveConnected()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("GoogleDrivePreferences", Context.MODE_PRIVATE)
        // An empty name, whether stored or the default, means no account has been chosen yet.
        val account = preferences.getString("account", "")!!
        if (account.isEmpty()) {
            startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null,
                null, null, null), REQUEST_ACCOUNT)
        } else {
            connect(account)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK && accountName != null) {
            // The new account drops drive_id, so a backup id saved under the previous account is
            // not used with this one.
            preferences.edit().putString("account", accountName).remove("drive_id").apply()
            connect(accountName)
        } else {
            // A cancelled picker, a missing account name or any other request code closes the
            // activity without connecting.
            finish()
        }
    }

    private fun connect(accountName: String) {
        driveResourceClient = Drive.getDriveResourceClient(this, Account(accountName, "com.google"))
        onDriveConnected()
    }

    companion object {
        private const val REQUEST_ACCOUNT = 1
    }
}
