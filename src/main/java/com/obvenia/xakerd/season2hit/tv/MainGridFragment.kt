/*
 * Shows one content list as a four-column leanback grid, set up entirely from launch arguments:
 * the title, a ContentCategory ordinal, a url and a query. onCreate builds the progress dialog,
 * then setupRows pairs an ArrayObjectAdapter with a BaseListAdapter subclass, then setupListeners
 * attaches selection and click handling. Both lateinit adapters must be assigned before any
 * listener or lifecycle callback touches them. The grid gets outerAdapter at once, and 1000 ms
 * later episodeAdapter.reload runs and the entrance transition starts. After that, selection near
 * the end calls loadMore, clicks open a detail or player activity, and resume, refresh and
 * favourite events go to whichever listener interfaces the adapter implements.
 */
package com.obvenia.xakerd.season2hit.tv

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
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
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import spencerstudios.com.bungeelib.Bungee

/**
 * Grid screen whose adapter and card presenters are chosen by the ContentCategory in its
 * arguments. As CardListHost it shows a blocking progress dialog while a favourite changes.
 */
class MainGridFragment : VerticalGridSupportFragment(), CardListHost {

    /**
     * TAG is used only by the onCreate log call.
     */
    companion object{
        private val TAG = MainGridFragment::class.java.simpleName
    }

    /**
     * Assigned only in setupRows. Its concrete class decides which optional interfaces
     * (FinishListener, ItemCheckListener) the callbacks below reach, and whether clicks go to the
     * offline player.
     */
    lateinit var episodeAdapter: BaseListAdapter
    /**
     * This is the list the grid shows through setAdapter. ScrollListener measures positions
     * against it, and every episodeAdapter is constructed with it.
     */
    lateinit var outerAdapter: ArrayObjectAdapter
    /**
     * Created in onCreate before setupRows, so it exists before any presenter built there can call
     * showProgress.
     */
    private lateinit var progressDialog: LoadingDialog

