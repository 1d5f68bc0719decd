/*
 * Renders a film card in a Leanback row and lets its star icon switch the film's favorite state.
 * The presenter reads its display settings once and passes them with each FilmInfo to
 * ViewHolder.bind. bind fills in the title, badges, episode count and poster, and starts a
 * background rating fetch. That fetch's result is applied only if the holder still shows the same
 * item. Clicking the star runs toggleFavorite, which wraps its background work in
 * host.showProgress and hideProgress and reports the new state through host.onFavoriteChanged.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.CardListHost
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.addFavorite
import com.obvenia.xakerd.season2hit.util.removeFavorite
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup

/**
 * The default values are read from AppSettings when the presenter is built, so a later settings
 * change reaches cards only through a new presenter.
 */
class EpisodePresenter(
    private val context: Context,
    private val favoritesEnabled: Boolean,
    private val host: CardListHost,
    private val showStars: Boolean = AppSettings.favoriteChangeInList,
    private val showNewBadge: Boolean = AppSettings.themeIndex == 0,
    private val ratingSource: Int = AppSettings.rateInList,
) : Presenter() {

    /**
     * The card is made focusable, in touch mode as well, so the D-pad can select it. The holder
     * keeps the host so it can make the progress and favorite callbacks.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = parent.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_film_list_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view, host)
    }

    /**
     * Items must be FilmInfo and holders must come from onCreateViewHolder; any other type throws
     * ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        (viewHolder as ViewHolder).bind(context, item as FilmInfo, favoritesEnabled, showStars, ratingSource)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as ViewHolder).unbind()
    }

    class ViewHolder(
        mainView: View,
        host: CardListHost,
    ) : Presenter.ViewHolder(mainView) {

        /**
         * Kept so toggleFavorite can get a Context from the view when the click happens.
         */
        private val view: View = mainView
        private val poster: ImageView = mainView.findViewById(R.id.image_film)
        private val starIcon: ImageView = mainView.findViewById(R.id.image_star)
        private val newIcon: ImageView = mainView.findViewById(R.id.image_new)
        private val titleText: TextView = mainView.findViewById(R.id.text_film)
        val rateText: TextView = mainView.findViewById(R.id.text_rate)
        private val countText: TextView = mainView.findViewById(R.id.text_count)

        val host: CardListHost = host

        fun unbind() {

        }

        fun bind(
            ctx: Context,
            filmInfo: FilmInfo,
            favoritesEnabled: Boolean,
            showStars: Boolean,
            ratingSource: Int,
        ) {
            // The star is clickable only when favorites are enabled and the star-in-list setting
            // is on.
            if (favoritesEnabled && showStars) {
                starIcon.setOnClickListener { toggleFavorite(filmInfo) }
            }

            titleText.text = AppHelper.fromHtmlText(filmInfo.title)

            // Both flags are needed to show a star drawable; otherwise a transparent background
            // hides the icon.
            if (favoritesEnabled && showStars) {
                if (filmInfo.isStar) {
                    starIcon.background = ContextCompat.getDrawable(ctx, R.drawable.action_star)
                } else {
                    starIcon.background = ContextCompat.getDrawable(ctx, R.drawable.action_not_star)
                }
            } else {
                starIcon.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
            }

            // The new badge follows only filmInfo.isNew; a transparent background hides it
            // otherwise.
            if (filmInfo.isNew) {
                newIcon.background = ContextCompat.getDrawable(ctx, R.drawable.ic_action_new)
            } else {
                newIcon.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
            }

            // The tag records which item this holder shows now; the rating reply compares against
            // it by reference.
            rateText.tag = filmInfo
            // A ratingSource of 0 or less, or an idSerial of 0, skips the fetch and blanks the
            // label. For example, ratingSource 2 with a nonzero idSerial fetches the rating and
            // reads the kinopoisk field.
            if (ratingSource > 0 && filmInfo.idSerial.toInt() != 0) {
                // The last item's rate is cleared while this one loads, and a reply that arrives
                // after the holder was bound to another item is dropped.
                rateText.text = ""
                rateText.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
                doAsync {
                    // This runs off the UI thread. The reply must be a JSON array whose first
                    // object holds the rating fields.
                    val array = khttp.get("https://ratings.example/api/rate/${filmInfo.idSerial}").jsonArray
                    val rates = array.getJSONObject(0)
                    // Rating source 1 is IMDb, any other positive value is Kinopoisk
                    val rate = rates.getDouble(if (ratingSource == 1) "imdb" else "kinopoisk")
                    uiThread {
                        if (rateText.tag !== filmInfo) return@uiThread
                        // A rate of 0 or less counts as no rating: 0.0 leaves the label empty and
                        // transparent, while 7.4 shows as "7.4" on white.
                        if (rate > 0) {
                            rateText.text = rate.toString()
                            rateText.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorWhite))
                        } else {
                            rateText.text = ""
                            rateText.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
                        }
                    }
                }
            } else {
                rateText.text = ""
                rateText.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent))
            }

            // With zero or fewer episodes the count is set to GONE, so it takes no space in the
            // card layout.
            val countEpisodes = filmInfo.countEpisodes
            if (countEpisodes > 0) {
                countText.text = countEpisodes.toString()
                countText.visibility = View.VISIBLE
            } else {
                countText.text = ""
                countText.visibility = View.GONE
            }

            // Picasso loads the poster asynchronously and shows the placeholder in the meantime.
            // It scales the image to 200 by 300 pixels, cropping from the center to fill.
            Picasso.get()
            .load(filmInfo.image)
            .placeholder(R.drawable.placeholder)
            .resize(200, 300)
            .centerCrop()
            .into(poster)
        }

        /**
         * Removes the favorite if the film is starred; otherwise it fetches the film page to read
         * its name and adds it. isStar is read once before the background work, so the branch
         * follows the star state at click time.
         */
        fun toggleFavorite(filmInfo: FilmInfo) {
            val ctx = view.context

            val isFav = filmInfo.isStar

            // Every completion branch below calls hideProgress on the UI thread to pair with this
            // showProgress.
            host.showProgress()

            // The network and storage calls run off the UI thread. Each result is posted back
            // through runOnUiThread before it touches views or the host.
            ctx.doAsync {
                if (isFav) {
                    removeFavorite(ctx, filmInfo.idSerial)
                    ctx.runOnUiThread {
                        Toast.makeText(ctx, "Удалено из Избранного", Toast.LENGTH_SHORT).show()
                        host.hideProgress()
                        host.onFavoriteChanged(filmInfo.idSerial, false)
                    }
                } else {
                    // Any status other than 200 adds nothing and shows the outdated-link toast.
                    val response = khttp.get(AppHelper.buildUrl(path = filmInfo.data))
                    if (response.statusCode == 200) {
                        val html = response.text
                        val doc = Jsoup.parse(html)
                        val title = doc!!.title()
                        // A title containing this text marks a removed page. Nothing is added, no
                        // toast is shown, and only hideProgress runs.
                        val isDeleted = title.contains("Упс… 404… нету")
                        if (!isDeleted) {
                            // For example, a title of 7 leading characters, then "Dark ", then the
                            // suffix gives "Dark" after trimming.
                            val nameFilm = doc.title()
                            // The film name lies between the first 7 characters of the title and this suffix
                            val nameEndIndex = nameFilm.indexOf("смотреть онлайн бесплатно!").let { if (it < 0) nameFilm.length else it }
                            // Without the suffix the name runs to the end. The title must have at
                            // least 7 characters before the suffix (or the end), or substring throws.
                            val name = nameFilm.substring(7, nameEndIndex).trim()
                            // Stores the id, the trimmed name and the page path together.
                            addFavorite(ctx, filmInfo.idSerial, name, filmInfo.data)
                        }
                        // hideProgress runs in both outcomes. onFavoriteChanged and the added
                        // toast run only when the page was not removed.
                        ctx.runOnUiThread {
                            host.hideProgress()
                            if (!isDeleted) {
                                host.onFavoriteChanged(filmInfo.idSerial, true)
                                Toast.makeText(ctx, "Добавлено в Избранное", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        ctx.runOnUiThread {
                            host.hideProgress()
                            Toast.makeText(ctx, "Ссылка устарела", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
