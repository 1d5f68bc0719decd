package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.leanback.app.d_2
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.a
import androidx.leanback.widget.g_2
import androidx.leanback.widget.m0
import androidx.leanback.widget.n0
import androidx.leanback.widget.r0
import androidx.leanback.widget.t0
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.presenter.CustomRowPresenter
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.ProgressDialog2
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

/**
 * Each header row's content fragment is built by rowFactory, registered in setupRows. kidsMode is
 * overwritten on every row selection.
 */
class TvBrowseFragment : d_2(), TvBrowseCallbacks {
    private val rowFactory = FragmentRowFactory()
    private var kidsMode = false
    private lateinit var browseAdapter: a

    var isKidsMode: Boolean
        get() = kidsMode
        set(value) {
            kidsMode = value
        }

    private fun setupUi() {
        u3(1)
        v3(true)
        G2("SeasonHit")
        D2(androidx.core.content.a.e(requireActivity(), R.drawable.header_old))
        // Rows whose header is a NavHeaderItem get the icon presenter. Any other data, including
        // data that is not an r0, goes to the default selector, which is captured once when this
        // object is built.
        s3(object : n0() {
            private val iconHeaderPresenter = IconHeaderPresenter()
            private val defaultPresenterSelector = a3().C2()
            override fun a(data: Any): m0 {
                val row = (data as? r0)
                return if (row?.a() is NavHeaderItem) {
                    iconHeaderPresenter
                } else {
                    defaultPresenterSelector.a(data)
                }
            }
        })
        // In kids mode no search listener is set here.
        if (!AppSettings.instance.isKidsMode) {
            E2 { view -> openSearch(view) }
        }
        val headers = A2()
        // Menu and search listeners are hooked up only if the header fragment implements
        // HeaderActionHost. The header's search action leads to onBackClick, not to openSearch.
        if (headers is HeaderActionHost) {
            headers.setOnMenuClickListener { view -> openMenu(view) }
            headers.setOnSearchClickListener { view -> onBackClick(view) }
        }
        a3().U2 { itemViewHolder: t0.a, row: r0 -> onItemSelected(itemViewHolder, row) }
        val color0 = androidx.core.content.a.c(requireActivity(), R.color.colorOrangePrimary)
        val color1 = androidx.core.content.a.c(requireActivity(), R.color.colorOrangePrimary)
        val color3 = androidx.core.content.a.c(requireActivity(), R.color.colorWhite)
        F2(SearchOrbView.c_2(color0, color1, color3))
    }

    private fun openSearch(view: View) {
        startActivity(SearchTvActivity.createIntent(requireActivity(), isKidsMode))
    }

    private fun openMenu(view: View) {
        // Throws ClassCastException if the activity is not a PagedContentHost. Nothing happens
        // while canLoadMore() is false. The backup runs right after the dialog is shown, not after
        // it closes.
        if ((requireActivity() as PagedContentHost).canLoadMore()) {
            getSettings().showDialog()
            AppHelper.backupData(requireActivity(), getSettings())
        }
    }

    private fun onBackClick(view: View) {
        if (!isLoading) {
            E3(true)
            // go back after a one-second delay
            doAsync {
                Thread.sleep(1000)
                supportFragmentUiThread {
                    // activity!! throws if the fragment is detached during the one-second wait.
                    activity!!.onBackPressed()
                }
            }
        } else activity!!.onBackPressed()
    }

