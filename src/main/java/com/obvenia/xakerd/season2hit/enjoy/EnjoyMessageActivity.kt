/*
 * Shows one message screen whose text and action button depend on an EnjoyMessage value passed in
 * the intent. createIntent packs the enum's ordinal and an optional text into extras, and onCreate
 * reads them back to set up one of four cases: plain info text, a prompt to open the auth setting,
 * an update check, or beta sign-up. In the beta case, onCreate calls getSignInfo, which fetches
 * slot counts and a poster off the main thread and enables the button only while slots remain. The
 * button then calls signToBeta, which sends the sign request, records success in AppSettings and
 * closes the screen.
 */
package com.obvenia.xakerd.season2hit.enjoy

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.activity.SettingActivity
import com.obvenia.xakerd.season2hit.enjoy.model.EnjoyMessage
import com.obvenia.xakerd.season2hit.model.SettingItem
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import com.squareup.picasso.Picasso
import databinding.EnjoyMessageBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EnjoyMessageActivity : AppCompatActivity() {
    /**
     * The enum travels as its ordinal, so the sender and onCreate must see the same EnjoyMessage
     * order. Text defaults to an empty string, so onCreate's non-null read always finds that
     * extra.
     */
    companion object IntentFactory {
        fun createIntent(ctx: Context, enjoyMessage: EnjoyMessage, text: String = ""): Intent {
            return Intent(ctx, EnjoyMessageActivity::class.java).apply {
                putExtra("enjoy_message_extra", enjoyMessage.ordinal)
                putExtra("enjoy_message_text_extra", text)
            }
        }
    }

    private lateinit var enjoyMessage: EnjoyMessage
    private lateinit var text: String

    protected lateinit var binding: EnjoyMessageBinding

    /**
     * Sends the sign request with the stored bearer token on the IO dispatcher, then on the main
     * thread treats any non-200 status or empty JSON body as failure. A 200 body without a boolean
     * result makes getBoolean throw. Success sets AppSettings.betaSigned, and the screen is closed
     * either way.
     */
    fun signToBeta() {
        lifecycleScope.launch(Dispatchers.IO) {
            val url = "${AppSettings.siteUrl}/api/enjoy/beta/sign"
            val params = mapOf<String, String>("authorization" to "Bearer ${AppSettings.shHash}")
            val signResponse = khttp.get(url, headers = params)
            withContext(Dispatchers.Main) {
                var jObj = JSONObject()
                if (signResponse.statusCode == 200) {
                    jObj = JSONObject(signResponse.text)
                }
                val jResult: Boolean = if ((signResponse.statusCode == 200) && (jObj.length() > 0)) {
                    jObj.getBoolean("result")
                } else {
                    false
                }
                if (jResult) {
                    AppSettings.betaSigned = true
                    Toast.makeText(this@EnjoyMessageActivity, "Успех", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@EnjoyMessageActivity, "Ошибка", Toast.LENGTH_SHORT).show()
                }
                onBackPressed()
            }
        }
    }

    /**
     * Loads the slot counts and the poster name. On a non-200 status, an empty body or a false
     * result, nothing on screen changes and the action button stays disabled as onCreate left it.
     */
    fun getSignInfo() {
        lifecycleScope.launch(Dispatchers.IO) {
            val url = "${AppSettings.siteUrl}/api/enjoy/beta/info"
            val params = mapOf<String, String>("authorization" to "Bearer ${AppSettings.shHash}")
            val signInfoResponse = khttp.get(url, headers = params)
            val jObj = if (signInfoResponse.statusCode == 200) {
                JSONObject(signInfoResponse.text)
            } else {
                JSONObject()
            }
            val jResult: Boolean = if ((signInfoResponse.statusCode == 200) && (jObj.length() > 0)) {
                jObj.getBoolean("result")
            } else {
                false
            }
            if (jResult) {
                // Views may only be touched on the main thread, so reading the data and every UI
                // update happen inside this block.
                withContext(Dispatchers.Main) {
                    val jData = jObj.getJSONObject("data")
                    var url = AppSettings.siteUrl
                    url += "/api/enjoy/poster/${jData.getString("poster")}"
                    val current = jData.getInt("current_count")
                    val general = jData.getInt("general_count")

                    // Both branches load the same poster, resized to 300x140 and center-cropped.
                    // Glide is used below Lollipop and Picasso otherwise.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Glide.with(this@EnjoyMessageActivity)
                            .load(url)
                            .override(300, 140)
                            .centerCrop()
                            .into(this@EnjoyMessageActivity.binding.poster)
                    } else {
                        Picasso.get().load(url).resize(300, 140).centerCrop()
                            .into(binding.poster)
                    }
                    // Signing stays possible only while beta slots remain
                    if (general > current) {
                        // For example, current 3 of general 5 enables the button, while 5 of 5
                        // leaves it disabled.
                        binding.actionButton.isEnabled = true
                    }
                    binding.messageText.text =
                        "К Beta подключено $current из $general"
                    jData
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme has to run before the layout is inflated for the theme to reach these views.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }

        binding = EnjoyMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras are required here. Starting this screen without createIntent's extras, or with an
        // ordinal outside EnjoyMessage, crashes at this point.
        val bundle = intent.extras!!
        val enumArray = EnjoyMessage.values()
        enjoyMessage = enumArray[bundle.getInt("enjoy_message_extra")]
        text = bundle.getString("enjoy_message_text_extra")!!

        when (enjoyMessage) {
            EnjoyMessage.INFO -> {
                binding.poster.visibility = View.GONE
                binding.actionButton.visibility = View.GONE
                binding.messageText.text = text
            }
            EnjoyMessage.AUTH -> {
                binding.actionButton.text = getString(R.string.auth)
                binding.messageText.text = getString(R.string.need_auth)
                binding.poster.visibility = View.GONE

                binding.actionButton.setOnClickListener {
                    startActivity(
                        SettingActivity.intentFor(
                            this@EnjoyMessageActivity,
                            SettingItem.AUTHORITY_SH
                        )
                    )
                    // This screen closes right after launching settings, so returning from
                    // settings does not come back to it.
                    onBackPressed()
                }
            }
            EnjoyMessage.UPDATE -> {
                binding.actionButton.text = getString(R.string.update)
                binding.messageText.text = getString(R.string.need_update)
                binding.poster.visibility = View.GONE

                binding.actionButton.setOnClickListener {
                    // The loading dialog is shown before the check starts and cannot be cancelled
                    // by back or by touches outside it.
                    AppHelper.checkForUpdate(
                        this@EnjoyMessageActivity,
                        LoadingDialog(this@EnjoyMessageActivity).apply {
                            setDialogCancelable(false)
                            setDialogCanceledOnTouchOutside(false)
                            showDialog()
                        }
                    )
                }
            }
            EnjoyMessage.BETA -> {
                binding.actionButton.text = getString(R.string.sign_beta)
                // Starts disabled until getSignInfo confirms free slots. The click handler
                // disables it again so one tap sends only one sign request.
                binding.actionButton.isEnabled = false
                binding.actionButton.setOnClickListener {
                    it.isEnabled = false
                    signToBeta()
                }
                getSignInfo()
            }
            else -> {}
        }
    }
}
