/*
 * Runs the TV browse screen: a header list of app sections on the left, where each section opens a
 * MainBrowseFragment in the main area. onActivityCreated calls setupUi, which styles the title,
 * installs the icon header presenter and wires the search, play, quit and header-selection
 * handlers. populateRows is called from outside; it builds the section list and registers
 * FragmentRowFactory. Because browseAdapter is lateinit, populateRows must run before any header
 * is selected. Header selection sets the movies flag that search reads, and in kids mode it puts
 * the settings row behind a password.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.SearchOrbView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.presenter.CustomRowPresenter
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

/**
 * Each header row's content fragment is built by rowFactory, registered in setupRows.
 * moviesSelected is overwritten on every row selection.
 */
class TvBrowseFragment : BrowseSupportFragment(), TvBrowseCallbacks {
    /**
     * One factory instance, registered for TypedIconHeaderItem in setupRows. It is how a selected
     * section row becomes its content fragment.
     */
    private val rowFactory = FragmentRowFactory()
    private var moviesSelected = false
    /**
     * Assigned only in setupRows. onItemSelected and checkPasswordAndOpen find rows through its
     * indexOf, which returns -1 for a row that is not in it.
     */
    private lateinit var browseAdapter: ArrayObjectAdapter

    /**
     * Public view of moviesSelected. A value set from outside lasts only until the next header
     * selection overwrites it.
     */
    var isMoviesSelected: Boolean
        get() = moviesSelected
        set(value) {
            moviesSelected = value
        }

