/*
 * Binds film rows in a list, reusing inflated row views through a holder kept in each view's tag.
 * Each bind sets the title, star and new markers, the episode count and the poster, then may fetch
 * a rating and a description on background threads. The holder's idSerial records which film a row
 * currently shows, and each background result is checked against it before anything is written.
 * Fetched descriptions are saved back into the items list, so later binds of that position use the
 * stored text instead of another request.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup

/**
 * The defaulted settings are read once, when the adapter is built, so a later settings change does
 * not reach an existing adapter. The star is shown and clickable only when both favoriteAllowed
 * and favoritesEnabled are true.
 */
class ListFilmMobileAdapter(
    private val context: Context,
    private val items: ArrayList<FilmInfo>,
    private val layoutResId: Int,
    private val favoriteAllowed: Boolean,
    private val favoritesEnabled: Boolean = AppSettings.favoriteChangeInList,
    private val lightBackground: Boolean = AppSettings.themeIndex == 0,
    private val ratingSource: Int = AppSettings.rateInList,
    private val hideDescription: Boolean
) : FilmListAdapter(context, layoutResId, items){

    /**
     * Caches the row's child views so that a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        lateinit var image: ImageView
        lateinit var imageFavorite: ImageView
        lateinit var imageNew: ImageView
        lateinit var textTitle: TextView
        lateinit var textDescription: TextView
        lateinit var aviAnim: AVLoadingIndicatorView
        lateinit var textRate: TextView
        lateinit var textCount: TextView
        /**
         * Starts empty and is overwritten on every bind, so it always names the film last bound to
         * this row.
         */
        var idSerial = ""
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: ViewHolder

        // A new row is inflated and its views are looked up only when no recycled view is given.
        // The title background is chosen only here, which works because lightBackground cannot
        // change while the adapter exists.
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(layoutResId, null)

            holder = ViewHolder()
            holder.textTitle = view.findViewById(R.id.text_title)
            if (lightBackground) {
                holder.textTitle.background = ContextCompat.getDrawable(context, R.color.colorWhite)
            } else {
                holder.textTitle.background = ContextCompat.getDrawable(context, R.color.colorBlack)
            }
            holder.image = view.findViewById(R.id.image_film)
            holder.imageFavorite = view.findViewById(R.id.image_star)
            holder.imageNew = view.findViewById(R.id.image_new)
            holder.textRate = view.findViewById(R.id.text_rate)
            holder.textCount = view.findViewById(R.id.text_count)
            holder.textDescription = view.findViewById(R.id.text_description)
            holder.aviAnim = view.findViewById(R.id.avi_anim)

            view.tag = holder

        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        if (favoriteAllowed && favoritesEnabled) {
            // The listener is set again on every bind, so a recycled row toggles the position it
            // shows now, not the one it was inflated for.
            holder.imageFavorite.setOnClickListener {
                toggleFavorite(position)
            }
        }

        holder.textTitle.text = AppHelper.fromHtmlText(items[position].title)
        // The row's film: a late answer for a film the row showed before is not written into it
        val idSerial = items[position].idSerial
        holder.idSerial = idSerial
        if (favoriteAllowed && favoritesEnabled) {
            if (items[position].isStar) holder.imageFavorite.background = ContextCompat.getDrawable(context, R.drawable.action_star)
            else holder.imageFavorite.background = ContextCompat.getDrawable(context, R.drawable.action_not_star)
        } else {
            // With favorites off, a transparent background hides the star, and no click listener
            // is attached.
            holder.imageFavorite.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        if (items[position].isNew) {
            holder.imageNew.background = ContextCompat.getDrawable(context, R.drawable.ic_action_new)
        } else {
            holder.imageNew.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        // Shows the placeholder until the poster loads, then fits the image to 200 by 300 by
        // cropping around its centre.
        Picasso.get()
            .load(items[position].image)
            .placeholder(R.drawable.placeholder)
            .resize(200, 300)
            .centerCrop()
            .into(holder.image)

        // A film whose idSerial is 0 gets no rating request, and neither does any film when
        // ratingSource is 0 or less.
        if (ratingSource > 0 && items[position].idSerial.toInt() != 0) {
            // The badge stays blank until this film's rating arrives
            holder.textRate.text = ""
            holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            doAsync {
                // The first object of the returned JSON array holds both rating fields.
                val result = khttp.get("https://films.example/api/rate/" + items[position].idSerial).jsonArray
                // Source 1 is IMDb, any other positive value is Kinopoisk
                val rate = result.getJSONObject(0).getDouble(if (ratingSource == 1) "imdb" else "kinopoisk")

                uiThread {
                    if (holder.idSerial != idSerial) return@uiThread
                    // A rating of 0 or less counts as missing. For example, 7.5 is shown as "7.5"
                    // on white, while 0.0 leaves the badge blank and transparent.
                    if (rate > 0.0) {
                        holder.textRate.text = rate.toString()
                        holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
                    } else {
                        holder.textRate.text = ""
                        holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
                    }
                }
            }
        } else {
            holder.textRate.text = ""
            holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        val count = items[position].countEpisodes
        // A count of 0 or less hides the badge with GONE, so it takes no space in the row.
        if (count > 0) {
            holder.textCount.text = count.toString()
            holder.textCount.visibility = View.VISIBLE
        } else {
            holder.textCount.text = ""
            holder.textCount.visibility = View.GONE
        }

        // A request is made only when the film has no description yet and descriptions are not
        // hidden. When hideDescription is true, the else branch shows the stored description,
        // which may be empty.
        if (items[position].description.isEmpty() && !hideDescription) {
            holder.textDescription.text = ""
            doAsync {
                val response = khttp.get(AppHelper.buildUrl(path = "serialinfo/" + items[position].idSerial + "/"))
                if (response.statusCode == 200) {
                    // The text of the page's first paragraph is passed through fromHtmlText and
                    // saved in the item, so the next bind of this position skips the request.
                    val description = Jsoup.parse(response.text).selectFirst("p")!!.text()
                    items[position].description = AppHelper.fromHtmlText(description).toString()
                } else {
                    // A non-200 status stores fallback text. The description is then no longer
                    // empty, so the request is not repeated for this item.
                    items[position].description = "Нет Описания"
                }
                uiThread {
                    if (holder.idSerial != idSerial) return@uiThread
                    holder.textDescription.text = items[position].description
                    // The loading indicator is hidden only once text has been written for this
                    // film.
                    holder.aviAnim.hide()
                }
            }
        } else {
            holder.textDescription.text = items[position].description
            holder.aviAnim.hide()
        }
        return view
    }
}
