/*
 * Fills one film row per call from a FilmInfo list with the title, favorite star, new badge,
 * episode count, poster and an optional rating. A new row is inflated once and its views are
 * cached in a FilmViewHolder stored on the view's tag. A reused row is rebound through that
 * holder, so every field is set again on each call. The rating is fetched on a background thread
 * and written back on the UI thread, and the holder's idSerial tells whether the row still shows
 * the same film.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The last three options take their defaults from AppSettings once, when the adapter is built;
 * highlightRated defaults to true only when themeIndex is 0.
 */
class FilmGridAdapter(ctx: Context, data: ArrayList<FilmInfo>, private val layoutId: Int,
                       private val showFavorites: Boolean,
                       private val favoriteClickable: Boolean = AppSettings.favoriteChangeInList,
                       private val highlightRated: Boolean = (AppSettings.themeIndex == 0),
                       private val rateMode: Int = AppSettings.rateInList)
    : FilmListAdapter(ctx, layoutId, data) {
    private val context: Context = ctx
    private val items: ArrayList<FilmInfo> = data

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val holder: FilmViewHolder

        if (convertView == null) {
            val inflater: LayoutInflater = context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            view = inflater.inflate(layoutId, null)
            holder = FilmViewHolder()
            holder.text = view.findViewById(R.id.text_film)
            holder.textRate = view.findViewById(R.id.text_rate)
            holder.textCount = view.findViewById(R.id.text_count)
            // This background is set only when the row is inflated and is never undone on reuse,
            // which holds because highlightRated is fixed for the adapter's life.
            if (highlightRated) {
                holder.text.background = ContextCompat.getDrawable(context, R.color.transOrange)
            }
            holder.image = view.findViewById(R.id.image_film)
            holder.imageFavorite = view.findViewById(R.id.image_star)
            holder.imageNew = view.findViewById(R.id.image_new)

            view.tag = holder

        } else {
            view = convertView
            holder = convertView.tag as FilmViewHolder
        }

        // The listener is set again on every bind, so a reused row's click toggles the film at
        // this call's position.
        if (showFavorites && favoriteClickable) {
            holder.imageFavorite.setOnClickListener {
                toggleFavorite(position)
            }
        }

        holder.text.text = AppHelper.fromHtmlText(items[position].title)
        // The row's film: a late rating for a film the row showed before is not written into it
        val idSerial = items[position].idSerial
        holder.idSerial = idSerial

        if (showFavorites && favoriteClickable) {
            if (items[position].isStar) {
                holder.imageFavorite.background = ContextCompat.getDrawable(context, R.drawable.action_star)
            } else {
                holder.imageFavorite.background = ContextCompat.getDrawable(context, R.drawable.action_not_star)
            }
        } else {
            holder.imageFavorite.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        if (items[position].isNew) {
            holder.imageNew.background = ContextCompat.getDrawable(context, R.drawable.ic_action_new)
        } else {
            holder.imageNew.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }
        // A rating is requested only when rateMode is positive and idSerial parses to a non-zero
        // integer, so an id of "0" or a rateMode of 0 leaves the badge blank; a non-numeric id
        // makes parseInt throw.
        if ((rateMode > 0) && Integer.parseInt(items[position].idSerial) != 0) {
            // rating is fetched in the background; rate mode 1 shows IMDb, otherwise Kinopoisk
            // The badge stays blank until this film's rating arrives
            holder.textRate.text = ""
            holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            // doAsync runs the request off the main thread, where Android forbids network calls,
            // and uiThread posts the result back because views may change only there.
            doAsync {
                val rateArr = khttp.get("https://rates.example/api/rate/" + items[position].idSerial).jsonArray
                // Only the first object of the returned JSON array is read, and the chosen key
                // must hold a number.
                val rate = rateArr.getJSONObject(0).getDouble(if (rateMode == 1) "imdb" else "kinopoisk")
                uiThread {
                    if (holder.idSerial != idSerial) return@uiThread
                    // A rating of zero or below counts as none: 7.4 shows "7.4" on white, while
                    // 0.0 leaves the badge empty and transparent.
                    if (rate > 0) {
                        holder.textRate.text = rate.toString()
                        holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))
                    } else {
                        holder.textRate.text = ""
                        holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
                    }
                }
            }
        } else {
            // The badge is cleared here too because a reused row may still hold another film's
            // rating.
            holder.textRate.text = ""
            holder.textRate.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        val countEpisodes = items[position].countEpisodes
        // A zero or negative count uses GONE, so the badge takes no space; a count of 12 shows
        // "12".
        if (countEpisodes > 0) {
            holder.textCount.text = countEpisodes.toString()
            holder.textCount.visibility = View.VISIBLE
        } else {
            holder.textCount.text = ""
            holder.textCount.visibility = View.GONE
        }

        // Glide loads the poster asynchronously and shows the placeholder meanwhile, sizing the
        // image to 200 by 300 before center-cropping it; a new load into the same ImageView
        // replaces the earlier request.
        Glide.with(getContext())
                .load(items[position].image)
                .placeholder(R.drawable.placeholder)
                .apply(RequestOptions()
                        .override(200, 300))
                .centerCrop()
                .into(holder.image)// imageview object
        return view
    }


    /**
     * Caches the row's views so findViewById runs only at inflation; idSerial starts empty and
     * holds the film the row was last bound to.
     */
    class FilmViewHolder {
        lateinit var image: ImageView
        lateinit var text: TextView
        lateinit var imageFavorite: ImageView
        lateinit var imageNew: ImageView
        lateinit var textRate :TextView
        lateinit var textCount: TextView
        var idSerial = ""
    }
}
