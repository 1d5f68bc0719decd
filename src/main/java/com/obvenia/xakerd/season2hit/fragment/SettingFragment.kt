/*
 * Builds a settings screen with a section list and a container that is filled with generated rows
 * when a section is picked. onItemClick hides the list, shows the container and adds rows through
 * the add* helpers. Spinners and switches read and write keys in the "Preferences" store, and
 * buttons carry a numeric tag that onClick uses to pick an action. onViewCreated also wires the
 * fixed controls in the inflated layout to AppSettings fields, Google account login and logout,
 * and backup and restore. Any change that needs a restart sets needsRestart, and onBackPressed
 * copies it into AppSettings.isRestartNeeded when the screen is left. ctx, margin and pref are set
 * in onCreateView, so every later method depends on that having run, and the helpers also need the
 * fragment's view to exist.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.AccountPicker
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.PrimeActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.activity.BrowserFragment
import com.obvenia.xakerd.season2hit.adapter.SettingAdapter
import com.obvenia.xakerd.season2hit.controller.VideoSourceFinder
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.drive.BackupGoogleDriveActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.sync.DatabaseMigrator
import com.obvenia.xakerd.season2hit.settings.FilterSettingsFragment
import com.obvenia.xakerd.season2hit.drive.RestoreGoogleDriveActivity
import com.obvenia.xakerd.season2hit.service.ServiceNotification
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import com.obvenia.xakerd.season2hit.util.NetworkClient
import com.obvenia.xakerd.season2hit.util.NumberProgressDialog
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import com.obvenia.xakerd.season2hit.util.makeClickableSpan

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_setting.view.*
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.selector
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.selector
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.yesButton
import org.json.JSONObject

/**
 * Acts as the click listener for both the section list (onItemClick) and every tagged button that
 * addButton creates (onClick).
 */
