/*
 * Shows a season's detail page: poster, description with clickable actor and tag links, one button
 * per season, and actions for sharing, saving a playlist, a see-later list and DLNA. newInstance
 * packs a SeasonInfo into the arguments as JSON. onCreateView unpacks it into seasonInfo and a
 * SeasonController, and onViewCreated then themes, sizes and fills the views from seasonInfo,
 * AppSettings and SeasonState. Several actions require the host activity to be a PlayerCallbacks.
 * statusCode reloads the playlist through the controller on each read.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.FullImageActivity
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.PlayerCallbacks
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.controller.SeasonController
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.VerticalGridActivity
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import com.obvenia.xakerd.season2hit.util.makeClickableSpan
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.film_info_fragment.*
import org.evvizo.DLNAActivity
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

/**
 * Its views come from the film_info_fragment layout through synthetic properties, so they can be
 * used only between view creation and view destruction.
 */
class FilmInfoFragment : Fragment(), StatusCodeSource {

    /**
     * Set in onCreateView, so any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var seasonController: SeasonController
    /**
     * Holds the season buttons built in onViewCreated; index i has tag i and stands for
     * seasonUrls[i].
     */
    private val buttons = ArrayList<Button>()
    /**
     * Filled only when arguments exist. Create the fragment through newInstance, or the first read
     * of this property throws.
     */
    private lateinit var seasonInfo: SeasonInfo

    companion object {
        /**
         * SeasonInfo goes through Gson as a JSON string, so the arguments Bundle only has to hold
         * a String. onCreateView reads it back under the same "seasonInfo" key.
         */
        fun newInstance(seasonInfo: SeasonInfo): FilmInfoFragment {
            val fragment = FilmInfoFragment()
            val bundle = Bundle()
            bundle.putString("seasonInfo", Gson().toJson(seasonInfo))
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Replaces the description text with the HTML-rendered additionalInfo, then appends labelled
     * sections. Each of the four sections is skipped when its list or string is empty.
     */
    private fun bindSeasonDetails() {
        description.text = AppHelper.fromHtmlText(seasonInfo.additionalInfo)

        val actors = seasonInfo.actors
        if (actors.isNotEmpty()) {
            description.append(AppHelper.fromHtmlText("<br><font color=\"#FF9800\">В ролях: </font>"))
            // With three actors A, B and C, the text becomes "A, B, C": no comma follows the last
            // index.
            actors.forEachIndexed { index, actor ->
                appendLink(actor, index != actors.lastIndex, "actor")
            }
        }

        val tags = seasonInfo.tags
        if (tags.isNotEmpty()) {
            description.append(AppHelper.fromHtmlText("<br><font color=\"#FF9800\">Теги: </font>"))
            tags.forEachIndexed { index, tag ->
                appendLink(tag, index != tags.lastIndex, "tag")
            }
        }

        if (seasonInfo.dayForNext.isNotEmpty()) {
            description.append(AppHelper.fromHtmlText("<br><font color=\"#FF9800\">${seasonInfo.dayForNext}</font>"))
        }

        if (seasonInfo.dayInfo.isNotEmpty()) {
            description.append(AppHelper.fromHtmlText("<br><font color=\"#FF9800\">${seasonInfo.dayInfo}</font>"))
        }
    }

    /**
     * Each title becomes its own clickable span, and its click handler captures title and key. For
     * the span to react to taps in the dialog, that TextView needs LinkMovementMethod, which
     * showDescriptionDialog sets.
     */
    private fun appendLink(title: String, addComma: Boolean, key: String) {
        description.append(
            makeClickableSpan(
                title, View.OnClickListener { onLinkClick(title, key, it) }
            )
        )
        if (addComma) {
            description.append(", ")
        }
    }

    /**
     * Test builds and interfaceMode 1 open the grid screen with "#title" as its heading. All other
     * modes open search with the title. Both pass the same "key/title" path, for example
     * "actor/Name".
     */
    private fun onLinkClick(title: String, key: String, view: View) {
        val settings = AppSettings
        if (settings.isTestBuild || settings.interfaceMode == 1) {
            startActivity(
                VerticalGridActivity.LAUNCHER.createIntent(
                    context!!,
                    ContentCategory.UPDATE,
                    "#$title",
                    "$key/$title"
                )
            )
        } else {
            startActivity(SearchActivity.createIntent(ctx, title, "$key/$title"))
        }
    }

    /**
     * The dialog reuses description.text as its message, so the links and colours built by
     * bindSeasonDetails carry over.
     */
    private fun showDescriptionDialog(view: View) {
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("О Сериале")
            .setMessage(description.text)
            .setCancelable(true)
            .setPositiveButton("Окей", null)
            .create()

        dialog.show()
        // The message TextView is looked up only after show(), once the dialog's views exist.
        // Making it selectable with LinkMovementMethod keeps the actor and tag spans clickable.
        dialog.findViewById<TextView>(android.R.id.message)!!.apply {
            setTextIsSelectable(true)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun openServerSite(view: View) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "http://" + getString(R.string.default_server_url) + "/" + SeasonState.seasonUrl
                )
            )
        )
    }

