/*
 * Shows the details screen for one movie, whose JSON record arrives as a string in the fragment
 * arguments. Factory.create stores that string, onCreateView parses it into movie and captures
 * ctx, and onViewCreated then applies the theme, user settings and zoom, loads the poster and the
 * overview text from AppSettings.siteUrl, and wires the buttons. Playback and playlist export
 * share the global SeasonState: playMovie rewrites SeasonState.qualityUrls in place as each source
 * is resolved, and exportPlaylist later reads that same list together with
 * SeasonState.movieQualities and selectedTitle. ctx and movie are assigned only in onCreateView,
 * so every other method depends on that call having run first.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.FullImageActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.activity.ActionListener
import com.obvenia.xakerd.season2hit.controller.VideoSourceFinder
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import com.squareup.picasso.Picasso
import org.evvizo.DLNAActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import org.json.JSONObject
import java.net.URLEncoder

class MovieInfoFragment : Fragment() {

    /**
     * Captured once in onCreateView through requireContext() and reused by the dialogs, intents,
     * drawable lookups and background work below.
     */
    private lateinit var ctx: Context
    /**
     * The parsed record from the "movie_info_data" argument, read for "ru_title" and "orig_title"
     * in onViewCreated.
     */
    private lateinit var movie: JSONObject

    private fun prepareLayout() {
        return
    }

    private fun showDescriptionDialog(view: View) {

        // The dialog reuses whatever text the description view currently shows, so it reflects the
        // layout's content rather than anything fetched in this method.
        val text = requireView().findViewById<TextView>(R.id.description).text

        val alertDialogBuilder = AlertDialog.Builder(ctx)
                .setTitle("О Сериале")
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton("Окей", null)

        val alertDialog = alertDialogBuilder.create()

        // android.R.id.message only exists once the dialog has been shown, so the lookup below
        // must come after show() or the !! fails.
        alertDialog.show()

        val textView = alertDialog.findViewById<TextView>(android.R.id.message)!!

        // Selectable text lets the user copy the description, and LinkMovementMethod makes any
        // links in it respond to taps.
        textView.setTextIsSelectable(true)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun openFullImage(urlImage: String, view: View) {
        startActivity(FullImageActivity.newIntentWithUrl(ctx, urlImage))
    }

    /**
     * Builds an extended M3U playlist from SeasonState. With quality 720 and title "X", each entry
     * is "#EXTINF:-1,(720p) X" followed by the URL on its own line.
     */
    private fun exportPlaylist(view: View)
    {
        // The permission check and the file write run off the UI thread, and each toast is posted
        // back through supportFragmentUiThread because Toast needs the main thread.
        doAsync {
            if(AppHelper.hasStoragePermissions(ctx)) {
                val playlist = StringBuilder()
                playlist.append("#EXTM3U").append("\n")
                // movieQualities must hold at least as many entries as qualityUrls, because both are
                // indexed by i.
                for (i in 0 until SeasonState.qualityUrls.size) {
                    val url = SeasonState.qualityUrls[i]
                    playlist.append("#EXTINF:-1,(" + SeasonState.movieQualities[i] + "p) " + SeasonState.selectedTitle).append("\n")
                    playlist.append(url).append("\n")
                }
                // The finished text goes to DatabaseCopier under the fixed name "movie_playlist".
                DatabaseCopier(ctx).savePlaylist(playlist.toString(), "movie_playlist")
                supportFragmentUiThread {
                    Toast.makeText(requireActivity(), getString(R.string.string_playlist_create_success), Toast.LENGTH_SHORT).show()
                }
            }
            else{
                supportFragmentUiThread {
                    Toast.makeText(requireActivity(), getString(R.string.storage_permission_denied), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun launchDlna(view: View)
    {
        // DLNAActivity is started from onDone, so it opens only after playMovie has finished
        // resolving every link.
        playMovie {
            val intent = Intent(ctx, DLNAActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    private fun onBackClicked(view: View)
    {
        activity?.onBackPressed()
    }

    /**
     * The host activity must implement ActionListener, or this cast throws ClassCastException.
     */
    private fun onMenuClicked(view: View)
    {
        (activity as ActionListener).onSecondaryAction()
    }

    /**
     * qualityUrls must not be empty. last() and links[0] throw on an empty list.
     */
    private fun playMovie(onDone: () -> Unit)
    {
        // The flag is set before either branch, so it holds even when the link list is used as is.
        SeasonState.isMovieSelected = true
        val links = SeasonState.qualityUrls

        // Only the last link's suffix decides the branch. With links ["a", "b.mp4"], all entries
        // are treated as direct files and DLNAActivity opens at once, without resolution and
        // without calling onDone.
        if(links.last().endsWith(".mp4")) {
            val intent = Intent(ctx, DLNAActivity::class.java)
            ctx.startActivity(intent)
        } else {
            // Resolution starts from the first link and index 0, receives the total count and the
            // first quality, and reports each result through the callback below.
            VideoSourceFinder.resolveSources(ctx, links[0], 0, links.size, SeasonState.movieQualities[0])
            { i, url, webView ->
                requireActivity().runOnUiThread {
                    // Each resolved URL overwrites its source link in place, so exportPlaylist
                    // later writes the resolved addresses.
                    SeasonState.qualityUrls[i] = url
                    // Worked chain for three links: i=0 stores its URL and loads index 1, i=1
                    // loads index 2, and i=2 finds no next entry, so next is -1 and onDone runs.
                    val next = if (SeasonState.qualityUrls.size > (i + 1)) {
                        i + 1
                    } else {
                        -1
                    }
                    if (next != -1) {
                        // With a null webView nothing further is loaded and onDone is not reached
                        // on this path.
                        webView?.loadUrl(SeasonState.qualityUrls[next])
                    } else {
                        onDone()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view =  inflater.inflate(R.layout.film_info_fragment, container, false)
        ctx = requireContext()

        val bundle = arguments
        if (bundle != null){
            val movieJson = bundle.getString("movie_info_data")
            // Fragments built through Factory.create always carry this key; JSONObject throws
            // JSONException on a malformed string.
            movie = JSONObject(movieJson!!)
        }
        return view
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // themeIndex 0 selects the light colours and drawables, and any other value selects the
        // dark set, for the same nine view properties.
        when (AppSettings.themeIndex) {
            0 -> {
                requireView().findViewById<LinearLayout>(R.id.seasonLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
                requireView().findViewById<TextView>(R.id.serverText).background =
                    ContextCompat.getDrawable(ctx, R.drawable.background_about_film_light)
                requireView().findViewById<TextView>(R.id.serverText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorBlack
                    )
                )
                requireView().findViewById<View>(ViewIds.separatorTop).background =
                    ContextCompat.getDrawable(ctx, R.drawable.separator_light)
                requireView().findViewById<View>(ViewIds.separatorBottom).background =
                    ContextCompat.getDrawable(ctx, R.drawable.separator_light)
                requireView().findViewById<TextView>(R.id.description).background =
                    ContextCompat.getDrawable(ctx, R.drawable.background_about_film_light)
                requireView().findViewById<TextView>(R.id.description).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorBlack
                    )
                )
                requireView().findViewById<TextView>(R.id.labelText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorBlack
                    )
                )
                requireView().findViewById<TextView>(R.id.infoText).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
                requireView().findViewById<TextView>(R.id.valueText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorBlack
                    )
                )
                requireView().findViewById<TextView>(R.id.infoText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorGrayPrimary
                    )
                )
            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.seasonLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorBlack
                    )
                )
                requireView().findViewById<TextView>(R.id.serverText).background =
                    ContextCompat.getDrawable(ctx, R.drawable.background_about_film)
                requireView().findViewById<TextView>(R.id.serverText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
                requireView().findViewById<View>(ViewIds.separatorTop).background =
                    ContextCompat.getDrawable(ctx, R.drawable.separator)
                requireView().findViewById<View>(ViewIds.separatorBottom).background =
                    ContextCompat.getDrawable(ctx, R.drawable.separator)
                requireView().findViewById<TextView>(R.id.description).background =
                    ContextCompat.getDrawable(ctx, R.drawable.background_about_film)
                requireView().findViewById<TextView>(R.id.description).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
                requireView().findViewById<TextView>(R.id.labelText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
                requireView().findViewById<TextView>(R.id.infoText).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
                requireView().findViewById<TextView>(R.id.valueText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
                requireView().findViewById<TextView>(R.id.infoText).setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorWhite
                    )
                )
            }
        }

        // This runs after the theme block, so the plain colour background here replaces the themed
        // serverText background.
        if (AppSettings.highlightText)
        {
            requireView().findViewById<TextView>(R.id.serverText).setTextIsSelectable(true)
            requireView().findViewById<TextView>(R.id.infoText).setTextIsSelectable(true)
            requireView().findViewById<TextView>(R.id.serverText).background =
                    ContextCompat.getDrawable(ctx, if(AppSettings.themeIndex == 0) R.color.colorWhite else R.color.colorBlack)
        }

        // Kids mode hides the info texts and the share, save and watch-later buttons.
        if(AppSettings.kidsMode)
        {
            requireView().findViewById<TextView>(R.id.labelText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.infoText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.valueText).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.shareButton).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.saveButton).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.seeLaterButton).visibility = View.GONE
        }

        // In kids mode the description gets no click listener, so the full-text dialog cannot be
        // opened.
        if(!AppSettings.kidsMode) {
            requireView().findViewById<TextView>(R.id.description)
                .setOnClickListener { view -> showDescriptionDialog(view) }
        }

        // These buttons are only made visible here and are never hidden again in this method.
        if(AppSettings.additionalButtons)
        {
            requireView().findViewById<AppCompatImageButton>(R.id.closeButton).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageButton>(ViewIds.backButton).visibility = View.VISIBLE
        }

        prepareLayout()

        // valueText is hidden in every case, regardless of kidsMode.
        requireView().findViewById<TextView>(R.id.valueText).visibility = View.GONE

        // getString throws JSONException if the record has no "ru_title".
        val title = movie.getString("ru_title")
        requireView().findViewById<TextView>(R.id.serverText).text =  title
        // SeasonState.selectedTitle is later written into playlist entry names.
        SeasonState.selectedTitle = title

        // Dimensions below are given in dp and converted to pixels with this factor.
        val density = resources.displayMetrics.density

        // Maps zoomMode 1, 2 and 3 to 1.5x, 2x and 4x; 0 and unknown values fall back to 1x.
        val scaleFactor = when(AppSettings.zoomMode)
        {
            0 -> 1.0f
            1 -> 1.5f
            2 -> 2f
            3 -> 4f
            else -> 1f
        }


        // At zoomMode 0 the layout's own sizes are kept. Example at density 2 and zoomMode 1:
        // poster height 200*2*1.5+0.5 = 600.5, truncated to 600 px; width 420 px; text size
        // 8*2*1.5+0.5 = 24.5 px. The added 0.5 makes toInt() round to nearest.
        if (AppSettings.zoomMode>0) {
            requireView().findViewById<ImageView>(R.id.poster).layoutParams.height =
                (200 * density * scaleFactor + 0.5f).toInt()
            requireView().findViewById<ImageView>(R.id.poster).layoutParams.width =
                (140 * density * scaleFactor + 0.5f).toInt()
            requireView().findViewById<TextView>(R.id.description).layoutParams.height =
                (196 * density * scaleFactor + 0.5f).toInt()
            requireView().findViewById<TextView>(R.id.description)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * density * scaleFactor + 0.5f)
            requireView().findViewById<TextView>(R.id.infoText)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * density * scaleFactor + 0.5f)
            requireView().findViewById<TextView>(R.id.valueText)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * density * scaleFactor + 0.5f)
            requireView().findViewById<TextView>(R.id.serverText)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * density * scaleFactor + 0.5f)
            requireView().findViewById<TextView>(R.id.labelText)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, 8 * density * scaleFactor + 0.5f)
        }

        // orig_title is URL-encoded as UTF-8, so spaces become '+' and reserved characters are
        // percent-escaped inside the path segment.
        val urlPoster = "${AppSettings.siteUrl}/api/video_info/poster/movie/${URLEncoder.encode(movie.getString("orig_title"), "UTF-8")}"

        // Picasso fetches the poster in the background and sets it on the ImageView when the
        // download finishes.
        Picasso.get().load(urlPoster).into(requireView().findViewById<ImageView>(R.id.poster))

        doAsync {

            // The blocking HTTP request and JSON parse run on the doAsync worker thread, never on
            // the UI thread.
            val data =  khttp.get("${AppSettings.siteUrl}/api/video_info/movie/${URLEncoder.encode(movie.getString("orig_title"), "UTF-8")}").jsonObject

            supportFragmentUiThread {
                if (view == null) return@supportFragmentUiThread

                // Only a present, non-empty "overview" replaces infoText; otherwise the label is
                // cleared and infoText loses its rounded background, so no empty box remains.
                if (data.has("overview") && data.getString("overview").isNotEmpty())
                {
                    requireView().findViewById<TextView>(R.id.infoText)
                        .text = data.getString("overview")
                }
                else
                {
                    requireView().findViewById<TextView>(R.id.labelText).text = ""
                    requireView().findViewById<TextView>(R.id.infoText).background = null
                }
            }
        }

        // Share and watch-later stay hidden on this screen whatever the kidsMode setting is.
        requireView().findViewById<AppCompatImageButton>(R.id.shareButton).visibility = View.GONE
        requireView().findViewById<AppCompatImageButton>(R.id.seeLaterButton).visibility = View.GONE

        // The full-image screen receives the same URL that Picasso loaded into the poster.
        requireView().findViewById<ImageView>(R.id.poster).setOnClickListener {
            view -> openFullImage(urlPoster, view)
        }

        requireView().findViewById<AppCompatImageButton>(R.id.saveButton).setOnClickListener {
            view -> exportPlaylist(view)
        }

        // The DLNA button goes through playMovie, which resolves links before DLNAActivity opens.
        requireView().findViewById<AppCompatImageButton>(ViewIds.dlnaButton).setOnClickListener {
            view -> launchDlna(view)
        }

        requireView().findViewById<AppCompatImageButton>(ViewIds.backButton).setOnClickListener {
            view -> onBackClicked(view)
        }

        // closeButton calls onMenuClicked, which forwards to the host activity's onSecondaryAction
        // rather than going back.
        requireView().findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener {
            view -> onMenuClicked(view)
        }
    }

    companion object Factory
    {
        // Packs the movie JSON under "movie_info_data", the key that onCreateView reads. Any JSON
        // object string works here, but onViewCreated needs "ru_title" and "orig_title".
        fun create(data: String): MovieInfoFragment
        {
            val fragment = MovieInfoFragment()
            val args = Bundle()
            args.putString("movie_info_data", data)
            fragment.arguments = args

            return fragment;
        }
    }
}