class SettingFragment : Fragment(), SettingAdapter.OnItemClickListener,
    View.OnClickListener {

    /**
     * Spinner dialog that cannot be cancelled, shown around login, cookie reset and migration
     * work.
     */
    private lateinit var progressDialog: LoadingDialog
    /**
     * Cancellable-free progress dialog that is handed to AppHelper for the account sync and
     * restore operations, which report their progress through it.
     */
    private lateinit var progressPercent: NumberProgressDialog
    private lateinit var ctx: Context
    private lateinit var adapter: SettingAdapter
    private lateinit var pref: SharedPreferences
    private lateinit var prefDrive: SharedPreferences
    /**
     * Section titles in list order; each index is also the position that onItemClick switches on,
     * and it is reused for the activity title.
     */
    private lateinit var data: Array<String>
    /**
     * Assigned only when the data section (position 3) is built, so the account picker result and
     * the Drive-clear action rely on that section having been opened first.
     */
    private lateinit var buttonAccount: Button
    /**
     * Assigned only when the functionality section (position 2) is built; the alternative-server
     * dialog (tag 7) updates its label.
     */
    private lateinit var buttonServer: Button
    /**
     * Pixel size of R.dimen.my_margin, used as the padding and margin unit by every add* helper
     * (buttons get twice this value as side padding).
     */
    private  var margin: Int = 0
    /**
     * True when the section was opened from fragment arguments; onBackPressed then leaves the
     * sub-page open instead of returning to the list.
     */
    private var fromArguments = false
    /**
     * True while the container shows a section instead of the list; onBackPressed uses it to
     * decide whether a back press only closes the section.
     */
    private var subPageOpen = false
    /**
     * Only ever set to true here; it is copied into AppSettings.isRestartNeeded when the user
     * leaves the screen, so one restart-worthy change anywhere is enough.
     */
    private var needsRestart = false

    /**
     * Read once when the fragment is constructed, so a theme switch made on this screen does not
     * change the spinner row background until the fragment is recreated; theme index 0 selects the
     * light drawable.
     */
    private val backgroundRes: Int = if (AppSettings.themeIndex == 0) { R.drawable.rounded_background_light }
    else { R.drawable.rounded_background }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored once so the helpers and the background callbacks can use a context without
        // calling requireContext each time.
        ctx = requireContext()
        margin = resources.getDimensionPixelSize(R.dimen.my_margin)

        // Two separate stores: "Preferences" holds the app settings that spinners and switches
        // write, and "GoogleDrivePreferences" holds the chosen Drive account and its backup id.
        pref = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        prefDrive = ctx.getSharedPreferences("GoogleDrivePreferences", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * Handles the result of startGoogleAccountPicker, which uses request code 1. A cancelled
     * picker or a missing intent leaves everything unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            // "authAccount" is the account-name extra that the account picker returns.
            val accountName = intent.getStringExtra("authAccount")
            // A new account makes the stored drive_id stale, so it is removed in the same edit
            // that saves the name.
            prefDrive.edit().putString("account", accountName).remove("drive_id").apply()
            buttonAccount.text = accountName
        }
    }

    /**
     * When a generated section is open and was reached from the list, this restores the list,
     * empties the container and clears the title, then returns false. Otherwise it marks a pending
     * restart if one is needed and returns true.
     */
    fun onBackPressed(): Boolean {
        Log.i("SettingFragment->",  "onBack")
        if (subPageOpen && !fromArguments) {
            subPageOpen = false
            view!!.findViewById<RecyclerView>(ViewIds.listSettings).visibility = View.VISIBLE
            view!!.panelSettings.visibility = View.VISIBLE
            // removeAllViewsInLayout drops every generated row, so reopening a section builds
            // fresh rows with fresh listeners instead of adding duplicates.
            view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).removeAllViewsInLayout()
            view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).visibility = View.GONE
            setActivityTitle("")
            // subPageOpen has just been set to false, so this branch always returns false.
            return subPageOpen
        }
        if(needsRestart) {
            AppSettings.isRestartNeeded = true
        }
        return true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The string array order must match the positions that onItemClick and the argument
        // mapping below use.
        data = resources.getStringArray(R.array.setting_item)
        adapter = SettingAdapter()
        adapter.setItems(data, this)
        view.findViewById<RecyclerView>(ViewIds.listSettings).layoutManager =
            LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(ViewIds.listSettings).adapter = adapter
        val divider = DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL)
        view.findViewById<RecyclerView>(ViewIds.listSettings).addItemDecoration(divider)

        val arg = arguments
        // "item" holds an ordinal of SettingsSection. Each known section opens the matching list
        // position directly, for example AUTHORITY opens position 6. Any other section opens
        // nothing.
        if (arg != null && arg.containsKey("item")) {
            // The ordinal indexes SettingsSection.values() directly, so a value outside its range
            // throws.
            val item = arg.getInt("item").let { SettingsSection.values()[it] }
            // Set before onItemClick runs so that back presses do not fall back to a list the user
            // never saw.
            fromArguments = true
            when (item) {
                SettingsSection.APPEARANCE -> onItemClick(0)
                SettingsSection.PLAYER -> onItemClick(1)
                SettingsSection.FUNCTIONALITY -> onItemClick(2)
                SettingsSection.DATA -> onItemClick(3)
                SettingsSection.AUTHORITY -> onItemClick(6)
                SettingsSection.AUTHORITY_SH -> onItemClick(7)
                else -> {}
            }

        }

        // The dialogs are created after the argument-driven onItemClick call above. Clicks on the
        // generated rows only happen later, by which time both dialogs exist.
        progressDialog =
            LoadingDialog(
                ctx
            )
        progressDialog.setDialogCancelable(false)
        progressDialog.setDialogCanceledOnTouchOutside(false)

        progressPercent =
            NumberProgressDialog(
                ctx
            )
        progressPercent.setDialogCancelable(false)
        progressPercent.setDialogCanceledOnTouchOutside(false)

        view.setBackgroundColor(AppHelper.colorBackground)
        // The configure* calls bind the fixed controls of the inflated layout; they are
        // independent of the generated section rows.
        configureAccountSection(view)
        configureStartupAndUpdateAll(view)
        configureHistoryAndContent(view)
        configureLoadAndBlockAll(view)
        configureBackupAndLinks(view)
        view.listSettings.isVerticalScrollBarEnabled = false
    }

    /**
     * Positions 0 to 3 and 6 and above replace the list with a generated section. Positions 4 and
     * 5 only start another activity and leave the list visible. For example, position 5 skips the
     * first block and starts CheckServerActivity.
     */
    @SuppressLint("SetJavaScriptEnabled", "ApplySharedPref")
    override fun onItemClick(position: Int) {
        Log.i("SettingFragment->", "onItemClick(position=$position")
        if (position <= 3 || position >= 6) {
            view!!.findViewById<RecyclerView>(ViewIds.listSettings).visibility = View.GONE
            view!!.panelSettings.visibility = View.GONE
            view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).visibility = View.VISIBLE
            setActivityTitle(data[position])
            subPageOpen = true
        }
        when (position) {
            0 ->{
                // In each call the fourth argument is the preference key. The third argument is
                // the default index used when nothing is stored, and the last one says whether a
                // change should request a restart.
                addSpinner(getString(R.string.interface_mode),resources.getStringArray(R.array.interface_mode_item),0,"interface_mode", true)
                addSpinner(getString(R.string.text_list_serials),resources.getStringArray(R.array.list_serials_item),0,"list_serials", true)
                addSpinner(getString(R.string.text_theme),resources.getStringArray(R.array.theme_item),0,"theme", true)
                addSpinner(getString(R.string.text_color),resources.getStringArray(R.array.color_item),0,"color", true)
                addSpinner(getString(R.string.text_tab1),resources.getStringArray(R.array.tab_item),0,"tab_one", true)
                addSpinner(getString(R.string.text_tab2),resources.getStringArray(R.array.tab_item),1,"tab_two", true)
                // Tabs three and four both default to index 4 of the shared tab array, while tabs
                // one and two default to 0 and 1.
                addSpinner(getString(R.string.text_tab3),resources.getStringArray(R.array.tab_item),4,"tab_three", true)
                addSpinner(getString(R.string.text_tab4),resources.getStringArray(R.array.tab_item),4,"tab_four", true)
                addSpinner(getString(R.string.rate_item),resources.getStringArray(R.array.rate_items),0,"rate_in_list", true)
                addSwitch(getString(R.string.exit_home),false,"exit_home",true){_,_ ->}
                addSwitch(getString(R.string.additional_buttons),false,"additional_buttons",false){_,_ ->}
                addSwitch(getString(R.string.favorite_change_in_list),true,"favorite_change_in_list",true){_,_ ->}
                // When turned on with a stored svid1, this shows FilterSettingsFragment as a
                // dialog. When turned on without one, it shows an auth error, switches itself off
                // and disables itself, and writes false back to both the preference and
                // AppSettings.noAnime.
                addSwitch(getString(R.string.no_anime_in_update),false,"no_anime",false){checked,sw ->
                    if(checked && AppSettings.appSvid1.isNotEmpty()) {
                        val dialog: DialogFragment = FilterSettingsFragment()
                        // The usual DialogFragment pattern: any fragment already shown under the
                        // "dialog" tag is removed in the same transaction before the new one is
                        // shown, so only one instance exists.
                        val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                        val prev: Fragment? =
                            fragmentManager!!.findFragmentByTag("dialog")
                        if (prev != null) {
                            transaction.remove(prev)
                        }
                        transaction.addToBackStack(null)
                        dialog.show(transaction, "dialog")
                    } else if (checked) { //only auth user
                        if(AppSettings.appSvid1.isEmpty()) {
                            Toast.makeText(requireActivity(), R.string.error_need_auth, Toast.LENGTH_SHORT).show()
                            sw.isEnabled = false
                            sw.isChecked = false
                            pref.edit().putBoolean("no_anime", false).apply()
                            AppSettings.noAnime = false
                        }
                    }
                }
                // Shares its click handling with the row above. When turned on with a stored
                // svid1, it opens a dialog holding a hidden WebView of the server page, and its
                // Save button runs script in that page.
                addSwitch(getString(R.string.setting_update_old),false,"no_anime",false){checked,sw ->
                    if(checked && AppSettings.appSvid1.isNotEmpty()) {
                        val builder = AlertDialog.Builder(
                            ctx, if (AppSettings.themeIndex == 0) {
                                R.style.MyDialogThemeLight
                            } else {
                                R.style.MyDialogTheme
                            }
                        )
                        builder.setTitle("")
                        val cookieManager = CookieManager.getInstance()
                        val webView = WebView(ctx)
                        // Third-party cookie acceptance is set per WebView from Lollipop on; older
                        // versions only have the global switch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.setAcceptThirdPartyCookies(webView, true)
                        } else {
                            cookieManager.setAcceptCookie(true)
                        }
                        // Puts the stored svid1 value into the cookie jar before any page loads,
                        // so the WebView sends it with its requests to that site.
                        cookieManager.setCookie("http://seasonvar.ru/", "svid1=" + AppSettings.appSvid1)
                        // The WebView stays invisible inside the dialog; the user only sees the
                        // Save and Cancel buttons, and the page acts in the background.
                        webView.visibility = View.INVISIBLE
                        builder.setView(webView)
                        builder.setPositiveButton("Сохранить"
                        ) { _, _ ->
                            AppSettings.isSwipeEnabled = true
                            // Clicks the element at index 2 of the page's elements with that
                            // class. It depends on the page having loaded by the time Save is
                            // pressed.
                            webView.loadUrl("javascript: document.getElementsByClassName(\"btn pgs-settings-send-btn\")[2].click()")
                        }
                        builder.setNegativeButton("Отмена"
                        ) { dialogInt, _ ->
                            dialogInt.dismiss()
                        }
                        builder.show()
                        // Updated by onPageFinished below, so it holds the last URL that finished
                        // loading, or an empty string before the first load.
                        var pageUrl = ""
                        webView.settings.javaScriptEnabled = true
                        webView.settings.domStorageEnabled = true
                        webView.webChromeClient = VideoSourceFinder.PosterChromeClient(ctx)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(true)
                        // Exposes BrowserFragment.JsBridge to page scripts under the name
                        // JSBridge.
                        webView.addJavascriptInterface(BrowserFragment.JsBridge(),"JSBridge")
                        webView.webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                pageUrl = url ?: ""
                            }
                        }
                        var settingsUrl = ""
                        // When search is open, every "get" in the server URL is replaced with
                        // "proxy", for example ".../get/..." becomes ".../proxy/...". Otherwise
                        // currentServer is used as it is.
                        if (AppSettings.isSearchOpen) {settingsUrl = AppSettings.currentServer.replace("get","proxy")}
                        else {settingsUrl = AppSettings.currentServer}
                        // The background block only hops straight back to the UI thread, so the
                        // load runs after the current UI work. It also skips loading when that URL
                        // already finished loading.
                        doAsync {
                            supportFragmentUiThread {
                                if (pageUrl != settingsUrl) {
                                    webView.loadUrl(settingsUrl)
                                }
                            }
                        }
                    }
                    else if (checked) { //only auth user
                        if(AppSettings.appSvid1.isEmpty()) {
                            Toast.makeText(requireActivity(), R.string.error_need_auth, Toast.LENGTH_SHORT).show()
                            sw.isEnabled = false
                            sw.isChecked = false
                            pref.edit().putBoolean("no_anime", false).apply()
                            AppSettings.noAnime = false
                        }
                    }
                }
            }
            1 ->{
                addSpinner(getString(R.string.text_player),resources.getStringArray(R.array.player_item),0,"player", false)
                addSpinner(getString(R.string.text_player_buff),resources.getStringArray(R.array.player_buff_item),0,"player_buff", false)
                addSpinner(getString(R.string.text_player_next),resources.getStringArray(R.array.player_next_item),0,"window_show", false)
                addSpinner(getString(R.string.text_player_seek_time),resources.getStringArray(R.array.player_seek_time_item),2,"seek_time", false)
                addSwitch(getString(R.string.immersive_mode),true,"immersive_mode",false){_,_ ->}
                addSwitch(getString(R.string.text_pause_click),false,"pause_click",false){_,_ ->}
                addSwitch(getString(R.string.text_subtitle),true,"subtitle",false){_,_ ->}
                addSwitch(getString(R.string.text_auto_next),true,"auto_next",false){_,_ ->}
                addSwitch(getString(R.string.text_pip_hide),true,"pip_hide",false){_,_ ->}
                addSwitch(getString(R.string.text_percent_buff),true,"buff_show",false){_,_ ->}
            }
            2 ->{
                // %s in alt_url is filled with the saved alternative server. The tag 7 routes
                // clicks to the domain dialog in onClick.
                buttonServer = addButton(String.format(getString(R.string.alt_url), AppSettings.alternativeServer), 7)
                addSpinner(getString(R.string.text_zoom_mode),resources.getStringArray(R.array.zoom_mode_item),0,"zoom_mode", false)
                // The "no preference" entry is prepended, so the stored index is shifted by one
                // against AdvancedSearchFragment.translations: translations[0] is saved as 1, and
                // 0 means no preference.
                addSpinner(getString(R.string.prefer_translate),arrayOf("без предпочтений") + AdvancedSearchFragment.translations,0,"prefer_translate", false)
                addSpinner(getString(R.string.global_search),resources.getStringArray(R.array.global_search_item),0,"global_search", false)
                addSwitch(getString(R.string.text_auto_update),true,"auto_check_update",false){_,_ ->}
                // Mirrors the switch into AppSettings.autoElevation at once. Turning it on drops
                // the stored site_cookie; the progress dialog is dismissed after a background hop
                // back to the UI thread.
                addSwitch(getString(R.string.auto_elevation), true, "auto_elevation", false) { checked, _ ->
                    AppSettings.autoElevation = checked
                    if (checked) {
                        progressDialog.showDialog()
                        pref.edit().remove("site_cookie").apply()
                        doAsync {
                            supportFragmentUiThread {
                                progressDialog.dismissDialog()
                            }
                        }
                    }
                }
                // The key "notify" starts the notification service when checked and stops it when
                // unchecked. When auto elevation is off, a toast asks the user to turn it on as
                // well.
                addSwitch("Уведомлять о выходе новых серий",true,"notify",true){checked,_ ->
                    if(checked) {
                        ctx.startService(Intent(ctx, ServiceNotification::class.java))
                        if(!AppSettings.autoElevation) {
                            Toast.makeText(requireActivity(), "Необходимо включить функцию <${getString(R.string.auto_elevation)}>",Toast.LENGTH_SHORT).show()
                        }
                    }
                    else {
                        ctx.stopService(Intent(ctx, ServiceNotification::class.java))
                    }
                }
                addSwitch(getString(R.string.text_list_season_mode),true,"horizontal_list_seasons",false){_,_ ->}
                // The default is on for any interface mode other than 0, but only when nothing is
                // stored under "remote_control".
                addSwitch(getString(R.string.text_remote_control),AppSettings.interfaceMode != 0,"remote_control",false){_,_ ->}
                // Checking it opens a dialog with a text field; pressing its button stores the
                // text as pass_kids_mode and says the change applies on the next run. Unchecking
                // writes only the switch state.
                addSwitch(getString(R.string.text_kids_mode),false,"kids_mode",true) { checked, _ ->
                    if(checked) {
                        val builder = AlertDialog.Builder(ctx)
                        builder.setTitle(R.string.text_kids_mode)
                        val inflater = requireActivity().layoutInflater
                        val dialogView = inflater.inflate(R.layout.alert_edit_pass, null)
                        builder.setView(dialogView)
                        val dialog = builder.create()
                        dialog.show()
                        val editText = dialogView.findViewById<EditText>(R.id.edit_alert)
                        val button = dialogView.findViewById<Button>(R.id.button_alert)
                        button.setOnClickListener {
                            pref.edit().putString("pass_kids_mode", editText.text.toString()).apply()
                            Toast.makeText(requireActivity(), R.string.change_in_next_run, Toast.LENGTH_SHORT).show()
                            dialog.cancel()
                        }
                    }
                }
                addSwitch(getString(R.string.text_go_to_last_episode),true,"go_to_last_episode",false){_,_ ->}
                addSwitch(getString(R.string.text_fast_access_video),true,"fast_access",false){_,_ ->}
                addSwitch(getString(R.string.text_old_icon),false,"old_icon",false){_,_ ->}
                addSwitch(getString(R.string.no_repeat_update),true,"no_repeat_update",true){_,_ ->}
                addSwitch(getString(R.string.highlight_text_extra),false,"highlight_text",false){_,_ ->}

            }
            3 -> {
                addButton(getString(R.string.text_create_backup),0)
                addButton(getString(R.string.text_restore_data),1)
                addButton(getString(R.string.text_restore_special_data),6)
                // The label shows the saved Drive account name if there is one, otherwise the
                // default text; the picker result in onActivityResult updates it later.
                buttonAccount = addButton(getString(R.string.text_change_account),2)
                val account = prefDrive.getString("account","")
                // getString was given "" as the default, so the !! only matters if a null was
                // stored explicitly.
                if (account!!.isNotEmpty()) {
                    buttonAccount.text = account
                }
                addButton(getString(R.string.text_clear_history),3)
                addButton(getString(R.string.text_clear_history_movie),8)
                addButton(getString(R.string.clear_drive_id),4)
                addButton(getString(R.string.text_restore_old_data),5)
                // Tags 0 to 6 and 8 on these buttons map to the cases of onClick; the button order
                // here does not follow the tag order.
                addSpinner(getString(R.string.auto_sync),resources.getStringArray(R.array.auto_sync_item),0,"auto_sync", false)
                addSwitch(getString(R.string.text_google_drive),false,"is_google_drive",false){_,_ ->}
                addSwitch(getString(R.string.text_data_preferences),true,"is_data_preferences",false){_,_ ->}
                addSwitch(getString(R.string.ask_pre_auto_sync),true,"auto_correct_sync_problem",false){_,_ ->}
            }
            4 -> {
                startActivity(Intent(ctx, PrimeActivity::class.java))
            }
            5 -> {
                startActivity(Intent(ctx, CheckServerActivity::class.java))
            }
            6 -> {
                // With a saved user the login field's hint shows that name marked "(auth)"; the
                // hint is not used as input.
                val click = addEditField(if (AppSettings.appUser.isEmpty()) {"Логин"} else {AppSettings.appUser + " (auth)"})
                val pass = addEditField("Пароль")
                pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Tag -1 tells addButton not to route the click to onClick, so the listener is set
                // here instead.
                val auth = addButton("Вход", -1)
                val status = addText("")
                // The status text depends on the stored svid1: a fixed marker value shows a fixed
                // label, any other non-empty value shows the saved user name, and empty leaves it
                // blank.
                if (AppSettings.appSvid1 == "seasonhit_svid") {
                    status.text = "Premium SeasonHit"
                }
                else if (AppSettings.appSvid1.isNotEmpty()) {
                    loadAccountInfo(status)
                }
                auth.setOnClickListener {
                    progressDialog.showDialog()
                    // The login is trimmed and lower-cased with the default locale; the password
                    // is only trimmed, so its case is kept.
                    val login = click.text.toString().trim().lowercase(Locale.getDefault())
                    val password = pass.text.toString().trim()
                    doAsync {
                        try
                        {
                            // built-in premium account: login and password are both "seasonhit"
                            if (login == "seasonhit" && login == password.trim().lowercase(Locale.getDefault())) {
                                supportFragmentUiThread {
                                    progressDialog.dismissDialog()
                                    status.text = "Premium SeasonHit"
                                }
                                return@doAsync
                            }
                            // The pair's first item is the user name or an error text and the
                            // second is the hash; an empty hash means the login failed, and the
                            // first item is then shown as the status.
                            val result = NetworkClient.loginSeasonvar(login,password)
                            val shUserName = result.first
                            val shUserHash = result.second
                            supportFragmentUiThread {
                                progressDialog.dismissDialog()
                                if (shUserHash.isNotEmpty()) {
                                    // Saves the hash as app_svid1, which is what the cookie-driven
                                    // page in section 0 reads back through AppSettings.appSvid1.
                                    pref.edit().putString("app_svid1", shUserHash).putString("app_user", shUserName).apply()
                                    loadAccountInfo(status)
                                } else {
                                    status.text = shUserName
                                }
                            }
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            supportFragmentUiThread {
                                progressDialog.dismissDialog()
                            }
                        }

                    }
                }
            }
            7 -> {
                // As in section 6, the field's hint shows the saved user with "(auth)" when a
                // token is stored, and "Email" otherwise.
                val loginField = addEditField(if (AppSettings.shHash.isEmpty()) {"Email"} else {AppSettings.shUser + " (auth)"})
                val pass = addEditField("Пароль")
                pass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                val auth = addButton("Вход", -1)
                val register = addButton("Регистрация", -1)
                val logout = addButton("Выход", -1)
                val syncData = addButton("Синхронизировать данные с аккаунтом", -1)
                val restoreData = addButton("Восстановить данные с аккаунта", -1)
                val exportSet = addButton("Экспортировать настройки", -1)
                val importSet = addButton("Импортировать настройки", -1)
                // Both switches are shown or hidden together with the account buttons by showViews
                // below.
                val autoSyncSwitch = addSwitch(getString(R.string.auto_sync),false,"auto_sync_sh_data",false){_,_ ->}
                val preAskSwitch = addSwitch(getString(R.string.auto_sync_pre_ask),true,"auto_sync_sh_pre_ask",false){_,_ ->}

                // toggles the account controls between logged-in and logged-out state
                fun showViews(loggedIn: Boolean, runSync: Boolean = false) {
                    if (loggedIn) {
                        register.visibility = View.GONE
                        auth.visibility = View.GONE
                        logout.visibility = View.VISIBLE
                        restoreData.visibility = View.VISIBLE
                        syncData.visibility = View.VISIBLE
                        exportSet.visibility = View.VISIBLE
                        importSet.visibility = View.VISIBLE
                        autoSyncSwitch.visibility = View.VISIBLE
                        preAskSwitch.visibility = View.VISIBLE
                        if (runSync) {
                            progressPercent.showDialog()
                            AppHelper.checkAccountSync(ctx, progressPercent)
                        } else {
                            syncData.callOnClick()
                        }
                    } else {
                        register.visibility = View.VISIBLE
                        auth.visibility = View.VISIBLE
                        logout.visibility = View.GONE
                        restoreData.visibility = View.GONE
                        exportSet.visibility = View.GONE
                        importSet.visibility = View.GONE
                        autoSyncSwitch.visibility = View.GONE
                        preAskSwitch.visibility = View.GONE
                        syncData.visibility = View.GONE
                    }
                }

                // After a yes, it sets every sorted flag and pushes the local data to the account
                // through AppHelper.replaceAccountWithLocalData, which reports through the percent
                // dialog.
                syncData.setOnClickListener {
                    androidx.appcompat.app.AlertDialog.Builder(ctx)
                        .setTitle("SeasonHit")
                        .setMessage("Синхронизировать данные?")
                        .setCancelable(true)
                        .setPositiveButton("Да"
                        ) { _, _ ->
                            AppSettings.isHistorySorted = true
                            AppSettings.isFavoriteSorted = true
                            AppSettings.isMovieFavoriteSorted = true
                            AppSettings.isSeeLaterSorted = true
                            AppSettings.isMovieHistorySorted = true
                            AppSettings.isWatchNowSorted = true
                            progressPercent.showDialog()
                            AppHelper.replaceAccountWithLocalData(ctx, progressPercent)
                        }
                        .setNegativeButton("Нет"
                        ) { _, _ -> }
                        .show()
                }
                // After a yes, it sets the same sorted flags and pulls the account's data through
                // AppHelper.restoreFromAccount with the percent dialog.
                restoreData.setOnClickListener {
                    androidx.appcompat.app.AlertDialog.Builder(ctx)
                        .setTitle("SeasonHit")
                        .setMessage("Восстановить данные с аккаунта?")
                        .setCancelable(true)
                        .setPositiveButton("Да"
                        ) { _, _ ->
                            AppSettings.isHistorySorted = true
                            AppSettings.isFavoriteSorted = true
                            AppSettings.isMovieFavoriteSorted = true
                            AppSettings.isSeeLaterSorted = true
                            AppSettings.isMovieHistorySorted = true
                            AppSettings.isWatchNowSorted = true
                            progressPercent.showDialog()
                            AppHelper.restoreFromAccount(ctx, progressDialog = progressPercent)
                        }
                        .setNegativeButton("Нет"
                        ) { _, _ -> }
                        .show()
                }
                // Serializes all of "Preferences" with Gson, wraps it as {"pref": ...} and posts
                // it with the stored token as a Bearer header; the HTTP status code is shown as a
                // toast.
                exportSet.setOnClickListener {
                    doAsync {
                        val sharedPreferences = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                        val json = Gson().toJson(sharedPreferences.all)
                        val url = AppSettings.siteUrl + "/sync/preferences/export"
                        // The Gson output is inserted raw into the text, so the request body is
                        // the whole preference map under the single key "pref".
                        val params = JSONObject(""" {"pref" : $json} """)
                        val statusCode = khttp.post(url, headers = mapOf("authorization" to "Bearer ${AppSettings.shHash}"), json = params).statusCode
                        supportFragmentUiThread {
                            Toast.makeText(ctx, statusCode.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Fetches the account's saved preferences and, only on status 200, replaces the
                // local "Preferences" content with them; the status code is shown either way.
                importSet.setOnClickListener {
                    doAsync {
                        val sharedPreferences = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                        val result = khttp.get(AppSettings.siteUrl + "/sync/preferences/import", headers = mapOf("authorization" to "Bearer ${AppSettings.shHash}"))
                        if (result.statusCode == 200) {
                            // Gson maps JSON numbers in an untyped Map to Double, which is why the
                            // loop below converts each number back to Long or Int.
                            val map = Gson().fromJson<Map<String, Any>>(result.jsonObject.getJSONObject("preferences").toString(), Map::class.java)
                            val editor = sharedPreferences.edit()
                            // clear() runs in the same editor before the puts, so keys missing
                            // from the server copy are removed locally instead of kept.
                            editor.clear()
                            for ((k, v) in map) {
                                // A value of 3.0 from the server is stored as Int 3; other types,
                                // such as nested objects or lists, are skipped.
                                if (v is Number) {
                                    // the player keeps id_video as a Long
                                    if (k == "id_video") editor.putLong(k, v.toLong()) else editor.putInt(k, v.toInt())
                                }
                                if (v is String) {
                                    editor.putString(k, v)
                                }
                                if (v is Boolean) {
                                    editor.putBoolean(k, v)
                                }
                            }
                            // commit() writes synchronously, which is acceptable here because this
                            // runs on the doAsync background thread.
                            editor.commit()
                            needsRestart = true
                            // Marks the preferences as updated in "AdditionalPreferences" and
                            // copies the current loadData and isLoadReady() values there, the same
                            // way restore() does after a successful file restore.
                            val updated = ctx.getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE).edit().putBoolean("preferences_updated", true)
                            updated.putString("load_data", AppSettings.loadData).putBoolean("is_load", AppSettings.isLoadReady()).commit()
                        }
                        supportFragmentUiThread {
                            Toast.makeText(ctx, result.statusCode.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Created after all the buttons and switches, so the status text sits below them
                // in the container.
                val status = addText("")
                logout.setOnClickListener {
                    // The token and user are removed both from the store and from AppSettings, so
                    // the rest of the app sees the logout before the restart that the toast asks
                    // for.
                    pref.edit().remove("sh_hash").remove("sh_user").commit()
                    AppSettings.shHash = ""
                    AppSettings.shUser = ""
                    needsRestart = true
                    loginField.hint = "Email"
                    status.text = ""
                    Toast.makeText(requireActivity(), "Для завершения перезагрузите приложение!", Toast.LENGTH_SHORT).show()
                    showViews(false)
                }
                // The controls start in the logged-out layout and switch only after loadStatus
                // confirms a stored token.
                showViews(false)
                register.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(AppSettings.siteUrl + "/sync/register")))
                }
                if (AppSettings.shHash.isNotEmpty()) {
                    // loadStatus only checks whether shHash is non-empty, and this call is already
                    // guarded by that check. A false result clears the stored token and resets the
                    // button label.
                    loadStatus(status) { isLogged ->
                        if (!isLogged) {
                            pref.edit().remove("sh_hash").remove("sh_user").commit()
                            needsRestart = true
                            AppSettings.shHash = ""
                            auth.text = "Вход"
                        }
                        // Called with runSync false, so a confirmed login asks whether to sync
                        // each time this section is opened.
                        showViews(isLogged)
                    }
                }
                auth.setOnClickListener {
                    progressDialog.showDialog()
                    // lowercase() without arguments uses the invariant locale, unlike section 6,
                    // which uses the default locale.
                    val loginText = loginField.text.toString().trim().lowercase()
                    val password = pass.text.toString().trim()
                    doAsync {
                        try
                        {
                            val result = NetworkClient.authorize(loginText,password)
                            val loginInfo = result.first
                            supportFragmentUiThread {
                                progressDialog.dismissDialog()
                                // Status 200 means the first item is the token, which is saved as
                                // sh_hash together with the login; any other status means the
                                // first item is an error text for the status line.
                                if (result.second == 200) {
                                    pref.edit().putString("sh_hash", loginInfo).putString("sh_user", loginText).apply()
                                    AppSettings.shHash = loginInfo
                                    AppSettings.shUser = loginText
                                    needsRestart = true
                                    // runSync true checks the account sync at once with the
                                    // percent dialog instead of asking through the sync button.
                                    showViews(true, true)
                                } else {
                                    status.text = loginInfo
                                }
                            }
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            supportFragmentUiThread {
                                progressDialog.dismissDialog()
                                // An NPE during login resets the controls to the logged-out
                                // layout.
                                showViews(false)
                            }
                        }
                    }
                }
            }
            else -> {}
        }

    }

    /**
     * Wraps a styled button in a padded vertical layout and appends it to the settings container.
     * A tag other than -1 is stored on the button and routes its clicks to onClick.
     */
    private fun addButton(text: String, tag: Int): Button {
        Log.i("SettingFragment->", "addButton")
        val verticalLayout = LinearLayout(ctx)
        verticalLayout.orientation = LinearLayout.VERTICAL
        verticalLayout.setPadding(margin, margin, margin, 0)

        // One LayoutParams object is used for both the button inside the wrapper and the wrapper
        // inside the container, so both get the same margins.
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)
        val button = Button(ctx)
        button.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        button.background = ContextCompat.getDrawable(ctx, R.drawable.background_setting_button)
        button.text = text
        if (tag != -1) {
            button.tag = tag
            button.setOnClickListener(this)
        }
        button.setPadding(margin * 2, 0, margin * 2, 0)
        verticalLayout.addView(button, layoutParams)
        // Requires the fragment view to exist; rows are always appended, so the call order decides
        // the order on screen.
        view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).addView(verticalLayout, layoutParams)
        return button
    }

    /**
     * Appends a read-only text row styled like the buttons and returns it, so callers can update
     * the text later, for example with a login status.
     */
    private fun addText(text: String): TextView {
        Log.i("SettingFragment->", "addText")
        val horizontalLayout = LinearLayout(ctx)
        horizontalLayout.orientation = LinearLayout.VERTICAL
        horizontalLayout.setPadding(margin, margin, margin, 0)

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)

        val textView = TextView(ctx)
        textView.text = text
        textView.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        textView.background = ContextCompat.getDrawable(ctx, R.drawable.background_setting_button)
        textView.setPadding(margin * 2, 0, margin * 2, 0)
        horizontalLayout.addView(textView, layoutParams)
        view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).addView(horizontalLayout, layoutParams)
        return textView
    }

    /**
     * Appends an editable field styled like the buttons; the given text only becomes its hint, so
     * the field starts empty.
     */
    private fun addEditField(hint: String): EditText {
        Log.i("SettingFragment->", "addEdit")
        val horizontalLayout = LinearLayout(ctx)
        horizontalLayout.orientation = LinearLayout.VERTICAL
        horizontalLayout.setPadding(margin, margin, margin, 0)

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)

        val editText = EditText(ctx)
        editText.hint = hint
        editText.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        editText.background = ContextCompat.getDrawable(ctx, R.drawable.background_setting_button)
        editText.setPadding(margin * 2, 0, margin * 2, 0)
        horizontalLayout.addView(editText, layoutParams)
        view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).addView(horizontalLayout, layoutParams)
        return editText
    }

    /**
     * Appends a title and a spinner bound to the Int preference under name. The stored index, or
     * def, is selected at first, and a new selection is saved and can request a restart.
     */
    private fun addSpinner(text:String,itemArray:Array<String>,def:Int = 0,name:String, needRestart: Boolean = false) {
        Log.i("SettingFragment->", "addSpinner")
        val verticalLayout = LinearLayout(ctx)
        verticalLayout.orientation = LinearLayout.VERTICAL
        verticalLayout.background = ContextCompat.getDrawable(ctx,backgroundRes)
        verticalLayout.setPadding(margin, margin, margin, margin)

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)
        val textView = TextView(ctx)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19F)
        textView.text = text

        val spinner = Spinner(ctx)
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, itemArray)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.background = ContextCompat.getDrawable(ctx, R.drawable.tab_color_state)
        // The selection is set before the listener is attached, and animate is false.
        spinner.setSelection(pref.getInt(name, def),false)
        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Writes only when the selection differs from what is stored. For example, with 2
                // stored, a selection callback for position 2 writes nothing and does not set the
                // restart flag.
                if (pref.getInt(name, def) != position) {
                    pref.edit().putInt(name, position).apply()
                    // Assigns only when needRestart is true, so this sets needsRestart to true and
                    // never clears it.
                    if (needRestart) needsRestart = needRestart //set needs restart flag
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        verticalLayout.addView(textView)
        verticalLayout.addView(spinner)
        view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).addView(verticalLayout, layoutParams)
    }

    /**
     * Appends a switch bound to the Boolean preference under name and returns it. A user click
     * saves the new state, sets the restart flag when asked, and then calls doAction with the new
     * state and the switch.
     */
    private fun addSwitch(text:String,def:Boolean = false,name:String, needRestart: Boolean = false, doAction: (checked: Boolean, view: SwitchCompat) -> Unit = { _, _ -> }): SwitchCompat {
        Log.i("SettingFragment->", "addSwitch")
        val verticalLayout = LinearLayout(ctx)
        verticalLayout.orientation = LinearLayout.VERTICAL
        verticalLayout.setPadding(margin, margin, margin, margin)

        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(margin, margin, margin, margin)
        val switch = SwitchCompat(ctx)
        AppHelper.tintSwitch(switch)
        switch.text = text
        switch.background = ContextCompat.getDrawable(ctx, R.drawable.tab_color_state)
        // A click listener, not a checked-change listener, so the programmatic isChecked
        // assignment below neither writes the preference nor runs doAction.
        switch.setOnClickListener {
            pref.edit().putBoolean(name, switch.isChecked).apply()
            if (needRestart) needsRestart = needRestart //set needs restart flag
            doAction(switch.isChecked, switch)
        }
        verticalLayout.addView(switch)
        // Sets the initial state from the store with def as the fallback; this runs after the
        // listener is attached, which is harmless because only clicks trigger it.
        switch.isChecked = pref.getBoolean(name,def)
        view!!.findViewById<LinearLayout>(ViewIds.layoutSettings).addView(verticalLayout, layoutParams)
        return switch
    }

    /**
     * Runs on a background thread only to hop back, then shows the stored shUser and reports
     * whether a token is present; it does not contact the server.
     */
    private fun loadStatus(statusText: TextView, callback: (Boolean) -> Unit) {
        doAsync {
            val isLogged = AppSettings.shHash.isNotEmpty()
            supportFragmentUiThread {
                statusText.text = AppSettings.shUser
                callback(isLogged)
            }
        }
    }

    /**
     * Opens the system account chooser for Google accounts; the choice returns to onActivityResult
     * with request code 1.
     */
    private fun startGoogleAccountPicker() {
        startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null,
            null, null, null), 1)
    }

    /**
     * Shows AppSettings.appUser after a background hop; no account data is fetched from the
     * network.
     */
    private fun loadAccountInfo(statusText: TextView) {
        doAsync {
            val login = AppSettings.appUser
            supportFragmentUiThread {
                statusText.text = login
            }
        }
    }

    /**
     * Only a host activity that implements SubtitleListener receives the title; for any other
     * activity the call does nothing.
     */
    private fun setActivityTitle(title: String) {
        activity.let {
            if (it is SubtitleListener) {
                it.onSubtitleChanged(title)
            }
        }
    }

    /**
     * Handles only buttons created by addButton with a tag, so the tag is always an Int here; the
     * number selects the action.
     */
    override fun onClick(item: View) {
        val tagType = item.tag.toString().toInt()

        // Copies the Drive and data-preferences switches from the store into AppSettings, so the
        // backup and restore cases act on what the user set in this session.
        fun updateSettings() {
            AppSettings.run {
                googleDrive = pref.getBoolean("is_google_drive",false)
                isDataPreferences = pref.getBoolean("is_data_preferences",true)
            }
        }

        when (tagType) {
            0 -> {
                updateSettings()
                AppHelper.run {
                    Log.i("SettingFragment->", "btnBackup clicked")
                    // The backup runs in the background only when storage permission is granted;
                    // otherwise permission is requested and the click does nothing more, so the
                    // user has to tap again.
                    if (hasStoragePermissions(ctx))
                    {
                        this@SettingFragment.doAsync {
                            Log.i("SettingFragment->", "permission granted")
                            val copier = DatabaseCopier(
                                ctx
                            )
                            // DatabaseCopier receives the database and preference file paths and
                            // returns a result code that showResultToast turns into a message.
                            val result = copier.backup("//databases//sh2.db", "//shared_prefs//Preferences.xml")
                            supportFragmentUiThread {
                                AppHelper.showResultToast(result, ctx)
                            }
                        }
                    } else {
                        requestStoragePermissions(ctx)
                    }
                }
            }
            1 -> {
                updateSettings()
                // The stored site_cookie is dropped before any restore.
                pref.edit().remove("site_cookie").apply()
                AppHelper.run {
                    if (hasStoragePermissions(ctx)) {

                        Log.i("SettingFragment->", "permission granted")
                        // With Drive enabled the restore is handed to RestoreGoogleDriveActivity;
                        // otherwise the latest local backup from getBackupInfo is restored,
                        // including preferences when isDataPreferences is set.
                        if (AppSettings.googleDrive) {
                            startActivity(Intent(ctx, RestoreGoogleDriveActivity::class.java))
                        } else {
                            this@SettingFragment.doAsync {
                                val copier = DatabaseCopier(
                                    ctx
                                )
                                val result = copier.restore(AppSettings.isDataPreferences, AppHelper.getBackupInfo().lastFileName)
                                supportFragmentUiThread {
                                    AppHelper.showResultToast(result, ctx)
                                }
                            }
                        }

                    } else {
                        Log.i("SettingFragment->", "permission denied")
                        requestStoragePermissions(ctx)
                    }
                }
            }
            // A granted GET_ACCOUNTS permission opens the account picker.
            2 -> {
                val permission = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.GET_ACCOUNTS
                )
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    AppHelper.requestStoragePermissions(ctx)
                } else {
                    startGoogleAccountPicker()
                }
            }
            3 -> {
                // The alert's yes action deletes every History row through ClearHistoryAction; no
                // only dismisses.
                requireActivity().alert {
                    title = getString(R.string.text_delete_history)
                    positiveButton(R.string.yes, ClearHistoryAction(this))
                    negativeButton(R.string.no, DismissDialogAction)
                }.show()
            }
            4 -> {
                requireActivity().alert {
                    title = getString(R.string.delete_google_drive)
                    // this@SettingFragment is needed because, inside the alert builder block, this
                    // refers to the builder; the action needs the fragment for prefDrive and
                    // buttonAccount.
                    positiveButton(R.string.yes, ClearDriveAccountAction(this@SettingFragment))
                    negativeButton(R.string.no, DismissDialogAction)
                }.show()
            }
            5 -> {
                AppHelper.run {
                    if (hasStoragePermissions(ctx)) {
                        Log.i("SettingFragment->", "permission granted")
                        progressDialog.showDialog()
                        // Migration is called between showing and dismissing the progress dialog
                        // in the same UI-thread step.
                        DatabaseMigrator.migrate(ctx)
                        progressDialog.dismissDialog()
                    } else {
                        Log.i("SettingFragment->", "permission denied")
                        requestStoragePermissions(ctx)
                    }
                }
            }
            6 -> {
                AppHelper.run {
                    if (hasStoragePermissions(ctx)) {
                        val files = getBackupInfo().files
                        // Sorts the array in place before the labels are built, so the index the
                        // selector returns points at the same file in files.
                        files.sort()
                        val items = Array(files.size) { "" }
                        for (i in items.indices) {
                            // Each label is the file name without extension, minus its first 11
                            // characters, so every backup name must have at least 11 characters
                            // before the extension.
                            items[i] = files[i].nameWithoutExtension.substring(11)
                        }
                        requireActivity().selector(
                            getString(R.string.choice_need_data),
                            items.toList()
                        ) { _, which ->
                            updateSettings()
                            pref.edit().remove("site_cookie").apply()
                            Log.i("SettingFragment->", "permission granted")
                            if (AppSettings.googleDrive) {
                                startActivity(Intent(ctx, RestoreGoogleDriveActivity::class.java))
                            } else {
                                this@SettingFragment.doAsync {
                                    val copier = DatabaseCopier(
                                        ctx
                                    )
                                    // Restores the chosen file; with Drive enabled the choice is
                                    // ignored and the Drive restore screen opens instead.
                                    val result = copier.restore(AppSettings.isDataPreferences, files[which])
                                    supportFragmentUiThread {
                                        AppHelper.showResultToast(result, ctx)
                                    }
                                }
                            }
                        }
                    } else {
                        Log.i("SettingFragment->", "permission denied")
                        requestStoragePermissions(ctx)
                    }
                }
            }
            // Opens a dialog to enter an alternative server. Each known host is listed as a
            // clickable span that copies it into the field, and pressing the button saves the
            // field as alternative_server.
            7 -> {
                val dialogBuilder = AlertDialog.Builder(ctx)
                dialogBuilder.setTitle(R.string.enter_doman)
                val inflater = requireActivity().layoutInflater
                val dialogView = inflater.inflate(R.layout.alert_edit_doman, null)
                dialogBuilder.setView(dialogView)
                // The dialog's views are looked up after show(), through the inflated dialogView
                // reference, which stays valid.
                dialogBuilder.show()
                val text = dialogView.findViewById<TextView>(R.id.text_alert)
                val editText = dialogView.findViewById<EditText>(R.id.edit_alert)
                val button = dialogView.findViewById<Button>(R.id.button_alert)
                val knownHosts = arrayOf("seasonvar.prylive.com", "seasonvar.sitescrack.site", "cameleo.xyz/r?url=seasonvar.ru")
                text.text = "Известные альтернативы: "
                for (i in knownHosts.indices) {
                    // A per-iteration val, so each span's lambda fills in its own host.
                    val host = knownHosts[i]
                    val clickableSpan = makeClickableSpan(knownHosts[i]) {
                        editText.setText(host)
                    }
                    text.append(clickableSpan)
                    text.append("\n")
                }
                // LinkMovementMethod is needed for the clickable spans to receive taps.
                text.movementMethod = LinkMovementMethod.getInstance()
                button.setOnClickListener {
                    pref.edit().putString("alternative_server", editText.text.toString()).apply()
                    // Only the label and the stored preference change now; the toast says the
                    // server takes effect on the next run.
                    buttonServer.text = String.format(getString(R.string.alt_url), editText.text)
                    Toast.makeText(requireActivity(), R.string.change_in_next_run, Toast.LENGTH_SHORT).show()
                }
            }
            8 -> {
                requireActivity().alert {
                    title = getString(R.string.text_delete_history)
                    positiveButton(R.string.yes, ClearMovieHistoryAction(this))
                    negativeButton(R.string.no, DismissDialogAction)
                }.show()
            }
        }
    }

    /**
     * Binds the fixed account block: its state follows a status check against the server, the
     * login button toggles between login and logout based on the stored sh_user, and the
     * home-first switch writes AppSettings.homeFirst.
     */
    private fun configureAccountSection(view: View) {
        val functionButton1: Button = view.b1
        val functionButton2: Button = view.b2
        val functionButton3: Button = view.b3
        val functionButton4: Button = view.b4
        val functionButton5: Button = view.b5
        val functionButton6: Button = view.b6
        val loginButton: Button = view.b7
        val accountSwitch: SwitchCompat = view.s1
        val homeFirstSwitch: SwitchCompat = view.s2
        val statusText: TextView = view.t1
        // The account views are enabled only when the status check returns 200 and a non-empty
        // sh_user is stored.
        loadStatusInto(statusText) { isLogged ->
            val account = pref.getString("sh_user", null)
            updateAccountViews(functionButton1, functionButton2, functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch, isLogged, !account.isNullOrEmpty())
        }
        homeFirstSwitch.onSwitchToggled { isChecked ->
            AppSettings.homeFirst = isChecked
            needsRestart = true
        }
        val userNameText: TextView = view.t2
        loadUserNameInto(userNameText)
        loginButton.setOnClickListener {
            // Any non-empty stored user means logged in, so the button logs out; a missing or
            // empty user opens the login dialog. logout stores an empty string, which counts as
            // logged out here.
            if(pref.getString("sh_user", "") != "")
                logout(functionButton1, functionButton2, functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch)
            else
                login(functionButton1, functionButton2, functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch, statusText)
        }
    }

    private fun configureStartupAndUpdateAll(view: View) {
        // The two switches are mutually exclusive. Turning this one on while the other is on first
        // runs the other's listener with false (onlyUpdate false, onlySeen true, favOn false), and
        // then this one sets favOn true, onlySeen false and onlyUpdate false.
        view.s3.onSwitchToggled { isChecked ->
            // The other switch goes off first, so what its listener sets is then set anew here
            if (isChecked) view.s4.isChecked = false
            AppSettings.favOn = isChecked
            AppSettings.onlySeen = !isChecked
            AppSettings.onlyUpdate = false
            needsRestart = true
        }
        // Turning this on while the other is on runs the other's listener with false first; this
        // one then sets onlyUpdate true, onlySeen false and favOn false.
        view.s4.onSwitchToggled { isChecked ->
            if (isChecked) view.s3.isChecked = false
            AppSettings.onlyUpdate = isChecked
            AppSettings.onlySeen = !isChecked
            AppSettings.favOn = false
            needsRestart = true
        }
        view.s5.onSwitchToggled { isChecked ->
            AppSettings.updateFavPush = isChecked
        }
    }

    private fun configureHistoryAndContent(view: View) {
        // Each switch writes its value straight into the matching AppSettings field, with no store
        // write or restart flag here.
        val appSettings = AppSettings
        view.s6.onSwitchToggled { appSettings.isNewHistory = it }
        view.s7.onSwitchToggled { appSettings.historyOnOff = it }
        view.s8.onSwitchToggled { appSettings.warning = it }
        view.s9.onSwitchToggled { appSettings.newOn = it }
        view.s10.onSwitchToggled { appSettings.subs = it }
        view.s11.onSwitchToggled { appSettings.backgroundEnabled = it }
        view.s12.onSwitchToggled { appSettings.darkTheme = it }
        view.s13.onSwitchToggled { appSettings.defaultTracks = it }
    }

    private fun configureLoadAndBlockAll(view: View) {
        // These three switches also write straight into AppSettings without setting the restart
        // flag.
        view.s15.onSwitchToggled { AppSettings.autoScanEnable = it }
        view.s16.onSwitchToggled { AppSettings.autoBlockEnable = it }
        view.s17.onSwitchToggled { AppSettings.autoBlockFullEnable = it }
    }

    private fun configureBackupAndLinks(view: View) {
        // One button offers three targets: yes backs up locally, no restores from a local file,
        // and the neutral button opens the Drive backup screen, but only if Drive is enabled or a
        // Drive account is stored; otherwise a long toast is shown.
        view.b13.onClick {
            alert(getString(R.string.select_location)) {
                yesButton(::backup)
                noButton(::restore)
                neutralPressed(getString(R.string.g_drive)) {
                    if(AppSettings.googleDrive || prefDrive.getString("account", "") != "")
                        startActivity<BackupGoogleDriveActivity>()
                    else
                        longToast(R.string.cannot_access_drive_storage)
                }
            }.show()
        }
    }

    /**
     * The dialog argument only matches the button callback signature. The local backup runs in the
     * background, then with Drive enabled the Drive backup screen opens; otherwise the result is
     * shown as a toast.
     */
    private fun backup(dialog: DialogInterface) {
        doAsync {
            val result = DatabaseCopier(ctx).backup("//databases//sh2.db", "//shared_prefs//Preferences.xml")
            supportFragmentUiThread {
                // With Google Drive enabled the backup is handed over to the Drive screen
                if (AppSettings.googleDrive)
                    startActivity(Intent(ctx, BackupGoogleDriveActivity::class.java))
                else
                    AppHelper.showResultToast(result, ctx)
            }
        }
    }

    private fun restore(dialog: DialogInterface) {
        // listFiles returns null when the backup directory is missing or cannot be listed; an
        // existing empty directory gives an empty selector instead.
        val files: Array<File>? = File(AppHelper.backupDirectory).listFiles()
        if (files == null) {
            longToast(R.string.error_file_not_exist)
            return
        }
        // The list is not sorted, so the index i refers to the same listFiles order the labels
        // were built from.
        selector("", files.map { it.name }) { _, i ->
            doAsync {
                val databaseCopier = DatabaseCopier(ctx)
                val result = databaseCopier.restore(AppSettings.isDataPreferences, files[i].name)
                supportFragmentUiThread {
                    AppHelper.showResultToast(result, ctx)
                    // Only result 0 is treated as success: it records the preferences update when
                    // preferences were included and requests a restart.
                    if (result == 0) {
                        if (AppSettings.isDataPreferences) {
                            ctx.getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE).edit()
                                .putBoolean("preferences_updated", true)
                                .putString("load_data", AppSettings.loadData)
                                .putBoolean("is_load", AppSettings.isLoadReady())
                                .apply()
                        }
                        needsRestart = true
                    }
                }
            }
        }
    }

    /**
     * Shows the first item of the server status pair and reports true to the callback only when
     * the second item is 200.
     */
    private fun loadStatusInto(statusText: TextView, callback: (Boolean) -> Unit) {
        doAsync {
            val status = NetworkClient.checkStatus()
            supportFragmentUiThread {
                statusText.text = status.first
                callback(status.second == 200)
            }
        }
    }

    /**
     * Fetches the user name on a background thread and shows it on the UI thread.
     */
    private fun loadUserNameInto(userNameText: TextView) {
        doAsync {
            val user = NetworkClient.fetchUserName()
            supportFragmentUiThread {
                userNameText.text = user
            }
        }
    }

    private fun updateAccountViews(
        functionButton1: Button,
        functionButton2: Button,
        functionButton3: Button,
        functionButton4: Button,
        functionButton5: Button,
        functionButton6: Button,
        loginButton: Button,
        accountSwitch: SwitchCompat,
        homeFirstSwitch: SwitchCompat,
        isLogged: Boolean,
        isAuthorized: Boolean = false
    ) {
        // Account-dependent controls need both a reachable server and an authorized user
        val enabled = isLogged && isAuthorized
        // For example, isLogged true and isAuthorized false disables all six function buttons and
        // both switches, and leaves the login button unselected.
        listOf(functionButton1, functionButton2, functionButton3, functionButton4, functionButton5, functionButton6).forEach { it.isEnabled = enabled }
        accountSwitch.isEnabled = enabled
        homeFirstSwitch.isEnabled = enabled
        // The selected state of the login button follows isAuthorized alone, independent of the
        // server check.
        loginButton.isSelected = isAuthorized
    }

    /**
     * Shows a dialog with user and password fields; with an empty user name the dialog just
     * closes. Otherwise it authorizes in the background and, on 200, saves the user and token,
     * requests a restart and then refreshes the views through a new status check.
     */
    private fun login(
        functionButton1: Button,
        functionButton2: Button,
        functionButton3: Button,
        functionButton4: Button,
        functionButton5: Button,
        functionButton6: Button,
        loginButton: Button,
        accountSwitch: SwitchCompat,
        homeFirstSwitch: SwitchCompat,
        statusText: TextView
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
                                // commit() runs here on the UI thread, so the new token is written
                                // before the status check that follows.
                                pref.edit().putString("sh_user", user)
                                    .putString("sh_hash", result.first)
                                    .commit()
                                progressDialog.dismissDialog()
                                needsRestart = true
                                toast("Вы авторизованы!")
                                AppSettings.shHash = result.first
                                // isAuthorized is passed as true, so the views are enabled exactly
                                // when the new status check returns 200.
                                loadStatusInto(statusText) {
                                    updateAccountViews(
                                        functionButton1, functionButton2,
                                        functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch, it, true
                                    )
                                }
                            } else {
                                progressDialog.dismissDialog()
                                // A failed login clears the in-memory token but leaves the stored
                                // sh_user and sh_hash unchanged, then disables the account views.
                                AppSettings.shHash = ""
                                updateAccountViews(
                                    functionButton1,
                                    functionButton2, functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch, false
                                )
                                toast("Ошибка авторизации!")
                            }
                        }
                    }
            }
            .setNegativeButton("НЕТ", null)
            .show()
    }

    /**
     * Logs out locally: the user and token are stored as empty strings, the in-memory token is
     * cleared, every account view is disabled and a restart is requested. No server call is made.
     */
    private fun logout(
        functionButton1: Button,
        functionButton2: Button,
        functionButton3: Button,
        functionButton4: Button,
        functionButton5: Button,
        functionButton6: Button,
        loginButton: Button,
        accountSwitch: SwitchCompat,
        homeFirstSwitch: SwitchCompat
    ) {
        longToast("Вы вышли!")
        // Stores empty strings instead of removing the keys; the check in configureAccountSection
        // compares with "" and so treats this as logged out.
        pref.edit().putString("sh_user", "")
            .putString("sh_hash", "")
            .commit()
        AppSettings.shHash = ""
        updateAccountViews(functionButton1, functionButton2, functionButton3, functionButton4, functionButton5, functionButton6, loginButton, accountSwitch, homeFirstSwitch, false, false)
        needsRestart = true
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

    // Yes in the clear-history dialog: empties History and has the series history reloaded
    private class ClearHistoryAction(private val builder: AlertBuilder<DialogInterface>) : (DialogInterface) -> Unit {
        /**
         * Deletes every row of the History table through the anko database helper, using the alert
         * builder's context.
         */
        override fun invoke(dialog: DialogInterface) {
            builder.ctx.database.use { delete("History") }
            AppSettings.isHistorySorted = true
        }
    }

    // Yes in the clear-movie-history dialog: empties HistoryMovie and has the movie history reloaded
    private class ClearMovieHistoryAction(private val builder: AlertBuilder<DialogInterface>) : (DialogInterface) -> Unit {
        /**
         * Same as ClearHistoryAction but for the HistoryMovie table, with the matching
         * movie-history flag.
         */
        override fun invoke(dialog: DialogInterface) {
            builder.ctx.database.use { delete("HistoryMovie") }
            AppSettings.isMovieHistorySorted = true
        }
    }

    // Yes in the Drive dialog: forgets the Drive account and its backup id
    private class ClearDriveAccountAction(private val fragment: SettingFragment) : (DialogInterface) -> Unit {
        /**
         * Can only be reached from the tag 4 button, which exists only in the data section where
         * buttonAccount is assigned, so the lateinit field is set by then.
         */
        override fun invoke(dialog: DialogInterface) {
            fragment.prefDrive.edit().remove("account").remove("drive_id").apply()
            fragment.buttonAccount.text = fragment.getString(R.string.text_change_account)
        }
    }

    // No in the settings dialogs
    private object DismissDialogAction : (DialogInterface) -> Unit {
        /**
         * Closes the dialog and nothing else, which is the action of every "no" button in these
         * alerts.
         */
        override fun invoke(dialog: DialogInterface) = dialog.dismiss()
    }

    companion object
}