    /**
     * A tag equal to SeasonState.indexSeason means the tapped season is already open, so nothing
     * happens.
     */
    private fun onSeasonButtonClick(seasonUrls: ArrayList<String>, view: View) {
        if (view !is Button) return
        if (view.tag.toString().toInt() == SeasonState.indexSeason) return

        val seasonNumber = view.tag.toString().toInt()
        val hostActivity = activity

        // seasonInfo is changed in place before the new page opens. Tag i picks seasonUrls[i].
        seasonInfo.urlSerial = seasonUrls[seasonNumber]

        startActivity(PageFilmActivity.createIntent(ctx, seasonInfo.urlSerial, SeasonState.getSeasonLabelPrefix(), false))

        // The current page is finished only when the host is a PlayerCallbacks, so the new season
        // page replaces it rather than stacking on top.
        if (hostActivity != null && hostActivity is PlayerCallbacks) {
            hostActivity.finish()
        }
    }

    private fun openFullImage(view: View) {
        startActivity(FullImageActivity.newIntentWithIdSerial(ctx, seasonInfo.idSerial))
    }

    private fun goBack(view: View) {
        activity?.onBackPressed()
    }

    /**
     * The host must be a PlayerCallbacks, or this cast throws.
     */
    private fun onCloseClicked(view: View) {
        (activity as PlayerCallbacks).onFavoriteClicked()
    }