    /**
     * Runs once from onActivityCreated. It sets only styling, presenters and listeners and adds no
     * rows, so the screen stays empty until populateRows runs.
     */
    private fun setupUi() {
        // Headers start visible. Pressing back from the rows area returns to the header list
        // instead of leaving at once.
        setHeadersState(HEADERS_ENABLED)
        setHeadersTransitionOnBackEnabled(true)
        setTitle("SeasonHit")
        setBadgeDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.header_old))
        // Rows whose header is a NavHeaderItem get the icon presenter. Any other data, including
        // data that is not a Row, goes to the default selector, which is captured once when this
        // object is built.
        setHeaderPresenterSelector(object : PresenterSelector() {
            private val iconHeaderPresenter = IconHeaderPresenter()
            // This is read before the setHeaderPresenterSelector call below runs. It therefore
            // holds the previous selector, and delegating to it cannot loop back into this one.
            private val defaultPresenterSelector = headersSupportFragment.presenterSelector
            override fun getPresenter(data: Any): Presenter {
                // Data that is not a Row makes row null. The is-check is then false, so the
                // default selector handles it.
                val row = (data as? Row)
                return if (row?.headerItem is NavHeaderItem) {
                    iconHeaderPresenter
                } else {
                    defaultPresenterSelector.getPresenter(data)
                }
            }
        })
        // In kids mode no search listener is installed here, so openSearch cannot be reached from
        // the title view.
        if (!AppSettings.kidsMode) {
            setOnSearchClickedListener { view -> openSearch(view) }
        }
        // A null adapter also fails the is-check below, so no play or quit handlers are set.
        val titleAdapter = titleViewAdapter
        // Play and quit listeners are hooked up only if the title view adapter implements
        // HeaderActionHost. The quit action leads to onBackClick, not to openSearch.
        if (titleAdapter is HeaderActionHost) {
            titleAdapter.setOnPlayClickListener { view -> resumeLastEpisode(view) }
            titleAdapter.setOnQuitClickListener { view -> onBackClick(view) }
        }
        // onItemSelected sets the selected position itself. A header selection therefore changes
        // the content only when that method calls setSelectedPosition.
        headersSupportFragment.setOnHeaderViewSelectedListener { itemViewHolder: RowHeaderPresenter.ViewHolder, row: Row -> onItemSelected(itemViewHolder, row) }
        val color = ContextCompat.getColor(requireActivity(), R.color.colorOrangePrimary)
        val brightColor = ContextCompat.getColor(requireActivity(), R.color.colorOrangePrimary)
        val iconColor = ContextCompat.getColor(requireActivity(), R.color.colorWhite)
        setSearchAffordanceColors(SearchOrbView.Colors(color, brightColor, iconColor))
    }

    /**
     * Search gets the current movies flag. It is true only when the movies header (id 5) was the
     * last one selected.
     */
    private fun openSearch(view: View) {
        startActivity(SearchTvActivity.LAUNCHER.createIntent(requireActivity(), isMoviesSelected))
    }

    /**
     * Casts the host activity to PagedContentHost, and the cast throws if the activity is not one.
     * When canLoadMore is false nothing happens. Otherwise the shared progress dialog is shown
     * first, and that same dialog is passed to restorePlayerSession.
     */
    private fun resumeLastEpisode(view: View) {
        if ((requireActivity() as PagedContentHost).canLoadMore()) {
            getProgressDialog().showDialog()
            AppHelper.restorePlayerSession(requireActivity(), getProgressDialog())
        }
    }

    /**
     * If the rows area is in front, the header list is brought back before leaving. If headers are
     * already shown, back is pressed at once.
     */
    private fun onBackClick(view: View) {
        if (!headersShown) {
            startHeadersTransition(true)
            // go back after a one-second delay
            doAsync {
                // The sleep runs inside doAsync, so the UI thread stays free to animate the header
                // transition. The back press itself is posted back to the UI thread.
                Thread.sleep(1000)
                supportFragmentUiThread {
                    activity!!.onBackPressed()
                }
            }
        } else activity!!.onBackPressed()
    }

    /**
     * Example: choosing movies (id 5) sets moviesSelected to true and moves to its row. Choosing
     * settings (id 13) from another row, in kids mode with a non-empty password, opens the
     * password dialog instead of moving. Every other case moves straight to the selected row's
     * index.
     */
    private fun onItemSelected(
        itemViewHolder: RowHeaderPresenter.ViewHolder,
        row: Row
    ) {
        // 5L matches the movies entry id in setupRows, so any other row turns moviesSelected off
        // before search reads it.
        moviesSelected = row.headerItem.id == 5L
        // in kids mode the settings row is guarded by a password
        if (row.headerItem.id == 13L
            && selectedPosition != browseAdapter.indexOf(row)
            && AppSettings.kidsMode
            && AppSettings.passKidsMode.isNotEmpty()
        ) {
            // Reached only when settings is not already the current row and a kids-mode password
            // is set. An empty password, or reselecting settings, skips the prompt. The selected
            // position stays where it is until checkPasswordAndOpen accepts the password.
            val alertBuilder = AlertDialog.Builder(requireActivity())
            alertBuilder.setTitle(R.string.text_kids_mode)
            val inflater =
                requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The root layout, if found, only supplies layout parameters. attachToRoot is false,
            // so the view is attached to the dialog through setView.
            val view = inflater.inflate(R.layout.alert_edit_pass, this.view?.findViewById(ViewIds.rootLayout), false)
            alertBuilder.setView(view)
            val alert = alertBuilder.create()
            alert.show()
            val passwordText = view.findViewById<EditText>(R.id.edit_alert)
            // Only theme index 0 forces black password text. Other themes keep the layout's text
            // color.
            if (AppSettings.themeIndex == 0) {
                passwordText.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorBlack))
            }
            // The password is checked only when this button is pressed.
            view.findViewById<Button>(R.id.button_alert).setOnClickListener {
                checkPasswordAndOpen(passwordText, row, alert, it)
            }
        } else setSelectedPosition(browseAdapter.indexOf(row))
    }

    /**
     * Compares the typed text with the stored password exactly, with no trimming. Example: with
     * 1234 stored, typing 1234 moves to the settings row's index, and typing 1235 shows the
     * wrong-password toast. The dialog is cancelled in both cases, so another attempt needs the
     * settings header selected again.
     */
    private fun checkPasswordAndOpen(
        passwordText: EditText,
        row: Row,
        alert: AlertDialog,
        view: View
    ) {
        if (AppSettings.passKidsMode == passwordText.text.toString()) {
            setSelectedPosition(browseAdapter.indexOf(row))
        } else Toast.makeText(
            requireActivity(),
            getString(R.string.pass_wrong),
            Toast.LENGTH_SHORT
        ).show()

        alert.cancel()
    }

    /**
     * Builds a fresh adapter on each call. Kids mode gives main (id 1), movies (5), history (9),
     * offline (11), a divider and settings (13), which puts settings at index 5. Normal mode lists
     * main, then ids 14 and 2 through 12, the divider, and settings at index 14. Movies keeps id 5
     * in both modes, which onItemSelected relies on.
     */
    private fun setupRows() {
        // The factory must be registered before the adapter is handed over in setAdapter.
        mainFragmentRegistry.registerFragment(TypedIconHeaderItem::class.java, rowFactory)
        // Every row in the list, the divider included, is handed to CustomRowPresenter.
        browseAdapter = ArrayObjectAdapter(CustomRowPresenter()).apply {
            add(
                TypedIconHeaderItem(
                    NavHeaderItem(
                        getString(R.string.text_main_page),
                        1L,
                        R.drawable.ic_action_home
                    ), MainMenuSection.MAIN
                )
            )
            if (AppSettings.kidsMode) {
                // Kids mode overwrites the three tab settings in AppSettings each time rows are
                // built, before any row other than main is added.
                AppSettings.tabOne = 1
                AppSettings.tabTwo = -1
                AppSettings.tabThree = -1
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_movies),
                            5L,
                            R.drawable.ic_action_movies
                        ), MainMenuSection.MOVIES
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_history),
                            9L,
                            R.drawable.ic_action_book
                        ), MainMenuSection.HISTORY
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_offline),
                            11L,
                            R.drawable.ic_action_offline
                        ), MainMenuSection.OFFLINE
                    )
                )
            } else {
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_watch_now),
                            14L,
                            R.drawable.ic_action_watch_now
                        ), MainMenuSection.WATCH_NOW
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_newest),
                            2L,
                            R.drawable.ic_action_new_white
                        ), MainMenuSection.NEWEST
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_popular),
                            3L,
                            R.drawable.ic_action_like
                        ), MainMenuSection.POPULAR
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_hd),
                            4L,
                            R.drawable.ic_action_hd
                        ), MainMenuSection.HD
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_movies),
                            5L,
                            R.drawable.ic_action_movies
                        ), MainMenuSection.MOVIES
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_soon),
                            6L,
                            R.drawable.ic_action_soon
                        ), MainMenuSection.SOON
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_favorite),
                            7L,
                            R.drawable.ic_action_heart_white
                        ), MainMenuSection.FAVORITE
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_update),
                            8L,
                            R.drawable.ic_action_refresh
                        ), MainMenuSection.UPDATE
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_history),
                            9L,
                            R.drawable.ic_action_book
                        ), MainMenuSection.HISTORY
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.see_later),
                            10L,
                            R.drawable.ic_action_see_later_white
                        ), MainMenuSection.SEE_LATER
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_offline),
                            11L,
                            R.drawable.ic_action_offline
                        ), MainMenuSection.OFFLINE
                    )
                )
                add(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_extended_search),
                            12L,
                            R.drawable.ic_action_search
                        ), MainMenuSection.ADVANCED_SEARCH
                    )
                )
            }
            // The main entry always comes first. The divider and settings always come last, in
            // both modes.
            add(DividerRow())
            add(
                TypedIconHeaderItem(
                    NavHeaderItem(
                        getString(R.string.text_setting),
                        13L,
                        R.drawable.ic_action_gear
                    ), MainMenuSection.SETTING
                )
            )
        }
        // Handing over the adapter is what makes the headers appear. The factory registered above
        // serves section rows from here on.
        setAdapter(browseAdapter)
    }

    /**
     * The only route into setupRows. Callers must invoke it before the user can select a header,
     * because onItemSelected reads browseAdapter.
     */
    override fun populateRows() {
        setupRows()
    }

    /**
     * setupUi runs after super because it uses headersSupportFragment and the title view adapter,
     * which exist once the fragment's view has been created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupUi()
    }

    /**
     * Looked up from the host activity on every call. The activity must be a PagedContentHost, or
     * the cast throws.
     */
    override fun getProgressDialog(): LoadingDialog = (requireActivity() as PagedContentHost).getProgressDialog()

    /**
     * Does nothing if there is no current content fragment or it is not a CardListHost.
     */
    override fun refresh() {
        (mainFragment as? CardListHost)?.onRefresh()
    }

    /**
     * False while the rows area is in front. onBackClick uses it to decide whether to bring the
     * headers back first.
     */
    override val headersShown: Boolean
        get() = isShowingHeaders

    /**
     * Registered in setupRows for the TypedIconHeaderItem class, so the browse fragment asks it
     * for the content of each section row.
     */
    class FragmentRowFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        // Returns null for data that is not a TypedIconHeaderItem, or has a null type. Otherwise
        // it creates a new MainBrowseFragment on every call.
        override fun createFragment(row: Any): Fragment? {
            val item = row as? TypedIconHeaderItem
            // Whatever type the row carries is passed unchanged to MainBrowseFragment.create.
            return item?.type?.let { MainBrowseFragment.create(it) }
        }
    }
}
