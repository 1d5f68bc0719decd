package com.obvenia.xakerd.season2hit.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import settings.AdConfig
import settings.AppSettings
import com.obvenia.xakerd.season2hit.R
import utils.MessageUtils
import u2.k3_2
import menu.PopupMenuDialog
import androidx.core.content.ContextCompat

class AdPlayerActivity : BasePlayerActivity() {

    private var adCount = 0
    private var actionText: String = ""
    private var actionNumber = -1

    private var funMenu: PopupMenuDialog? = null


    override val playerType = 0

    override val mediaUrls: Array<String>
        get() = arrayOf("asset:///seasonhit.mp4")

    override fun readIntentExtras() {
        // adCount is the number of ad tag URIs supplied. createIntent adds none when ads are off,
        // so it can be zero.
        adCount = adTagUris.size
        actionNumber = intent.getIntExtra(ACTION_NUMBER_EXTRA, -1)
        actionText = intent.getStringExtra(TEXT_EXTRA) ?: ""

        controlsBinding.funButton.setOnClickListener {
            // The menu is built on the first click and reused afterwards, so the speed listener is
            // attached only once.
            if (funMenu == null) {
                // The drawables pair with the player_fun_item strings by position, so both must
                // keep the same order and length.
                funMenu = PopupMenuDialog(this@AdPlayerActivity, binding.playerView).setItems(
                    resources.getStringArray(R.array.player_fun_item),
                    arrayOf(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.exo_controls_download
                        ),
                        ContextCompat.getDrawable(this, R.drawable.exo_controls_pip),
                        ContextCompat.getDrawable(this, R.drawable.exo_controls_speed),
                        ContextCompat.getDrawable(this, R.drawable.exo_ic_rewind)
                    )
                )

                funMenu?.let { menu ->
                    menu.setOnSpeedChangeListener {
                        applySpeed(it)
                    }
                }
            }

            it.clearFocus()
            funMenu?.show()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        if (player.y() != startIndex && !AppSettings.isAutoPlayNext() && playWhenReady) {
            player.B(false)
            binding.playerView.keepScreenOn = false
        }
    }

    override fun onDownloadClicked() {
        if (areAdsFinished()) {
            performAction()
        } else {
            MessageUtils.showToast(this, "Для выполнения действия, смотрите рекламу до конца")
        }
    }

    override fun onPlayerReady() {
    }

    override fun onPlayerError() {
    }

    /**
     * Always finishes the activity, even for an unmatched actionNumber such as the default -1,
     * where nothing else happens.
     */
    fun performAction() {
        when (actionNumber) {
            0 -> {
                //копируем ссылку в буфер обмена
                val clipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("url", actionText)
                clipboardManager.setPrimaryClip(clipData)
                MessageUtils.showToast(this, "Скопированно в буфер обмена")
            }
            1 -> {
                //открываем ссылку в внешнем плеере
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // The video/mp4 type limits the chooser to apps that accept it. actionText is
                // parsed exactly as passed in.
                intent.setDataAndType(Uri.parse(actionText), "video/mp4")
                startActivity(Intent.createChooser(intent, "Скачать с помощью"))
            }
            2 -> {
                // Returns the launching intent as result data, so the caller gets back its own
                // action number and text.
                setResult(RESULT_OK, intent)
            }
        }
        finish()
    }

    private fun applySpeed(speed: Float) {
        player.b(k3_2(speed))
    }

    override fun onAdsFinished() {
    }

    override fun onBackRequested() {
        // Back runs the action without the areAdsFinished check that the download button applies.
        performAction()
    }

    override fun releasePlayer() {
    }

    companion object {

        /**
         * These keys are shared by createIntent and readIntentExtras and must stay in sync.
         */
        private const val ACTION_NUMBER_EXTRA = "action_number_extra"
        private const val TEXT_EXTRA = "text_extra"

        fun createIntent(context: Context, actionNumber: Int, text: String): Intent {
            val intent = Intent(context, AdPlayerActivity::class.java)
                .putExtra(ACTION_NUMBER_EXTRA, actionNumber)
                .putExtra(TEXT_EXTRA, text)
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")

            val apiUrl = if (AppSettings.useAlternateAds()) "ads_vamp_s_2" else "ads_vamp_2"
            if (!AppSettings.isAdFree() && !AdConfig.isAdsDisabled()) {
                // Only the count of adTags is used. Three tags give ad_tag_uri_0 to ad_tag_uri_2,
                // all with the same URL.
                for ((counter, _) in AdConfig.adTags.withIndex()) {
                    intent.putExtra("ad_tag_uri_$counter", "${AppSettings.apiBaseUrl()}/api/$apiUrl")
                }
            }

            return intent
        }
    }
}