    /**
     * share_text is a format string that takes three arguments in order: season label, season URL,
     * and a path string resource.
     */
    private fun shareApp(view: View) {
        val body = String.format(
            getString(R.string.share_text),
            SeasonState.getSeasonLabel(),
            SeasonState.seasonUrl,
            getString(R.string.path_to_apk_in_github)
        )
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share_using)))
    }

    /**
     * The permission check and the playlist write run on a background thread. The toasts are
     * posted back to the UI thread.
     */
    private fun saveToStorage(view: View) {
        doAsync {
            if (AppHelper.hasStoragePermissions(ctx)) {
                // The host must be a PlayerCallbacks. Otherwise this cast throws, and it does so
                // on the background thread.
                DatabaseCopier(ctx).savePlaylist((requireActivity() as PlayerCallbacks).getPlaylistFromListUrl(), "serial_playlist")
                supportFragmentUiThread {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.string_playlist_create_success),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                supportFragmentUiThread {
                    Toast.makeText(requireActivity(), getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Flips the series in or out of the SeeLater table by idSerial: a row count above zero
     * deletes, none inserts. This runs on the calling thread.
     */
    private fun toggleSeeLater(view: View) {
        ctx.database.use {
            var isSaved = false
            select("SeeLater").whereArgs("idSerial = ${seasonInfo.idSerial}")
                .exec { isSaved = count > 0 }

            if (isSaved) {
                delete("SeeLater", "idSerial = ${seasonInfo.idSerial}")
                Toast.makeText(requireActivity(), getString(R.string.delete_see_later), Toast.LENGTH_SHORT).show()
            } else {
                // idSerial must parse as an Int here, or toInt throws NumberFormatException.
                insert(
                    "SeeLater",
                    "idSerial" to seasonInfo.idSerial.toInt(),
                    "name" to SeasonState.getSeasonLabel(),
                    "url" to seasonInfo.urlSerial
                )
                Toast.makeText(requireActivity(), getString(R.string.add_see_later), Toast.LENGTH_SHORT).show()

            }

            // Set after both branches, whether the row was added or removed.
            AppSettings.isSeeLaterSorted = true
        }
    }

    private fun openDlnaActivity(view: View) {
        // isMovieSelected is cleared before the DLNA screen opens.
        SeasonState.isMovieSelected = false
        ctx.startActivity(Intent(ctx, DLNAActivity::class.java))
    }

    /**
     * Each read of this property reloads the playlist, which is a side effect, so reading it
     * repeatedly repeats the work.
     */
    override val statusCode: Int get() {
        Log.i("FilmInfoFragment->", "findUrls")
        // The value returned is the controller's statusCode after reloadPlaylist(true), not a list size.
        seasonController.reloadPlaylist(true)
        return seasonController.statusCode
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // themeIndex 0 selects the light palette. Every other value falls to the dark palette.
        if (AppSettings.themeIndex == 0) {
            seasonLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            serverText.background = ContextCompat.getDrawable(ctx, R.drawable.background_about_film_light)
            serverText.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            separatorTop.background = ContextCompat.getDrawable(ctx, R.drawable.separator_light)
            separatorBottom.background = ContextCompat.getDrawable(ctx, R.drawable.separator_light)
            description.background = ContextCompat.getDrawable(ctx, R.drawable.background_about_film_light)
            description.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            labelText.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            infoText.background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            valueText.setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            infoText.setTextColor(ContextCompat.getColor(ctx, R.color.colorGrayPrimary))
        } else {
            seasonLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            serverText.background = ContextCompat.getDrawable(ctx, R.drawable.background_about_film)
            serverText.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            separatorTop.background = ContextCompat.getDrawable(ctx, R.drawable.separator)
            separatorBottom.background = ContextCompat.getDrawable(ctx, R.drawable.separator)
            description.background = ContextCompat.getDrawable(ctx, R.drawable.background_about_film)
            description.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            labelText.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            infoText.background = ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            valueText.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            infoText.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        }

        val settings = AppSettings

        if (settings.highlightText) {
            serverText.setTextIsSelectable(true)
            infoText.setTextIsSelectable(true)
            // When highlighting is on, serverText gets a plain colour background in place of the
            // themed drawable set just above.
            serverText.background = ContextCompat.getDrawable(
                ctx, if (AppSettings.themeIndex == 0) R.color.colorWhite else R.color.colorBlack
            )
        }

        // Kids mode hides the info and action widgets. Further down, it also leaves out the
        // description dialog and the server-site link.
        if (settings.kidsMode) {
            labelText.visibility = View.GONE
            infoText.visibility = View.GONE
            valueText.visibility = View.GONE
            shareButton.visibility = View.GONE
            saveButton.visibility = View.GONE
            seeLaterButton.visibility = View.GONE
        }

        if (settings.additionalButtons) {
            closeButton.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
        }

        if (!settings.kidsMode) {
            description.setOnClickListener {
                showDescriptionDialog(it)
            }
        }

        bindSeasonDetails()

        infoText.text = seasonInfo.serialDescription

        val scale = resources.displayMetrics.density
        // zoomMode 1, 2 and 3 map to factors 1.5, 2 and 4. Any other value gives 1, and the block
        // below only runs for values above 0.
        val scaleTextZoom = when (settings.zoomMode) {
            1 -> 1.5f
            2 -> 2.0f
            3 -> 4.0f
            else -> 1.0f
        }

        if (settings.zoomMode > 0) {
            // Adding 0.5 before toInt rounds the value. At density 2.0 with zoomMode 1, height =
            // 200·2·1.5+0.5 = 600.5 → 600 px, width = 140·2·1.5+0.5 = 420.5 → 420 px, and text =
            // 8·2·1.5+0.5 = 24.5 px.
            poster.layoutParams.height =
                (200 * scale * scaleTextZoom + 0.5f).toInt()
            poster.layoutParams.width =
                (140 * scale * scaleTextZoom + 0.5f).toInt()
            description.layoutParams.height =
                (196 * scale * scaleTextZoom + 0.5f).toInt()
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * scale * scaleTextZoom + 0.5f)
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * scale * scaleTextZoom + 0.5f)
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * scale * scaleTextZoom + 0.5f)
            serverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * scale * scaleTextZoom + 0.5f)
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * scale * scaleTextZoom + 0.5f)
        }

        // Picasso loads the poster asynchronously from the "cdn" base, with a path built from
        // idSerial.
        Picasso
            .get()
            .load(AppHelper.buildUrl(path = "oblojka/${seasonInfo.idSerial}", pref = "cdn"))
            .into(poster)

        val seasonUrls = SeasonState.seasonUrls

        // Button width is in dp. At density 2.0, 150 becomes 150·2+0.5 → 300 px, and each 10 dp
        // margin becomes 20 px.
        val layoutWidth = if (settings.horizontalSeasonList) 150 else 250
        val lParams = LinearLayout.LayoutParams((layoutWidth * scale + 0.5f).toInt(), WRAP_CONTENT)
        lParams.gravity = Gravity.CENTER
        lParams.setMargins((10 * scale + 0.5f).toInt(), 0, (10 * scale + 0.5f).toInt(), (10 * scale + 0.5f).toInt())
        // The ContextThemeWrapper applies the season-button style to each Button created from it.
        val seasonContextWrapper = ContextThemeWrapper(ctx, R.style.styleButtonSeason)

        // The fragment instance, and this list with it, can outlive its view. Clearing stops
        // buttons from a previous view from piling up alongside the new ones.
        buttons.clear()
        for (i in 0 until seasonUrls.size) {
            buttons.add(Button(seasonContextWrapper))

            // Labels count from one, so tag 0 shows as season 1.
            buttons[i].text = String.format(getString(R.string.season_number), i + 1)
            buttons[i].tag = i
            buttons[i].setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))

            // A season is marked current when its URL contains "serial-<idSerial>-". For example,
            // idSerial 42 matches "…/serial-42-name…". That season alone also sets serverText and,
            // outside kids mode, its click handler.
            if (seasonUrls[i].contains("serial-${seasonInfo.idSerial}-")) {
                buttons[i].background =
                    ContextCompat.getDrawable(ctx, R.drawable.button_draw_curr)
                serverText.text = SeasonState.getSeasonLabel()

                if (settings.kidsMode.not()) {
                    serverText.setOnClickListener {
                        openServerSite(it)
                    }
                }
            } else {
                buttons[i].background =
                    ContextCompat.getDrawable(ctx, R.drawable.button_draw)
            }

            // Every button shares the same seasonUrls list and looks up its own URL by its tag.
            buttons[i].setOnClickListener { v -> onSeasonButtonClick(seasonUrls, v) }

            // Buttons go into the horizontal strip or the vertical column, and the same layout
            // params are shared between them.
            if (settings.horizontalSeasonList) {
                horizontalSeasons.addView(buttons[i], lParams)
            } else {
                seasonLayout.addView(buttons[i], lParams)
            }
        }

        poster.setOnClickListener { openFullImage(it) }
        backButton.setOnClickListener { goBack(it) }
        closeButton.setOnClickListener { onCloseClicked(it) }
        shareButton.setOnClickListener { shareApp(it) }
        saveButton.setOnClickListener { saveToStorage(it) }
        seeLaterButton.setOnClickListener { toggleSeeLater(it) }
        dlnaButton.setOnClickListener { openDlnaActivity(it) }
    }

    /**
     * Runs before onViewCreated, so ctx, seasonInfo and seasonController are ready when the views
     * are bound.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.film_info_fragment, container, false)

        ctx = requireContext()

        arguments?.let {
            seasonInfo = Gson().fromJson<SeasonInfo>(
                it.getString("seasonInfo"),
                SeasonInfo::class.java
            )
            seasonController = SeasonController(seasonInfo)
        }

        return v
    }
}
