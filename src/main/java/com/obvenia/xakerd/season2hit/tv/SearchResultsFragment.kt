/*
 * Provides a Leanback TV search screen that shows a single results row of films, categories and
 * options. getResultsAdapter builds that row and picks the episode adapter from the "is_movie"
 * argument. A submitted query goes to that adapter, which then reloads. Selecting near the row's
 * end pages in more results, and clicking opens a film page, a movie page or a category grid. The
 * episode adapter is set only in getResultsAdapter, so the listeners, onRefresh and query
 * callbacks need it to have run first.
 */
package com.obvenia.xakerd.season2hit.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.tv.adapter.BaseListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.CdnMovieAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MainEpisodeAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.StringListener
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.tv.presenter.CategoryPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.EpisodePresenter
import com.obvenia.xakerd.season2hit.tv.presenter.UpdatePresenter
import spencerstudios.com.bungeelib.Bungee

class SearchResultsFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider
    , CardListHost {

    // Holds the results rows; created in onCreate, and getResultsAdapter appends to it.
    private lateinit var mRowsAdapter: ArrayObjectAdapter
    // Assigned only in getResultsAdapter; reading it earlier throws, because it is lateinit.
    private lateinit var episodeAdapter: BaseListAdapter

    // Compared in onActivityResult; other request codes are ignored.
    private val speechRequestCode = 16
    // Last submitted query, still empty until a StringListener adapter takes one; sent to the
    // category grid.
    private var searchQuery = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.speechRequestCode && resultCode == Activity.RESULT_OK) {
            // The true flag submits the recognized text, so it goes through onQueryTextSubmit like
            // a typed query.
            setSearchQuery(data, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before the provider is registered, because getResultsAdapter adds its row
        // here.
        mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        setSearchResultProvider(this)
        setOnItemViewSelectedListener(OnItemViewSelectedListener { itemViewholder, item, rowViewHolder, row ->
            maybeLoadMore(itemViewholder, item, rowViewHolder, row)
        })
        setOnItemViewClickedListener(OnItemViewClickedListener { itemViewholder, item, rowViewHolder, row ->
            onItemClicked(itemViewholder, item, rowViewHolder, row)
        })
    }

    override fun onRefresh() {
        // Only some adapters implement FinishListener; the others ignore a refresh.
        if (episodeAdapter is FinishListener) {
            (episodeAdapter as FinishListener).onFinished()
        }
    }

    // Favorite changes and progress calls are ignored on this screen.
    override fun onFavoriteChanged(idSerial: String, isFavorite: Boolean) {}

    override fun showProgress() {}

    override fun hideProgress() {}

    // Requests the next page once the selection comes within five items of the end
    private fun maybeLoadMore(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val adapter = episodeAdapter
        val position = adapter.adapter.indexOf(item)
        val size = adapter.adapter.size()
        // With 20 items, selecting index 15 or later calls loadMore, but index 14 does not; with
        // five or fewer items, every FilmInfo selection does; repeat selections call it again.
        if (position >= size - 5 && item is FilmInfo) {
            episodeAdapter.loadMore()
        }
    }

    private fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        if (item is FilmInfo) {
            // Items whose idSerial is "-1" open PageMovieActivity; all others open
            // PageFilmActivity.
            if (item.idSerial != "-1") {
                startActivity(
                    PageFilmActivity.createIntent(
                        requireActivity(),
                        item.data,
                        item.title,
                        true,
                        item.isNew
                    )
                )
            } else {
                startActivity(PageMovieActivity.createIntent(requireActivity(), item.data))
            }
            // Slide transition runs after either film launch, but not for categories.
            Bungee.slideLeft(context)
        } else if (item is CategoryData) {
            // Passes the category type and the last submitted query, which is still empty if none
            // was taken.
            startActivity(
                VerticalGridActivity.LAUNCHER.createIntent(
                    context!!,
                    item.type,
                    searchQuery,
                    query = searchQuery
                )
            )
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        val adapter = episodeAdapter
        // The query is stored only for StringListener adapters, but reload below runs in every
        // case.
        if (adapter is StringListener && query != null) {
            adapter.onSelected(query)
            searchQuery = query
        }
        episodeAdapter.reload()
        return true
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // Typing does not search; only a submit does.
        return true
    }

    override fun getResultsAdapter(): ObjectAdapter {
        // Chooses a presenter by each item's class, so one row can mix films, categories and
        // options.
        val adapterSelector = ClassPresenterSelector()
            .addClassPresenter(FilmInfo::class.java, EpisodePresenter(context!!, false, this))
            .addClassPresenter(CategoryData::class.java, CategoryPresenter())
            .addClassPresenter(BoolOption::class.java, UpdatePresenter())
        val listRowAdapter = ArrayObjectAdapter(adapterSelector)

        val arg = arguments
        // A missing argument or "is_movie" true gives CdnMovieAdapter; only an explicit false
        // gives MainEpisodeAdapter.
        if (arg != null && arg.containsKey("is_movie")) {
            if (arg.getBoolean("is_movie")) {
                episodeAdapter = CdnMovieAdapter(requireActivity(), listRowAdapter)
            } else {
                episodeAdapter = MainEpisodeAdapter(requireActivity(), listRowAdapter, 2, ContentCategory.UPDATE)
            }
        }
        else {
            episodeAdapter = CdnMovieAdapter(requireActivity(), listRowAdapter)
        }

        val header = HeaderItem("Результаты поиска")
        // Each call appends another row; nothing clears earlier rows.
        mRowsAdapter.add(ListRow(header, listRowAdapter))

        // Returns the rows adapter that wraps the results row, not the row's item adapter.
        return mRowsAdapter
    }

}
