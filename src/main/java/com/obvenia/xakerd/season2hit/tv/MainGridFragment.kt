package com.obvenia.xakerd.season2hit.tv

import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.leanback.app.j_2
import androidx.leanback.widget.e_2
import androidx.leanback.widget.g0
import androidx.leanback.widget.h0
import androidx.leanback.widget.k1
import androidx.leanback.widget.m0
import androidx.leanback.widget.r0
import androidx.leanback.widget.u0
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.tv.adapter.BaseListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.CdnMovieAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.FavoriteHistoryAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.GenreMovieAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MainEpisodeAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MovieListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.OfflineVideoAdapter
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.tv.presenter.CategoryPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.EpisodePresenter
import com.obvenia.xakerd.season2hit.tv.presenter.UpdatePresenter
import com.obvenia.xakerd.season2hit.util.ProgressDialog2

/**
 * Grid screen whose adapter and card presenters are chosen by the ContentCategory in its
 * arguments. As PlaybackListener it shows a blocking progress dialog while playback starts.
 */
class MainGridFragment : j_2(), PlaybackListener {

    companion object{
        private val TAG = MainGridFragment::class.java.simpleName
    }

    lateinit var episodeAdapter: BaseListAdapter
    lateinit var outerAdapter: androidx.leanback.widget.a
    private lateinit var progressDialog: ProgressDialog2

    private inner class ScrollListener : h0 {
        override fun a(
            itemViewHolder: m0.a?,
            item: Any?,
            rowViewHolder: u0.b_2?,
            row: r0?
        ) {
            if(item != null){

                // load the next page when the selection gets close to the end of the list
                val position = outerAdapter.r(item)
                // With m() at 40, positions 32 and up call loadMore and lower ones return. When
                // m() is under 8 the threshold is negative, so every selection passes.
                if(position < (outerAdapter.m() - 8)) return

                // Only FilmInfo cards trigger paging; CategoryData and BoolOption cards never do.
                if(item is FilmInfo){
                    episodeAdapter.loadMore()
                }
            }
        }

    }

    inner class ItemClickListener : g0 {

        override fun a(
            itemViewHolder: m0.a?,
            item: Any?,
            rowViewHolder: u0.b_2?,
            row: r0?
        ) {

            // Clicks on any item that is not a FilmInfo are ignored.
            if (item is FilmInfo) {

                // Declared as a local function so it can be handed to showAd as the deferred
                // action.
                fun openItem(){
                    // An offline adapter wins over idSerial: offline items always go to the local
                    // player.
                    if(episodeAdapter is OfflineVideoAdapter){
                        X1().startActivity(OfflinePlayerActivity.createIntent(X1(), item.data, item.title))
                    }else if(item.idSerial != "-1"){
                        u2(
                            PageFilmActivity.createIntent(
                                X1(),
                                item.data,
                                item.title,
                                isTv = true,
                                isNew = item.isNew
                            )
                        )
                    }else{
                        u2(
                            PageMovieActivity.createIntent(
                                X1(),
                                item.data
                            )
                        )
                    }
                    l.a.a.a.c(W())
                }

                // When the host implements AdsInterface, the item opens only if showAd invokes the
                // callback.
                if (A() is AdsInterface) {
                    (A() as AdsInterface).showAd(::openItem)
                } else
                    openItem()
            }
        }
    }

    override fun X0(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.X0(savedInstanceState)

        G2(Y1().getString(VerticalGridActivity.LAUNCHER.titleKey))

        // Not cancelable, so it stays up until onPause dismisses it.
        progressDialog = ProgressDialog2(X1()).apply {
            setDialogCancelable(false)
            setDialogCanceledOnTouchOutside(false)
        }

        val headersSupportFragment = A2()
        // Search is hidden only when the headers fragment implements HeaderActionHost.
        if (headersSupportFragment is HeaderActionHost) {
            headersSupportFragment.setSearchVisible(false)
        }

        // setupRows assigns the lateinit adapters that the listeners and callbacks read, so it
        // must run before any of them can fire.
        setupRows()
        setupPresenters()
    }

    override fun onPlay() {
        progressDialog.showDialog()
    }

    override fun onPause() {
        progressDialog.dismissDialog()
    }

    override fun onStop() {
        TODO("Not yet implemented")
    }

