/*
 * Lets the user unlock ad-free mode by checking an account against a server, and opens outside
 * payment pages or a mail composer. The ads-off button leads to an account choice: the system
 * account picker on API 26 and newer, or an own list dialog built from AccountManager on older
 * versions. Both paths set nameAccount and call checkPremiumStatus, which posts in the background
 * and then writes or clears the stored premium state and updates the status text. ctx and pref are
 * set in onCreateView and progressDialog in onViewCreated, so every handler relies on those having
 * run first.
 */
package com.obvenia.xakerd.season2hit

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.AccountPicker
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog

import khttp.post
import org.json.JSONObject
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class PrimeFragment : Fragment(), View.OnClickListener {
    private lateinit var progressDialog : LoadingDialog
    private lateinit var ctx: Context
    /**
     * Filled only on the pre-API-26 path, Google accounts first. checkPremiumStatus reads it only
     * on that same API range, so this lateinit is never read unset on newer devices.
     */
    private lateinit var accounts: Array<Account>
    /**
     * Display names in the same order as accounts, so an index picked in the dialog points at the
     * matching Account.
     */
    private lateinit var accountsName: Array<String>
    /**
     * Account name sent to the server. It is set from the picker result or from the list dialog
     * before checkPremiumStatus runs.
     */
    private lateinit var nameAccount: String
    /**
     * Index of the dialog choice into accounts. It stays -1 until the user picks an entry in
     * showAccountPicker.
     */
    private var selectedIndex: Int = -1
    private lateinit var pref : SharedPreferences

    companion object {
        /**
         * Request code that onRequestPermissionsResult reacts to.
         */
        private const val AD_REQ_CODE: Int = 7
    }

    /**
     * Stores the context and the private "Preferences" file here because onViewCreated, the click
     * handler and checkPremiumStatus all read ctx and pref afterwards.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        ctx = requireContext()
        pref = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.fragment_ads_off, container, false)
    }

    /**
     * 123 is the request code passed with the account picker intent in onClick. Other results and
     * cancelled picks are ignored. The !! throws if a successful result carries no account name.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
       if (requestCode == 123 && resultCode ==  Activity.RESULT_OK) {
            nameAccount = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)!!
            checkPremiumStatus()
        }
    }

    /**
     * Reports success only when the first three results are all granted. With fewer than three
     * entries nothing is shown, and the call is always passed on to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == AD_REQ_CODE) {
            if (grantResults.size >= 3) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PrimeFragment->", "permissions granted")
                    Toast.makeText(requireActivity(), R.string.permission_granted, Toast.LENGTH_SHORT).show()
                } else {
                    Log.i("PrimeFragment->", "permissions denied")
                    Toast.makeText(requireActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * themeIndex 0 picks the white scroll background and light rounded drawables for the six info
     * texts. Any other value picks the black and dark set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (  AppSettings.themeIndex == 0) {
            requireView().findViewById<ScrollView>(R.id.scrollViewToScroll).setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            requireView().findViewById<TextView>(R.id.textViewAdsInfo0).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo1).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo2).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo3).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo4).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo5).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
        } else {
            requireView().findViewById<ScrollView>(R.id.scrollViewToScroll).setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            requireView().findViewById<TextView>(R.id.textViewAdsInfo0).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo1).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo2).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo3).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo4).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(R.id.textViewAdsInfo5).background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
        }
        // Shows the premium text at once when a previous check left the app in the loaded state.
        // Otherwise the layout's default text stays.
        if (AppSettings.isLoadReady()) {
            requireView().findViewById<TextView>(R.id.textViewPrimeStatus).text = AppHelper.fromHtmlText(getString(R.string.text_premium_version))
        }
        // All five buttons share this fragment as listener and are told apart by id in onClick.
        requireView().findViewById<Button>(R.id.buttonAdsOff).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonPayForm).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonPayPal).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonYooMoney).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buttonMailTo).setOnClickListener(this)
        // Created here, so onClick and checkPremiumStatus can only use it once the view exists.
        // Back can cancel it, but a touch outside cannot.
        progressDialog = LoadingDialog(ctx)
        progressDialog.setDialogCancelable(true)
        progressDialog.setDialogCanceledOnTouchOutside(false)

    }

    /**
     * The three payment buttons and the mail button only hand off to other apps. Only buttonAdsOff
     * starts the premium check flow.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonPayForm -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.form_to_pay_url))))
            }
            R.id.buttonPayPal -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.paypal_url))))
            }
            R.id.buttonYooMoney -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.yoo_money_url))))
            }
            R.id.buttonMailTo -> {
                // Prefills the recipient list with one fixed address and leaves subject and body
                // empty.
                val mailIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "plain/text"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@developer.example"))
                }
                startActivity(mailIntent)
            }
            R.id.buttonAdsOff -> {
                progressDialog.showDialog()
                progressDialog.dismissDialog()
                // On API 26 and newer, the system picker lists accounts of both types without this
                // code reading them. The chosen name comes back through onActivityResult with code
                // 123.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val shareIntent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google","com.xiaomi"),false,null,null,null,null)
                    startActivityForResult(shareIntent,123)
                } else {
                    // On older versions, accounts are read directly, but only once
                    // AppHelper.hasStoragePermissions passes. Otherwise the code only asks for
                    // permissions, and the user must tap again.
                    if (AppHelper.hasStoragePermissions(ctx)) {
                        val accountManager = AccountManager.get(ctx)
                        val googleAccounts = accountManager.getAccountsByType("com.google")
                        val hyperOsAccounts = accountManager.getAccountsByType("com.xiaomi")
                        // Google accounts come first, then the second type. For example, two
                        // Google accounts and one other give indices 0 and 1 to Google and 2 to
                        // the other.
                        accounts = googleAccounts + hyperOsAccounts
                        if (accounts.isEmpty()) {
                            Log.i("PrimeFragment->","accounts.length == 0")
                            Toast.makeText(requireActivity(), R.string.text_create_need_account, Toast.LENGTH_SHORT).show()
                        } else {
                            accountsName = Array(accounts.size) { "" }
                            for (i in accounts.indices) {
                                accountsName[i] = accounts[i].name
                            }
                            showAccountPicker()
                        }
                    } else {
                        AppHelper.requestStoragePermissions(ctx)
                    }
                }
            }
        }
    }


    /**
     * Without network it only shows a toast and changes nothing. Otherwise the request runs off
     * the UI thread via doAsync, and all UI and preference changes happen in the
     * supportFragmentUiThread block.
     */
    private fun checkPremiumStatus() {
        if (AppHelper.isNetworkAvailable(ctx)) {
            progressDialog.showDialog()
            doAsync {
                var isPremium = false
                val cryptographer = AesCryptographer()
                // The encrypted name is not sent. It is kept in data and stored as "load_data"
                // only when the server confirms premium.
                val data = cryptographer.encrypt(nameAccount)!!.trim()
                val url = AppSettings.siteUrl + "/premium/check"
                // The server gets the Base64 text of the UTF-8 name in the JSON "data" field,
                // together with the AppSettings.shHash bearer token. For example, "user" encodes
                // to "dXNlcg==".
                val accountBase64 = Base64.encode(nameAccount.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                val userId = accountBase64.toString(Charsets.UTF_8)
                val response = post(url = url,
                    headers = mapOf("authorization" to "Bearer " + AppSettings.shHash),
                    json = JSONObject("{\"data\" : \"$userId\"} ".trimIndent()))
                // An empty body or a reply without "result" leaves isPremium false, so both cases
                // fall into the not-premium branch and clear the stored state.
                if (TextUtils.isEmpty(response.text))
                    Log.i("PrimeFragment->", "code isEmpty")
                else {
                    val array = response.jsonObject
                    if (array.has("result")) {
                        isPremium = array.getBoolean("result")
                    } else
                        Log.i("PrimeFragment->", "array isEmpty")
                }
                supportFragmentUiThread {
                    progressDialog.dismissDialog()
                    if (isPremium) {
                        // Only the old path fills accounts and selectedIndex, so this check is
                        // limited to it. selectedIndex here is the index set in showAccountPicker.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            // Clear the stored state when the picked account is neither a Google nor a Xiaomi one with this name
                            if (accounts[selectedIndex] != Account(nameAccount, "com.google") && accounts[selectedIndex] != Account(nameAccount, "com.xiaomi"))
                                pref.edit().remove("is_load").remove("load_data").apply()
                        }
                        // This edit runs after any removal above, so "load_data" ends up as the
                        // encrypted name and "is_load" as true.
                        pref.edit().putString("load_data", data).putBoolean("is_load", true).apply()
                        Toast.makeText(requireActivity(), R.string.text_ads_off_true, Toast.LENGTH_SHORT).show()
                        requireView().findViewById<TextView>(R.id.textViewPrimeStatus)!!.text = AppHelper.fromHtmlText(getString(R.string.text_premium_version))
                        AppSettings.isLoad = true
                    } else {
                        // Not premium, which includes an empty or incomplete reply, drops both
                        // stored keys, resets the in-memory flag and restores the default status
                        // text.
                        pref.edit().remove("is_load").remove("load_data").apply()
                        AppSettings.isLoad = false
                        requireView().findViewById<TextView>(R.id.textViewPrimeStatus)!!.text = getString(R.string.text_default_version)
                        Toast.makeText(requireActivity(), R.string.text_ads_off_false, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            Toast.makeText(ctx, getString(R.string.join_in_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a single-choice dialog from accountsName with nothing preselected. Back and outside
     * taps do not close it; only Cancel or a choice does.
     */
    private fun showAccountPicker() {
        // index is the position in accountsName, which matches accounts. The name is set before
        // checkPremiumStatus reads it.
        val selectDialogListener = DialogInterface.OnClickListener { dialog, index ->
            this.selectedIndex = index
            nameAccount = accountsName[index]
            checkPremiumStatus()
            dialog?.cancel()
        }
        AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.text_choose_account))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ -> dialogInterface.cancel() }
                .setSingleChoiceItems(accountsName, -1, selectDialogListener)
            .create().show()
    }
}