    private fun onItemSelected(
        itemViewHolder: t0.a,
        row: r0
    ) {
        // 5L matches the movies entry id in setupRows, so any other row turns kidsMode off before
        // search reads it.
        kidsMode = row.a().c() == 5L
        // in kids mode the settings row is guarded by a password
        if (row.a().c() == 13L
            && d3() != browseAdapter.r(row)
            && AppSettings.instance.isKidsMode
            && AppSettings.instance.passKidsMode.isNotEmpty()
        ) {
            val mAlert = androidx.appcompat.app.d_2.a(requireActivity())
            mAlert.p(R.string.text_kids_mode)
            val inflater =
                requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.alert_edit_pass, this.view?.findViewById(ViewIds.rootLayout), false)
            mAlert.setView(view)
            val alert = mAlert.create()
            alert.show()
            val text = view.findViewById<EditText>(R.id.edit_alert)
            // With theme index 0, the input text is forced to black.
            if (AppSettings.themeIndex == 0) {
                text.setTextColor(androidx.core.content.a.c(requireActivity(), R.color.colorBlack))
            }
            view.findViewById<Button>(R.id.button_alert).setOnClickListener {
                checkPasswordAndOpen(text, row, alert, it)
            }
        } else A3(browseAdapter.r(row))
    }

    private fun checkPasswordAndOpen(
        text: EditText,
        row: r0,
        alert: androidx.appcompat.app.d_2,
        view: View
    ) {
        // Exact string match with no trimming. The dialog closes either way, so after a wrong
        // password the row must be selected again.
        if (AppSettings.instance.passKidsMode == text.text.toString()) {
            A3(browseAdapter.r(row))
        } else Toast.makeText(
            requireActivity(),
            getString(R.string.pass_wrong),
            Toast.LENGTH_SHORT
        ).show()

        alert.cancel()
    }

    private fun setupRows() {
        // The factory must be registered before the adapter is handed over in p3.
        b3().b(TypedIconHeaderItem::class.java, rowFactory)
        browseAdapter = a(CustomRowPresenter()).apply {
            p(
                TypedIconHeaderItem(
                    NavHeaderItem(
                        getString(R.string.text_main_page),
                        1L,
                        R.drawable.ic_action_home
                    ), MainMenuSection.MAIN
                )
            )
            // Building rows in kids mode also rewrites the stored tab settings: tabOne becomes 1,
            // tabTwo and tabThree become -1. Kids mode shows only main, movies, history and
            // offline.
            if (AppSettings.instance.isKidsMode) {
                AppSettings.instance.tabOne = 1
                AppSettings.instance.tabTwo = -1
                AppSettings.instance.tabThree = -1
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_movies),
                            5L,
                            R.drawable.ic_action_movies
                        ), MainMenuSection.MOVIES
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_history),
                            9L,
                            R.drawable.ic_action_book
                        ), MainMenuSection.HISTORY
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_offline),
                            11L,
                            R.drawable.ic_action_offline
                        ), MainMenuSection.OFFLINE
                    )
                )
            } else {
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_watch_now),
                            2L,
                            R.drawable.ic_action_watch_now
                        ), MainMenuSection.WATCH_NOW
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_newest),
                            2L,
                            R.drawable.ic_action_new_white
                        ), MainMenuSection.NEWEST
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_popular),
                            3L,
                            R.drawable.ic_action_like
                        ), MainMenuSection.POPULAR
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_hd),
                            4L,
                            R.drawable.ic_action_hd
                        ), MainMenuSection.HD
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_movies),
                            5L,
                            R.drawable.ic_action_movies
                        ), MainMenuSection.MOVIES
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_soon),
                            6L,
                            R.drawable.ic_action_soon
                        ), MainMenuSection.SOON
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_favorite),
                            7L,
                            R.drawable.ic_action_heart_white
                        ), MainMenuSection.FAVORITE
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_update),
                            8L,
                            R.drawable.ic_action_refresh
                        ), MainMenuSection.UPDATE
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_history),
                            9L,
                            R.drawable.ic_action_book
                        ), MainMenuSection.HISTORY
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.see_later),
                            10L,
                            R.drawable.ic_action_see_later_white
                        ), MainMenuSection.SEE_LATER
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_offline),
                            11L,
                            R.drawable.ic_action_offline
                        ), MainMenuSection.OFFLINE
                    )
                )
                p(
                    TypedIconHeaderItem(
                        NavHeaderItem(
                            getString(R.string.text_extended_search),
                            12L,
                            R.drawable.ic_action_search
                        ), MainMenuSection.ADVANCED_SEARCH
                    )
                )
            }
            // The main entry always comes first. The g_2 entry and settings always come last, in
            // both modes.
            p(g_2())
            p(
                TypedIconHeaderItem(
                    NavHeaderItem(
                        getString(R.string.text_setting),
                        13L,
                        R.drawable.ic_action_gear
                    ), MainMenuSection.SETTING
                )
            )
        }
        p3(browseAdapter)
    }

    override fun populateRows() {
        setupRows()
    }

    override fun R0(savedInstanceState: Bundle?) {
        super.R0(savedInstanceState)
        // UI setup runs after the superclass call returns.
        setupUi()
    }

    /**
     * Requires the activity to implement PagedContentHost, or a ClassCastException is thrown.
     */
    override fun getSettings(): ProgressDialog2 = (requireActivity() as PagedContentHost).getSettingsStore()

    override fun refresh() {
        (c3() as? PlaybackListener)?.onStop()
    }

    override val isLoading: Boolean
        get() = i3()

    class FragmentRowFactory : d_2.p<Fragment>() {
        // Returns null for data that is not a TypedIconHeaderItem, or has a null type. Otherwise
        // it creates a new SectionFragment on every call.
        override fun a(row: Any): Fragment? {
            val item = row as? TypedIconHeaderItem
            return item?.type?.let { SectionFragment.newInstance(it) }
        }
    }
}