    /**
     * Adapters that are not ItemCheckListener ignore the change.
     */
    override fun onSourceChanged(idSerial: String, isChecked: Boolean) {
        if(episodeAdapter is ItemCheckListener){
            (episodeAdapter as ItemCheckListener)
                .onItemChecked(idSerial, isChecked)
        }
    }

    override fun s1() {
        super.s1()

        if(episodeAdapter is FinishListener){
            (episodeAdapter as FinishListener).onFinished()
        }
    }

    private fun setupPresenters() {
        a3(ItemClickListener())
        b3(ScrollListener())
    }

    private fun setupRows() {

        val range = k1(2)
        range.v(4) // column of grid
        Z2(range)

        // The two selectors differ only in the boolean passed to EpisodePresenter.
        val cardPresenterSelector = e_2()
            .c(FilmInfo::class.java, EpisodePresenter(Z1(), true, this))
            .c(CategoryData::class.java, CategoryPresenter())
            .c(BoolOption::class.java, UpdatePresenter())

        val cardPresenterSelector2 = e_2()
            .c(FilmInfo::class.java, EpisodePresenter(Z1(), false, this))
            .c(CategoryData::class.java, CategoryPresenter())
            .c(BoolOption::class.java, UpdatePresenter())

        // The stored int is an ordinal. An out-of-range value throws, and reordering the enum
        // changes which screen opens.
        val category = ContentCategory.values()[Y1().getInt(VerticalGridActivity.LAUNCHER.typeKey)]


        // Both extras are required even by categories that ignore them; a missing one throws a
        // NullPointerException, but an empty string is accepted.
        val url = Y1().getString(VerticalGridActivity.LAUNCHER.URL_EXTRA)!!
        val query = Y1().getString(VerticalGridActivity.LAUNCHER.QUERY_EXTRA)!!

        when(category){
            ContentCategory.UPDATE -> {
                // A query takes precedence over a url. With both empty, mode 0 with the first
                // selector is used.
                if(query.isNotEmpty()){
                    outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                    episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 2, query = query, isTv = true)
                }else if(url.isNotEmpty()){
                    outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                    episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 2, url = url, isTv = true)
                }else {
                    outerAdapter = androidx.leanback.widget.a(cardPresenterSelector)
                    episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 0, isTv = true)
                }
            }
            ContentCategory.FAVORITE -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector)
                episodeAdapter = MovieListAdapter(X1(), outerAdapter, 0, isTv = true)
            }
            ContentCategory.HISTORY -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector)
                episodeAdapter = MovieListAdapter(X1(), outerAdapter, 1, isTv = true)
            }
            ContentCategory.SOON -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 1, ContentCategory.SOON, isTv = true)
            }
            ContentCategory.OFFLINE -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = OfflineVideoAdapter(X1(), outerAdapter, isTv = true)
            }
            ContentCategory.HD -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 1, ContentCategory.HD, isTv = true)
            }
            ContentCategory.NEWEST -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 1, ContentCategory.NEWEST, isTv = true)
            }
            ContentCategory.POPULAR -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 1, ContentCategory.POPULAR, isTv = true)
            }
            ContentCategory.ADVANCED_SEARCH -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MainEpisodeAdapter(X1(), outerAdapter, 1, ContentCategory.ADVANCED_SEARCH, isTv = true)
            }

            ContentCategory.MOVIES -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = CdnMovieAdapter(X1(), outerAdapter, isTv = true)
            }
            ContentCategory.MOVIES_FAVORITE -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = FavoriteHistoryAdapter(X1(), outerAdapter, isTv = true)
            }
            ContentCategory.MOVIES_HISTORY -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = FavoriteHistoryAdapter(X1(), outerAdapter, 1, isTv = true)
            }
            ContentCategory.SEE_LATER ->{
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector)
                episodeAdapter = MovieListAdapter(X1(), outerAdapter, 2, isTv = true)
            }
            ContentCategory.ADVANCED_SEARCH_MOVIE -> {
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = GenreMovieAdapter(X1(), outerAdapter, isTv = true)
            }
            ContentCategory.WATCH_NOW->{
                outerAdapter = androidx.leanback.widget.a(cardPresenterSelector2)
                episodeAdapter = MovieListAdapter(X1(), outerAdapter, 3)
            }
        }

        X2(outerAdapter)
        T2()

        // reload and V2 run once, 1000 ms later, on the looper of the thread running setupRows.
        Handler().postDelayed({
            episodeAdapter.reload()
            V2()
        }, 1000)
    }
}
