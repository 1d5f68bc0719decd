/*
 * Builds a leanback rows screen for one MainMenuSection and turns clicks and selections on its
 * cards into navigation, filter changes and paging. setupRows reads the section from the fragment
 * arguments and creates one row per content adapter, keeping episodeAdapterList and rowsAdapter in
 * the same order. Both listeners look up a row's position in rowsAdapter and use that same
 * position to find its adapter in episodeAdapters. Selecting a FilmInfo near the end of a row asks
 * its adapter for more items, and advanced-search choices are saved to the "AdvancedSearch"
 * preferences before that row's adapter is asked to loadMore. The CardListHost callbacks and
 * onResume pass refresh and favorite changes on to the adapters that implement FinishListener or
 * ItemCheckListener.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.PrimeActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.fragment.AboutProgramActivity
import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.fragment.CheckServerActivity
import com.obvenia.xakerd.season2hit.fragment.FavoriteDialogFragment
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.adapter.AdvancedSearchAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.BaseListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.CdnMovieAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.FavoriteHistoryAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MainEpisodeAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MovieListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MovieSearchAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.OfflineVideoAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.SettingsAdapter
import com.obvenia.xakerd.season2hit.tv.data.ActionButton
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieType
import com.obvenia.xakerd.season2hit.tv.data.CategoryType
import com.obvenia.xakerd.season2hit.tv.data.CheckButton
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.tv.data.NamedItem
import com.obvenia.xakerd.season2hit.tv.data.SearchButton
import com.obvenia.xakerd.season2hit.tv.data.SearchMovieButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.tv.data.VideoQuality
import com.obvenia.xakerd.season2hit.tv.presenter.AdvancedSearchButtonPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.AdvancedSearchCategoryMoviePresenter
import com.obvenia.xakerd.season2hit.tv.presenter.AdvancedSearchCategoryPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.AdvancedSearchCheckPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.CategoryPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.EpisodePresenter
import com.obvenia.xakerd.season2hit.tv.presenter.SettingPresenter
import com.obvenia.xakerd.season2hit.tv.presenter.UpdatePresenter
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import java.util.ArrayList
import spencerstudios.com.bungeelib.Bungee

class MainBrowseFragment : RowsSupportFragment(), CardListHost  {
    /**
     * Holds one adapter per row, in the same order the rows are added to rowsAdapter. Every branch
     * that builds a row adds the adapter first and then its ListRow, so entry i here always backs
     * row i there.
     */
    private val episodeAdapterList = arrayListOf<BaseListAdapter>()
    val episodeAdapters: ArrayList<BaseListAdapter>
        get() = episodeAdapterList

    /**
     * Top-level adapter holding the ListRow and ContentRow objects, handed to the fragment only
     * after every row exists and each adapter has had reload called.
     */
    val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    /**
     * Cast on every access. It throws ClassCastException unless the object returned is a
     * TvBrowseCallbacks, so this is only valid while attached to such a host.
     */
    val progressDialog: LoadingDialog
        get() = (parentFragment as TvBrowseCallbacks).getProgressDialog()

    /**
     * Rows are built once here, when the activity exists. onResume runs after this, so
     * episodeAdapterList is already filled on the first resume.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRows()
    }

    private fun setupRows() {
        val sections = MainMenuSection.values()
        // arguments!! throws if the fragment was made without create. A Bundle without ARG_TYPE
        // gives getInt 0, which selects the first MainMenuSection.
        val section = sections[arguments!!.getInt(ARG_TYPE)]

        // Same presenters as plainPresenterSelector except the boolean given to EpisodePresenter;
        // rows pick one or the other by which selector they are built with.
        val starPresenterSelector = ClassPresenterSelector()
            .addClassPresenter(FilmInfo::class.java, EpisodePresenter(requireContext(), true, this))
            .addClassPresenter(CategoryData::class.java, CategoryPresenter())
            .addClassPresenter(BoolOption::class.java, UpdatePresenter())

        val plainPresenterSelector = ClassPresenterSelector()
            .addClassPresenter(FilmInfo::class.java, EpisodePresenter(requireContext(), false, this))
            .addClassPresenter(CategoryData::class.java, CategoryPresenter())
            .addClassPresenter(BoolOption::class.java, UpdatePresenter())

        // Only the offline row when the activity can't load content
        if (section != MainMenuSection.SETTING &&
            section != MainMenuSection.OFFLINE && !(requireActivity() as PagedContentHost).canLoadMore()
        ) {
            // The condition casts the host activity to PagedContentHost for every section except
            // SETTING and OFFLINE, so those sections need such a host or they throw
            // ClassCastException. When canLoadMore is false, the requested section is ignored;
            // MAIN, for example, shows only one offline row.
            var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

            episodeAdapterList.add(OfflineVideoAdapter(requireActivity(), listRowAdapter))

            val header = HeaderItem(getString(R.string.text_offline))
            rowsAdapter.add(ListRow(header, listRowAdapter))
        } else when (section) {

            // HISTORY, WATCH_NOW, SEE_LATER, FAVORITE and UPDATE build on starPresenterSelector.
            // NEWEST through OFFLINE use plainPresenterSelector, and SETTING and ADVANCED_SEARCH
            // build their own selectors.
            MainMenuSection.HISTORY -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 1))

                val header = HeaderItem(getString(R.string.text_history))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.WATCH_NOW -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 3))

                val header = HeaderItem(getString(R.string.text_watch_now))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.SEE_LATER -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 2))

                val header = HeaderItem(getString(R.string.see_later))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.FAVORITE -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 0))

                val header = HeaderItem(getString(R.string.text_favorite))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.UPDATE -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 0))

                val header = HeaderItem(getString(R.string.text_update))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            // MAIN asks addMainRow for up to four rows, in the order of the four tab settings. A
            // tab value that addMainRow does not handle adds no row and no adapter, so the pairing
            // stays aligned.
            MainMenuSection.MAIN -> {
                addMainRow(AppSettings.tabOne, starPresenterSelector, plainPresenterSelector)
                addMainRow(AppSettings.tabTwo, starPresenterSelector, plainPresenterSelector)
                addMainRow(AppSettings.tabThree, starPresenterSelector, plainPresenterSelector)
                addMainRow(AppSettings.tabFour, starPresenterSelector, plainPresenterSelector)
            }

            MainMenuSection.NEWEST -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 1, ContentCategory.NEWEST))

                val header = HeaderItem(getString(R.string.text_newest))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.POPULAR -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 1, ContentCategory.POPULAR))

                val header = HeaderItem(getString(R.string.text_popular))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.SOON -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 1, ContentCategory.SOON))

                val header = HeaderItem(getString(R.string.text_soon))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.HD -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 1, ContentCategory.HD))

                val header = HeaderItem(getString(R.string.text_hd))
                // Built as a ContentRow instead of a ListRow, as are both advanced-search rows.
                rowsAdapter.add(ContentRow(header, listRowAdapter))
            }

            MainMenuSection.MOVIES -> {

                // With kidsMode on, this section shows only the favorites row. With it off, the
                // rows are movies, favorites and history, in that order.
                if (!AppSettings.kidsMode) {
                    var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                    episodeAdapterList.add(CdnMovieAdapter(requireActivity(), listRowAdapter))

                    val header = HeaderItem(getString(R.string.text_movies))
                    rowsAdapter.add(ListRow(header, listRowAdapter))
                }

                var listRowAdapterMovie = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(FavoriteHistoryAdapter(requireActivity(), listRowAdapterMovie))

                var header = HeaderItem(getString(R.string.text_favorite))
                rowsAdapter.add(ListRow(header, listRowAdapterMovie))

                if (!AppSettings.kidsMode) {

                    var listRowAdapterHistoryMovie = ArrayObjectAdapter(plainPresenterSelector)

                    episodeAdapterList.add(FavoriteHistoryAdapter(requireActivity(), listRowAdapterHistoryMovie, 1))

                    header = HeaderItem(getString(R.string.text_history))
                    rowsAdapter.add(ListRow(header, listRowAdapterHistoryMovie))
                }
            }

            MainMenuSection.SETTING -> {
                val settingsPresenterSelector = ClassPresenterSelector()
                    .addClassPresenter(NamedItem::class.java, SettingPresenter())

                var listSettingsRowAdapter = ArrayObjectAdapter(settingsPresenterSelector)

                // Both settings rows share one presenter selector but get separate
                // ArrayObjectAdapters. Reassigning listSettingsRowAdapter leaves the first row
                // holding its own adapter.
                episodeAdapterList.add(SettingsAdapter(requireActivity(), true, listSettingsRowAdapter))

                var header = HeaderItem(getString(R.string.setting))

                rowsAdapter.add(ListRow(header, listSettingsRowAdapter))

                listSettingsRowAdapter = ArrayObjectAdapter(settingsPresenterSelector)

                episodeAdapterList.add(SettingsAdapter(requireActivity(), false, listSettingsRowAdapter))

                header = HeaderItem(getString(R.string.about_program))

                rowsAdapter.add(ListRow(header, listSettingsRowAdapter))
            }

            MainMenuSection.OFFLINE -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(OfflineVideoAdapter(requireActivity(), listRowAdapter))

                val header = HeaderItem(getString(R.string.text_offline))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }

            MainMenuSection.ADVANCED_SEARCH -> {
                val seriesSearchPresenterSelector = ClassPresenterSelector()
                    .addClassPresenter(SearchButton::class.java, AdvancedSearchButtonPresenter())
                    .addClassPresenter(CategoryButton::class.java, AdvancedSearchCategoryPresenter())
                    .addClassPresenter(CheckButton::class.java, AdvancedSearchCheckPresenter())

                //Search Tv Series
                val listRowAdapter = ArrayObjectAdapter(seriesSearchPresenterSelector)

                // Cards in this row are SearchButton, CategoryButton and CheckButton.
                // onItemClicked handles each one, either by saving a filter and calling this
                // adapter's loadMore or by opening the result grid.
                episodeAdapterList.add(AdvancedSearchAdapter(requireActivity(), listRowAdapter))

                var header = HeaderItem(getString(R.string.text_extended_search_episodes))
                rowsAdapter.add(ContentRow(header, listRowAdapter))

                val movieSearchPresenterSelector = ClassPresenterSelector()
                    .addClassPresenter(SearchMovieButton::class.java, AdvancedSearchButtonPresenter())
                    .addClassPresenter(CategoryMovieButton::class.java, AdvancedSearchCategoryMoviePresenter())

                //Search Movies
                val listRowAdapterMovies = ArrayObjectAdapter(movieSearchPresenterSelector)

                // The movie search row supports only list choices and the search button; it has no
                // CheckButton cards and no reset option.
                episodeAdapterList.add(MovieSearchAdapter(requireActivity(), listRowAdapterMovies))

                header = HeaderItem(getString(R.string.text_extended_search_movie))
                rowsAdapter.add(ContentRow(header, listRowAdapterMovies))
            }
        }

        // reload runs once per adapter, only after every row exists, so each adapter fills the
        // ArrayObjectAdapter it was built with.
        for (adapter in episodeAdapterList) {
            adapter.reload()
        }

        // Both listeners are method references bound to this fragment. They depend on the index
        // pairing between rowsAdapter and episodeAdapters.
        setOnItemViewSelectedListener(::onItemSelected)

        setOnItemViewClickedListener(::onItemClicked)

        setAdapter(rowsAdapter)
    }

    private fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?,
    ) {
        // The row's position in rowsAdapter also indexes episodeAdapters, because rows and
        // adapters were added in pairs.
        val index = rowsAdapter.indexOf(row)
        (rowsAdapter.get(index) as ListRow)
            .let {
                (it.adapter as ArrayObjectAdapter)
            }
            .let {
                // Triggers when the selected card is one of the last five. With 20 items,
                // selecting positions 15 to 19 calls loadMore. With 5 or fewer items, selecting
                // any FilmInfo calls it. Cards of other types never trigger paging.
                if (it.indexOf(item) >= it.size() - 5) {
                    (item as? FilmInfo)?.let {
                        episodeAdapters[index].loadMore()
                    }
                }
            }

    }

    private fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?,
    ) {
        // rowTitle is the header text. It is passed to the grid screens as their title for
        // CategoryData, SearchButton and SearchMovieButton clicks.
        val index = rowsAdapter.indexOf(row)
        val rowTitle = (rowsAdapter.get(index) as ListRow)
            .headerItem
            .name
        val rowAdapter = episodeAdapters[index]
        if (item is FilmInfo) {
            // Wrapped in a lambda so the same navigation can run either at once or through the
            // host's showAd callback. Bungee.slideLeft runs at the end of every branch, after the
            // start call or after the call to loadSerialData.
            val action = {
                if (rowAdapter is OfflineVideoAdapter) {
                    // Cards in the offline row always go to OfflinePlayerActivity with item.data
                    // and item.title, whatever their idSerial or episode count.
                    requireActivity().startActivity(
                        OfflinePlayerActivity.createIntent(
                            requireActivity(),
                            item.data,
                            item.title
                        )
                    )
                } else {
                    item.idSerial
                        .let {
                            // An idSerial of exactly "-1" sends the card to PageMovieActivity with
                            // only item.data. Any other value takes the series path, which depends
                            // on countEpisodes.
                            if (it != "-1") {
                                item.countEpisodes
                                    .let { count ->
                                        if (count > 0) {
                                            // The dialog cannot be closed by back or an outside
                                            // touch. It is handed to loadSerialData, which
                                            // receives everything it needs to report back through
                                            // the callback below.
                                            LoadingDialog(requireActivity())
                                                .also { dialog ->
                                                    dialog.setDialogCancelable(false)
                                                    dialog.setDialogCanceledOnTouchOutside(false)
                                                    dialog.showDialog()
                                                }
                                                .let { dialog ->
                                                    AppHelper.loadSerialData(
                                                        item.idSerial,
                                                        item.data,
                                                        requireActivity(),
                                                        dialog
                                                    ) { play, episodeIndex, isHd, episodeId, idSerial, translate, nameFilm ->
                                                        if (play) {
                                                            // The callback's play flag picks the destination. If
                                                            // it is true, the player opens at the given episode;
                                                            // if it is false, the film page opens, as it does
                                                            // when countEpisodes is 0.
                                                            startActivity(
                                                                PlayerActivity.createIntent(
                                                                    requireActivity(),
                                                                    episodeIndex,
                                                                    isHd,
                                                                    episodeId.toLong(),
                                                                    idSerial,
                                                                    translate,
                                                                    nameFilm
                                                                )
                                                            )
                                                            // Set only after the player is started; the
                                                            // film-page branch leaves this flag unchanged.
                                                            AppSettings.isWatchNowSorted = true
                                                        } else {
                                                            startActivity(
                                                                PageFilmActivity.createIntent(
                                                                    requireActivity(),
                                                                    item.data,
                                                                    item.title,
                                                                    true,
                                                                    item.isNew
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                        } else {
                                            // A countEpisodes of 0 or below skips loadSerialData
                                            // and the loading dialog and opens the film page
                                            // directly.
                                            startActivity(
                                                PageFilmActivity.createIntent(
                                                    requireActivity(),
                                                    item.data,
                                                    item.title,
                                                    true,
                                                    item.isNew
                                                )
                                            )
                                        }
                                    }
                            } else
                                startActivity(PageMovieActivity.createIntent(requireActivity(), item.data))
                        }
                }
                Bungee.slideLeft(context)
            }

            // With a PagedContentHost host, the action is queued through showAd
            // instead of running immediately. Any other host runs it at once.
            if (activity is PagedContentHost) {
                (activity as PagedContentHost).showAd { action() }
            } else action()
        } else if (item is CategoryData) {
            // Category cards open the grid screen with the category's type and the clicked row's
            // header text, then apply a fade transition.
            startActivity(
                VerticalGridActivity.LAUNCHER.createIntent(
                    requireContext(),
                    item.type,
                    rowTitle
                )
            )
            Bungee.fade(context)
        } else if (item is SettingsButton) {
            when (item.item) {
                // CHECK_SERVER and ADS_OFF open fixed activities and EDIT_FAVORITE opens a dialog.
                // Every other SettingsSection is passed to SettingActivity.
                SettingsSection.CHECK_SERVER -> startActivity(Intent(requireActivity(), CheckServerActivity::class.java))
                SettingsSection.ADS_OFF -> startActivity(
                    Intent(
                        requireActivity(),
                        PrimeActivity::class.java
                    )
                )
                SettingsSection.EDIT_FAVORITE -> {
                    FavoriteDialogFragment()
                        .also {
                            // fragmentManager!! throws if the fragment has no manager, so this
                            // needs the fragment to still be attached when the click arrives.
                            it.show(fragmentManager!!,"DialogEditFavoriteFragment")
                        }
                }
                else -> startActivity(
                    SettingActivity.createIntent(
                        requireActivity(),
                        item.item
                    )
                )
            }
        } else if (item is ActionButton) {
            when (item.item) {
                MenuAction.HISTORY_CHANGE -> {
                    // Reads the "history_changes" asset and shows it as HTML in a confirm dialog
                    // titled history_change_text.
                    AppHelper.showConfirmDialog(
                        requireActivity(),
                        R.string.history_change_text,
                        AppHelper.fromHtmlText(AppHelper.readAssetText(requireActivity(), "history_changes"))
                    )
                }
                MenuAction.CHECK_UPDATE -> {
                    // The dialog is shown before the call and then passed to checkForUpdate. It is
                    // the host's shared LoadingDialog, so this needs a TvBrowseCallbacks parent
                    // like progressDialog does.
                    progressDialog.showDialog()

                    AppHelper.checkForUpdate(requireActivity(), progressDialog)
                }
                else -> startActivity(
                    AboutProgramActivity.createIntent(
                        requireActivity(),
                        item.item
                    )
                )
            }
        } else if (item is CategoryButton) {
            // Opens a list dialog for one advanced-search filter. The chosen position is stored
            // under a category-specific key in the "AdvancedSearch" preferences, and the row's
            // adapter is then asked to loadMore.
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            val preferences = requireActivity().getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
            val dialog: AlertDialog
            var extra = ""
            // Each CategoryType sets both the preference key and the option list, so a key always
            // matches the list its stored position indexes. For example, GENRE stores a position
            // in genres under "extra_genre".
            val items = when (item.category) {
                CategoryType.TRANSLATE -> {
                    extra = "extra_translate"
                    AdvancedSearchFragment.translations
                }
                CategoryType.CATEGORY -> {
                    extra = "extra_region"
                    AdvancedSearchFragment.regionLabels
                }
                CategoryType.SORT -> {
                    extra = "extra_sort"
                    AdvancedSearchFragment.sortOptions
                }
                CategoryType.COUNTRY -> {
                    extra = "extra_country"
                    AdvancedSearchFragment.countries
                }
                CategoryType.GENRE -> {
                    extra = "extra_genre"
                    AdvancedSearchFragment.genres
                }
            }

            // With cancelable false, the dialog closes only by choosing an item or, for three of
            // the categories, by the negative button. A choice goes to saveFilterChoice with the
            // dialog position.
            builder
                .setTitle(item.name)
                .setItems(items) { dialogInterface: DialogInterface, which: Int ->
                    saveFilterChoice(item, preferences, extra, this, index, dialogInterface, which)
                }.setCancelable(false)

            // Only TRANSLATE, COUNTRY and GENRE get the negative button, which clears the filter
            // to -1. CATEGORY and SORT always keep a chosen position once one is picked.
            if (item.category == CategoryType.TRANSLATE ||
                item.category == CategoryType.COUNTRY ||
                item.category == CategoryType.GENRE) {
                builder.setNegativeButton("все") { _, _ ->
                    resetFilterChoice(item, preferences, extra, this, index)
                }
            }

            dialog = builder.create()
            dialog.show()
        } else if (item is CheckButton) {
            // Toggled before saving, so the stored boolean is the new state: a card at false
            // becomes true and true is written.
            item.value = !item.value

            val preferences = requireActivity().getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
            // VideoQuality.HD writes "extra_hd"; every other category writes "extra_sub".
            val extra =
                if (item.category == VideoQuality.HD) "extra_hd"
                else "extra_sub"

            preferences.edit()
                .putBoolean(extra, item.value)
                .apply()

            // apply() updates the in-memory SharedPreferences at once, so the new value is already
            // readable when loadMore runs.
            episodeAdapters[index].loadMore()
        } else if (item is SearchButton) {
            // Opens the series result grid with ADVANCED_SEARCH and the row header text as title;
            // the filters are whatever is stored in the "AdvancedSearch" preferences.
            startActivity(VerticalGridActivity.LAUNCHER.createIntent(requireContext(), ContentCategory.ADVANCED_SEARCH, rowTitle))
        } else if (item is CategoryMovieButton) {
            // Works like the CategoryButton dialog, but with two movie categories, its own
            // preference keys and no reset button, so a stored movie filter can be changed but not
            // cleared here.
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            val preferences = requireActivity().getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
            var extra = ""
            val items = when (item.category) {
                CategoryMovieType.GENRE -> {
                    extra = "extra_movie_genre"
                    AdvancedSearchFragment.movieGenres
                }
                CategoryMovieType.SORT -> {
                    extra = "extra_movie_sort"
                    AdvancedSearchFragment.movieSortOptions
                }
            }
            val dialog: AlertDialog

            builder
                .setTitle(item.name)
                .setItems(items) { dialogInterface: DialogInterface, which: Int ->
                    run {
                        // Stores the list position, not the label. Reordering movieGenres or
                        // movieSortOptions changes what saved values mean.
                        item.value = which
                        preferences.edit().putInt(extra, which)
                            .apply() //save click position
                        episodeAdapters[index].loadMore()
                    }
                }
                .setCancelable(false)

            dialog = builder.create()
            dialog.show()
        } else if (item is SearchMovieButton) {
            // The movie counterpart of the SearchButton branch, using ADVANCED_SEARCH_MOVIE.
            startActivity(VerticalGridActivity.LAUNCHER.createIntent(requireContext(), ContentCategory.ADVANCED_SEARCH_MOVIE, rowTitle))
        }
    }

    /**
     * Stores the dialog position as both the card's value and the preference, then asks the
     * adapter at index to loadMore. item must be a CategoryButton or the cast throws.
     */
    private fun saveFilterChoice(
        item: Any,
        preferences: SharedPreferences,
        extra: String,
        browser: MainBrowseFragment,
        index: Int,
        dialogInterface: DialogInterface,
        which: Int
    ) {
        (item as CategoryButton).value = which

        // Stored as an Int position, so picking the third entry of countries saves 2 under
        // "extra_country".
        preferences.edit().putInt(extra, which).apply() //save click position

        browser.episodeAdapters[index].loadMore()
    }

    /**
     * Resets a filter by storing -1 in both the card and the preference, the value written when
     * the negative button is chosen. Valid list positions start at 0, so -1 never matches a real
     * entry.
     */
    private fun resetFilterChoice(item: Any, preferences: SharedPreferences, extra: String, browser: MainBrowseFragment, index: Int) {
        (item as CategoryButton).value = -1

        preferences.edit().putInt(extra, -1).apply() //save click position

        browser.episodeAdapters[index].loadMore()
    }

    /**
     * Adds at most one row and its adapter for a tab setting. Cases 0, 1, 2, 3 and 7 build the
     * same adapter and header as the UPDATE, FAVORITE, HISTORY, SEE_LATER and WATCH_NOW sections.
     * Cases 5 and 6 match the movies and favorites rows of MOVIES but ignore kidsMode. Any other
     * value, such as 4, adds nothing. Two tabs with the same value give two separate rows, each
     * with its own adapter.
     */
    fun addMainRow(
        tab: Int,
        starPresenterSelector: ClassPresenterSelector,
        plainPresenterSelector: ClassPresenterSelector
    ) {
        when (tab) {
            0 -> {
                val listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MainEpisodeAdapter(requireActivity(), listRowAdapter, 0))

                val header = HeaderItem(getString(R.string.text_update))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
            1 -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 0))

                val header = HeaderItem(getString(R.string.text_favorite))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
            2 -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 1))

                val header = HeaderItem(getString(R.string.text_history))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
            3 -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 2))

                val header = HeaderItem(getString(R.string.see_later))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
            // Values 5 and 6 use the selector passed as plainPresenterSelector. The others use
            // starPresenterSelector.
            5 -> {
                var listRowAdapter = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(CdnMovieAdapter(requireActivity(), listRowAdapter))

                val header = HeaderItem(getString(R.string.text_movies))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
            6 -> {
                var listRowAdapterMovie = ArrayObjectAdapter(plainPresenterSelector)

                episodeAdapterList.add(FavoriteHistoryAdapter(requireActivity(), listRowAdapterMovie))

                var header = HeaderItem(getString(R.string.text_favorite))
                rowsAdapter.add(ListRow(header, listRowAdapterMovie))
            }
            7 -> {
                var listRowAdapter = ArrayObjectAdapter(starPresenterSelector)

                episodeAdapterList.add(MovieListAdapter(requireActivity(), listRowAdapter, 3))

                val header = HeaderItem(getString(R.string.text_watch_now))
                rowsAdapter.add(ListRow(header, listRowAdapter))
            }
        }
    }

    /**
     * Shows and hides the host's dialog around playback. Both calls go through progressDialog,
     * so they need the same host type.
     */
    override fun showProgress() {
        progressDialog.showDialog()
    }

    override fun hideProgress() {
        progressDialog.dismissDialog()
    }

    /**
     * Notifies only the adapters that implement FinishListener. The same loop runs in onResume.
     */
    override fun onRefresh() {
        for (adapter in episodeAdapterList) {
            if (adapter is FinishListener) {
                adapter.onFinished()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs the same FinishListener pass as onRefresh on every resume, including the first one
        // after setupRows.
        for (adapter in episodeAdapterList) {
            if (adapter is FinishListener) {
                adapter.onFinished()
            }
        }
    }

    /**
     * Passes the serial id and new favorite state to every adapter that implements
     * ItemCheckListener, in row order. An empty list does nothing.
     */
    override fun onFavoriteChanged(idSerial: String, isFavorite: Boolean) {
        with(episodeAdapterList) {
            if (isNotEmpty()) {
                var i = 0
                while (i < this.size) {
                    this.get(i).run {
                        if (this is ItemCheckListener) {
                            this.onItemChecked(idSerial, isFavorite)
                        }
                    }

                    i++
                }
            }
        }
    }

    companion object {
        private const val ARG_TYPE = "type_id"

        /**
         * The only setup path that fills the arguments setupRows needs. It stores the section's
         * ordinal, which setupRows turns back into a MainMenuSection through values().
         */
        fun create(type: MainMenuSection): MainBrowseFragment =
            MainBrowseFragment()
                .also {
                    it.arguments =
                        Bundle()
                            .apply {
                                // Because the ordinal is stored, reordering MainMenuSection
                                // changes which section a saved fragment restores to.
                                putInt(ARG_TYPE, type.ordinal)
                            }
                }
    }
}
