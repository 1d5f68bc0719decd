package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.obvenia.xakerd.season2hit.MainActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.drive.BackupGoogleDriveActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.Config
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import com.obvenia.xakerd.season2hit.util.NetworkClient
import com.obvenia.xakerd.season2hit.util.ProgressDialog2
import kotlinx.android.synthetic.main.fragment_setting.view.*
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.selector
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.yesButton
import java.io.File

class SettingFragment: PreferenceFragmentCompat() {

    private lateinit var ctx: Context
    private lateinit var pref: SharedPreferences
    private lateinit var prefDrive: SharedPreferences
    private lateinit var progressDialog: ProgressDialog2
    private var needRestart = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.setting_pref, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ctx = requireContext()
        view.setBackgroundColor(AppHelper.colorBackground)
        progressDialog = ProgressDialog2(requireActivity())
        pref = PreferenceManager.getDefaultSharedPreferences(ctx)
        prefDrive = ctx.getSharedPreferences("DriveAccountName", Context.MODE_PRIVATE)
        configureAccountSection(view)
        configureStartupAndUpdateAll(view)
        configureHistoryAndContent(view)
        configureLoadAndBlockAll(view)
        configureBackupAndLinks(view)
        listView.isVerticalScrollBarEnabled = false
    }

    private fun configureAccountSection(view: View) {
        val b: Button = view.b1
        val b1: Button = view.b2
        val b2: Button = view.b3
        val b3: Button = view.b4
        val b4: Button = view.b5
        val b5: Button = view.b6
        val b6: Button = view.b7
        val s: SwitchCompat = view.s1
        val s1: SwitchCompat = view.s2
        val t: TextView = view.t1
        loadStatusInto(t) { isLogged ->
            val account = pref.getString("sh_user", null)
            updateAccountViews(b, b1, b2, b3, b4, b5, b6, s, s1, isLogged, !account.isNullOrEmpty())
        }
        s1.onSwitchToggled { isChecked ->
            AppSettings.setHomeFirst(isChecked)
            needRestart = true
        }
        val tvServer: TextView = view.t2
        loadUserNameInto(tvServer)
        b6.setOnClickListener {
            if(pref.getString("sh_user", "") != "")
                logout(b, b1, b2, b3, b4, b5, b6, s, s1)
            else
                login(b, b1, b2, b3, b4, b5, b6, s, s1, t)
        }
    }

    private fun configureStartupAndUpdateAll(view: View) {
        view.s3.onSwitchToggled { isChecked ->
            AppSettings.setFavOn(isChecked)
            AppSettings.setOnlySeen(!isChecked)
            view.s4.isChecked = false
            AppSettings.setOnlyUpdate(false)
            needRestart = true
        }
        view.s4.onSwitchToggled { isChecked ->
            AppSettings.setOnlyUpdate(isChecked)
            AppSettings.setOnlySeen(!isChecked)
            view.s3.isChecked = false
            AppSettings.setFavOn(false)
            needRestart = true
        }
        view.s5.onSwitchToggled { isChecked ->
            AppSettings.setUpdateFavPush(isChecked)
        }
    }

    private fun configureHistoryAndContent(view: View) {
        val appSettings = AppSettings
        view.s6.onSwitchToggled { appSettings.setIsNewHistory(it) }
        view.s7.onSwitchToggled { appSettings.setHistoryOnOff(it) }
        view.s8.onSwitchToggled { appSettings.setWarning(it) }
        view.s9.onSwitchToggled { appSettings.setNewOn(it) }
        view.s10.onSwitchToggled { appSettings.setSubs(it) }
        view.s11.onSwitchToggled { appSettings.setBackgroundEnabled(it) }
        view.s12.onSwitchToggled { appSettings.setDarkTheme(it) }
        view.s13.onSwitchToggled { appSettings.setDefaultTracks(it) }
    }

    private fun configureLoadAndBlockAll(view: View) {
        view.s15.onSwitchToggled { AppSettings.setAutoScanEnable(it) }
        view.s16.onSwitchToggled { AppSettings.setAutoBlockEnable(it) }
        view.s17.onSwitchToggled { AppSettings.setAutoBlockFullEnable(it) }
    }

    private fun configureBackupAndLinks(view: View) {
        view.b13.onClick {
            alert(getString(R.string.select_location)) {
                yesButton(::Backup)
                noButton(::Restore)
                neutralPressed(getString(R.string.g_drive)) {
                    if(AppSettings.isGoogleDrive() || prefDrive.getString("account", "") != "")
                        startActivity<BackupGoogleDriveActivity>()
                    else
                        longToast(R.string.cannot_access_drive_storage)
                }
            }.show()
        }
    }

    private fun Backup(action: DialogInterface) {
        doAsync {
            val result = DatabaseCopier(ctx).backup(AppSettings.isDataPreferencesOn())
            supportFragmentUiThread {
                // With Google Drive enabled the backup is handed over to the Drive screen
                if (AppSettings.isGoogleDrive())
                    startActivity(Intent(ctx, BackupGoogleDriveActivity::class.java))
                else
                    AppHelper.showResultMessage(result, ctx)
            }
        }
    }

    private fun Restore(action: DialogInterface) {
        val files: Array<File>? = File(Config.DIRECTORY_BACKUP).listFiles()
        if (files == null) {
            longToast(R.string.error_file_not_exist)
            return
        }
        selector("", files.map { it.name }) { _, i ->
            doAsync {
                val databaseCopier = DatabaseCopier(ctx)
                val result = databaseCopier.restore(AppSettings.isDataPreferencesOn(), files[i].name)
                supportFragmentUiThread {
                    AppHelper.showResultMessage(result, ctx)
                    if (result == 0) {
                        if (AppSettings.isDataPreferencesOn()) {
                            ctx.getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("preferences_updated", true)
                                .putString("load_data", AppSettings.getLoadData())
                                .putBoolean("is_load", AppSettings.isLoadReady())
                                .apply()
                        }
                        needRestart = true
                    }
                }
            }
        }
    }

    private fun loadStatusInto(t: TextView, callback: (Boolean) -> Unit) {
        doAsync {
            val status = NetworkClient.fetchStatus()
            supportFragmentUiThread {
                t.text = status.first
                callback(status.second == 200)
            }
        }
    }

    private fun loadUserNameInto(t: TextView) {
        doAsync {
            val user = NetworkClient.fetchUserName()
            supportFragmentUiThread {
                t.text = user
            }
        }
    }

    private fun updateAccountViews(
        b: Button,
        b1: Button,
        b2: Button,
        b3: Button,
        b4: Button,
        b5: Button,
        b6: Button,
        s: SwitchCompat,
        s1: SwitchCompat,
        isLogged: Boolean,
        isAuthorized: Boolean = false
    ) {
        // Account-dependent controls need both a reachable server and an authorized user
        val enabled = isLogged && isAuthorized
        listOf(b, b1, b2, b3, b4, b5).forEach { it.isEnabled = enabled }
        s.isEnabled = enabled
        s1.isEnabled = enabled
        b6.isSelected = isAuthorized
    }

    private fun login(
        b: Button,
        b1: Button,
        b2: Button,
        b3: Button,
        b4: Button,
        b5: Button,
        b6: Button,
        s: SwitchCompat,
        s1: SwitchCompat,
        t: TextView
    ) {
        val userInput = EditText(ctx)
        val passwordInput = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(userInput)
            addView(passwordInput)
        }
        AlertDialog.Builder(ctx)
            .setView(layout)
            .setPositiveButton("ДА") { _, _ ->
                val user = userInput.text.toString()
                val password = passwordInput.text.toString()
                if(user != "")
                    doAsync {
                        val result = NetworkClient.authorize(user, password)
                        supportFragmentUiThread {
                            if(result.second == 200) {
                                pref.edit().putString("sh_user", user)
                                    .putString("sh_hash", password)
                                    .commit()
                                progressDialog.dismissDialog()
                                needRestart = true
                                toast("Вы авторизованы!")
                                AppSettings.setShHash(password)
                                loadStatusInto(t) {
                                    updateAccountViews(
                                        b, b1,
                                        b2, b3, b4, b5, b6, s, s1, it, true
                                    )
                                }
                            } else {
                                progressDialog.dismissDialog()
                                AppSettings.setShHash("")
                                updateAccountViews(
                                    b,
                                    b1, b2, b3, b4, b5, b6, s, s1, false
                                )
                                toast("Ошибка авторизации!")
                            }
                        }
                    }
            }
            .setNegativeButton("НЕТ", null)
            .show()
    }

    private fun logout(
        b: Button,
        b1: Button,
        b2: Button,
        b3: Button,
        b4: Button,
        b5: Button,
        b6: Button,
        s: SwitchCompat,
        s1: SwitchCompat
    ) {
        longToast("Вы вышли!")
        pref.edit().putString("sh_user", "")
            .putString("sh_hash", "")
            .commit()
        AppSettings.setShHash("")
        updateAccountViews(b, b1, b2, b3, b4, b5, b6, s, s1, false, false)
        needRestart = true
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "auth_drive") {
            if (prefDrive.getString("account", "") == "")
                startActivity<BackupGoogleDriveActivity>()
            else
                alert(getString(R.string.logout_from_google_drive)) {
                    yesButton {
                        prefDrive.edit().remove("account").remove("drive_id").apply()
                    }
                    noButton {}
                }.show()
        } else if(preference.key == "new") {
            AppSettings.setNewLabel(false)
            AppSettings.setBubble(0)
        }
        return if(preference.key == "clear_history") {
            alert(getString(R.string.count_serials)) {
                yesButton {
                    ctx.database.use { delete("History") }
                    AppSettings.setDownloadEnabled(true)
                }
                noButton {}
            }.show()
            true
        } else if(preference.key == "clear_history_movie") {
            alert(getString(R.string.count_movies)) {
                yesButton {
                    ctx.database.use { delete("HistoryMovie") }
                    AppSettings.setHomeVisible(true)
                }
                noButton {}
            }.show()
            true
        } else
            super.onPreferenceTreeClick(preference)
    }

    override fun onDestroy() {
        if (needRestart && prefDrive.getString("account", "") != "")
            requireContext().startActivity<MainActivity>()
        needRestart = false
        super.onDestroy()
    }

    // Calls the listener first, then the extra hook, which does nothing by default
    private fun SwitchCompat.onSwitchToggled(
        afterToggle: (Boolean, SwitchCompat) -> Unit = { isChecked, v -> },
        listener: (Boolean) -> Unit
    ) {
        setOnCheckedChangeListener { _, isChecked ->
            listener(isChecked)
            afterToggle(isChecked, this)
        }
    }
}