    /**
     * Registered in setupListeners. It runs on every focus change in the grid, and each run costs
     * one indexOf search and a size comparison.
     */
    private inner class ScrollListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            // A null item is ignored.
            if(item != null){

                // load the next page when the selection gets close to the end of the list
                val position = outerAdapter.indexOf(item)
                // With size() at 40, positions 32 and up call loadMore and lower ones return. When
                // size() is under 8 the threshold is negative, so every selection passes.
                if(position < (outerAdapter.size() - 8)) return

                // Only FilmInfo cards trigger paging; CategoryData or BoolOption items near the
                // end do not. Every selection within the last eight positions calls loadMore
                // again, so the adapter receives repeated calls.
                if(item is FilmInfo){
                    episodeAdapter.loadMore()
                }
            }
        }

    }

    /**
     * Non-FilmInfo items, such as CategoryData and BoolOption cards, are ignored on click.
     */
    inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {

            if (item is FilmInfo) {

                // A local function capturing item, so it can be handed to showAd as a no-argument
                // callback or called directly.
                fun openItem(){
                    // The adapter type is checked before idSerial, so items in the offline list
                    // open in OfflinePlayerActivity whatever their idSerial. Otherwise idSerial
                    // "-1" opens PageMovieActivity with only item.data, and any other value opens
                    // PageFilmActivity.
                    if(episodeAdapter is OfflineVideoAdapter){
                        requireActivity().startActivity(OfflinePlayerActivity.createIntent(requireActivity(), item.data, item.title))
                    }else if(item.idSerial != "-1"){
                        // PageFilmActivity always gets isDefault = true here, while isNew is
                        // copied from the clicked item.
                        startActivity(
                            PageFilmActivity.createIntent(
                                requireActivity(),
                                item.data,
                                item.title,
                                isDefault = true,
                                isNew = item.isNew
                            )
                        )
                    }else{
                        startActivity(
                            PageMovieActivity.createIntent(
                                requireActivity(),
                                item.data
                            )
                        )
                    }
                    // Runs after whichever of the three launches happened, applying Bungee's
                    // slide-left transition.
                    Bungee.slideLeft(context)
                }

                // With an AdsInterface host, the item opens only when the host invokes the
                // callback. Without one, it opens immediately.
                if (activity is AdsInterface) {
                    (activity as AdsInterface).showAd(::openItem)
                } else
                    openItem()
            }
        }
    }

    /**
     * The order matters: arguments and dialog come first, then setupRows assigns the lateinit
     * adapters, and only then does setupListeners register listeners that dereference them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        // getString returns null when the title key is absent, and that null is passed straight to
        // setTitle.
        setTitle(requireArguments().getString(VerticalGridActivity.LAUNCHER.titleKey))

        // Not cancelable, so it stays up until hideProgress dismisses it.
        progressDialog = LoadingDialog(requireActivity()).apply {
            setDialogCancelable(false)
            setDialogCanceledOnTouchOutside(false)
        }

        setupRows()
        setupListeners()
    }

    // The title view exists only once the view is made, so its orbs are hidden here.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copied into a local so the is-check below can smart-cast it, which the titleViewAdapter
        // property itself does not allow.
        val titleAdapter = titleViewAdapter
        // The orbs are hidden only when the title view adapter implements HeaderActionHost.
        if (titleAdapter is HeaderActionHost) {
            titleAdapter.setOrbsVisible(false)
        }
    }

    /**
     * EpisodePresenter receives this fragment as its host in setupRows, which is how card
     * presenters reach this dialog.
     */
    override fun showProgress() {
        progressDialog.showDialog()
    }

    override fun hideProgress() {
        progressDialog.dismissDialog()
    }

    /**
     * Does the same as onResume. Adapters that do not implement FinishListener make this a no-op.
     */
    override fun onRefresh() {
        if(episodeAdapter is FinishListener){
            (episodeAdapter as FinishListener).onFinished()
        }
    }

    /**
     * The change is identified by idSerial. If the adapter does not implement ItemCheckListener,
     * the event is dropped.
     */
    override fun onFavoriteChanged(idSerial: String, isFavorite: Boolean) {
        if(episodeAdapter is ItemCheckListener){
            (episodeAdapter as ItemCheckListener)
                .onItemChecked(idSerial, isFavorite)
        }
    }

    /**
     * This also runs on the first resume, so onFinished can reach the adapter before the delayed
     * reload has run.
     */
    override fun onResume() {
        super.onResume()

        if(episodeAdapter is FinishListener){
            (episodeAdapter as FinishListener).onFinished()
        }
    }

    private fun setupListeners() {
        setOnItemViewClickedListener(ItemClickListener())
        setOnItemViewSelectedListener(ScrollListener())
    }

    private fun setupRows() {

        // The grid uses medium zoom on the focused card.
        val gridPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM)
        gridPresenter.numberOfColumns = 4 // column of grid
        setGridPresenter(gridPresenter)

        // The two selectors differ only in the boolean passed to EpisodePresenter, true here and
        // false in plainPresenterSelector. The category below decides which one outerAdapter uses.
        val starPresenterSelector = ClassPresenterSelector()
            .addClassPresenter(FilmInfo::class.java, EpisodePresenter(requireContext(), true, this))
            .addClassPresenter(CategoryData::class.java, CategoryPresenter())
            .addClassPresenter(BoolOption::class.java, UpdatePresenter())

        val plainPresenterSelector = ClassPresenterSelector()
            .addClassPresenter(FilmInfo::class.java, EpisodePresenter(requireContext(), false, this))
            .addClassPresenter(CategoryData::class.java, CategoryPresenter())
            .addClassPresenter(BoolOption::class.java, UpdatePresenter())

        // Bundle.getInt yields 0 when the key is missing, which selects the first ContentCategory.
        // An index beyond the enum's size throws ArrayIndexOutOfBoundsException.
        val category = ContentCategory.values()[requireArguments().getInt(VerticalGridActivity.LAUNCHER.typeKey)]


        // The !! throws if either key is absent. Empty strings are accepted, and UPDATE relies on
        // them to choose its mode.
        val url = requireArguments().getString(VerticalGridActivity.LAUNCHER.urlKey)!!
        val query = requireArguments().getString(VerticalGridActivity.LAUNCHER.queryKey)!!

        when(category){
            // Query takes precedence over url. For example, query "a" with url "b" builds the
            // query adapter and ignores the url. Only when both are empty does UPDATE use the star
            // selector and the third argument 0 instead of 2.
            ContentCategory.UPDATE -> {
                if(query.isNotEmpty()){
                    outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                    episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 2, query = query, hideHeader = true)
                }else if(url.isNotEmpty()){
                    outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                    episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 2, url = url, hideHeader = true)
                }else {
                    outerAdapter = ArrayObjectAdapter(starPresenterSelector)
                    episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 0, hideHeader = true)
                }
            }
            // FAVORITE, HISTORY, SEE_LATER and WATCH_NOW share MovieListAdapter with third
            // arguments 0, 1, 2 and 3. Only WATCH_NOW uses the plain selector.
            ContentCategory.FAVORITE -> {
                outerAdapter = ArrayObjectAdapter(starPresenterSelector)
                episodeAdapter = MovieListAdapter(requireActivity(), outerAdapter, 0, isHideHeader = true)
            }
            ContentCategory.HISTORY -> {
                outerAdapter = ArrayObjectAdapter(starPresenterSelector)
                episodeAdapter = MovieListAdapter(requireActivity(), outerAdapter, 1, isHideHeader = true)
            }
            // SOON, HD, NEWEST, POPULAR and ADVANCED_SEARCH all build MainEpisodeAdapter with 1
            // and pass their own category, so the adapter receives the category itself.
            ContentCategory.SOON -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 1, ContentCategory.SOON, hideHeader = true)
            }
            // ItemClickListener checks for this adapter type to send clicks to
            // OfflinePlayerActivity.
            ContentCategory.OFFLINE -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = OfflineVideoAdapter(requireActivity(), outerAdapter, hideHeader = true)
            }
            ContentCategory.HD -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 1, ContentCategory.HD, hideHeader = true)
            }
            ContentCategory.NEWEST -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 1, ContentCategory.NEWEST, hideHeader = true)
            }
            ContentCategory.POPULAR -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 1, ContentCategory.POPULAR, hideHeader = true)
            }
            ContentCategory.ADVANCED_SEARCH -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MainEpisodeAdapter(requireActivity(), outerAdapter, 1, ContentCategory.ADVANCED_SEARCH, hideHeader = true)
            }

            // The query string goes to CdnMovieAdapter and may be empty.
            ContentCategory.MOVIES -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = CdnMovieAdapter(requireActivity(), outerAdapter, query, hideHeader = true)
            }
            // MOVIES_FAVORITE and MOVIES_HISTORY share FavoriteHistoryAdapter. History passes 1,
            // while favourites leave that argument at its default.
            ContentCategory.MOVIES_FAVORITE -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = FavoriteHistoryAdapter(requireActivity(), outerAdapter, hideHeader = true)
            }
            ContentCategory.MOVIES_HISTORY -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = FavoriteHistoryAdapter(requireActivity(), outerAdapter, 1, hideHeader = true)
            }
            ContentCategory.SEE_LATER ->{
                outerAdapter = ArrayObjectAdapter(starPresenterSelector)
                episodeAdapter = MovieListAdapter(requireActivity(), outerAdapter, 2, isHideHeader = true)
            }
            ContentCategory.ADVANCED_SEARCH_MOVIE -> {
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = GenreMovieAdapter(requireActivity(), outerAdapter, hideHeader = true)
            }
            ContentCategory.WATCH_NOW->{
                outerAdapter = ArrayObjectAdapter(plainPresenterSelector)
                episodeAdapter = MovieListAdapter(requireActivity(), outerAdapter, 3, isHideHeader = true)
            }
            // SETTING has no grid
            else -> Unit
        }

        // prepareEntranceTransition must come before the startEntranceTransition call in the
        // delayed block below.
        setAdapter(outerAdapter)
        prepareEntranceTransition()

        // reload and startEntranceTransition run once, 1000 ms later, on the looper of the thread running setupRows.
        Handler().postDelayed({
            episodeAdapter.reload()
            // This ends the entrance transition that setupRows prepared.
            startEntranceTransition()
        }, 1000)
    }
}
