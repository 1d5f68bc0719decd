/*
 * Shows an About screen whose list entries either swap the list for a page (about text, help text
 * or a web page in a WebView) or open a dialog (update check, change history). onViewCreated fills
 * the list, loads the help text from assets, applies the theme and may open a page at once from an
 * "item" argument. onItemClick and handleBackPressed share the subPageShown and openedFromArgs
 * flags: the first hides the list and sets subPageShown, and the second undoes that swap unless
 * the page came from arguments.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.SettingAdapter
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog

class AboutFragment : Fragment(), SettingAdapter.OnItemClickListener {

    /**
     * Item labels from R.array.about_item; an index into this array is the position passed to
     * onItemClick.
     */
    private lateinit var data: Array<String>
    private lateinit var adapter: SettingAdapter
    private lateinit var progressDialog: LoadingDialog
    /**
     * Captured in onCreateView so that onViewCreated and the click handlers can use it without
     * calling requireContext again.
     */
    private lateinit var ctx: Context
    /**
     * True while a page has replaced the list; handleBackPressed reads it to decide whether to
     * restore the list.
     */
    private var subPageShown = false
    /**
     * Set when the page was chosen through arguments; handleBackPressed then never restores the
     * list.
     */
    private var openedFromArgs = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        ctx = requireContext()

        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    /**
     * Positions 0, 1, 4 and 5 hide the list and show a page, and 2 and 3 leave the list visible.
     */
    override fun onItemClick(position: Int) {
        // positions 2 and 3 only open dialogs, so the list stays visible
        if (position > 1 && position < 4) {

        } else {
            requireView().findViewById<RecyclerView>(ViewIds.aboutList).visibility = View.GONE
            subPageShown = true
        }

        when (position) {
            0 -> requireView().findViewById<ScrollView>(ViewIds.aboutScroll).visibility = View.VISIBLE
            1 -> requireView().findViewById<ScrollView>(ViewIds.helpScroll).visibility = View.VISIBLE
            2 -> {
                // The dialog is shown before the check starts and is passed to checkForUpdate, so
                // the list stays covered while the check runs.
                progressDialog.showDialog()
                AppHelper.checkForUpdate(ctx, progressDialog)
            }
            3 -> AppHelper.showConfirmDialog(
                    ctx,
                    R.string.history_change_text,
                    AppHelper.fromHtmlText(AppHelper.readAssetText(ctx, "history_changes"))
            )
            4 -> {
                // Positions 4 and 5 share one WebView page and differ only in the address loaded.
                requireView().findViewById<ScrollView>(ViewIds.webScroll).visibility = View.VISIBLE
                requireView().findViewById<WebView>(ViewIds.webView).loadUrl(
                        "https://videoapp.example/feauters"
                )
            }
            5 -> {
                requireView().findViewById<ScrollView>(ViewIds.webScroll).visibility = View.VISIBLE
                requireView().findViewById<WebView>(ViewIds.webView).loadUrl(
                        "https://t.me/example_channel"
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        data = resources.getStringArray(R.array.about_item)

        adapter = SettingAdapter()
        adapter.setItems(data, this)

        val helpText = requireView().findViewById<TextView>(ViewIds.helpText)
        helpText.text = AppHelper.fromHtmlText(AppHelper.readAssetText(ctx, "help"))

        // Scripts are on for the pages loaded at positions 4 and 5.
        requireView().findViewById<WebView>(ViewIds.webView).settings.javaScriptEnabled = true

        requireView().findViewById<RecyclerView>(ViewIds.aboutList).layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.aboutList).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.aboutList).addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )

        requireView().findViewById<Button>(ViewIds.vkGroupButton).setOnClickListener { openVkGroup(it) }


        // Theme 0 gets a white background with light rounded text backgrounds, and any other value
        // gets black with the dark variant.
        if (AppSettings.themeIndex == 0) {
            requireView().findViewById<ScrollView>(ViewIds.aboutScroll).setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.colorWhite)
            )
            requireView().findViewById<TextView>(ViewIds.aboutText1).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(ViewIds.aboutText2).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(ViewIds.aboutText3).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(ViewIds.aboutText4).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(ViewIds.aboutText5).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
            requireView().findViewById<TextView>(ViewIds.aboutText6).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background_light)
        } else {
            requireView().findViewById<ScrollView>(ViewIds.aboutScroll).setBackgroundColor(
                    ContextCompat.getColor(ctx, R.color.colorBlack)
            )
            requireView().findViewById<TextView>(ViewIds.aboutText1).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(ViewIds.aboutText2).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(ViewIds.aboutText3).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(ViewIds.aboutText4).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(ViewIds.aboutText5).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
            requireView().findViewById<TextView>(ViewIds.aboutText6).background =
                    ContextCompat.getDrawable(ctx, R.drawable.rounded_background)
        }

        arguments?.let {
            // Opening with arguments skips the list: for example, a MenuAction.HELP ordinal calls
            // onItemClick(1), which hides the list and shows the help page. Other MenuAction
            // values leave the list in place.
            if (it.containsKey("item")) {
                val item = it.getInt("item")
                // The stored int is used as an index into MenuAction.values(), so an int outside
                // that range throws ArrayIndexOutOfBoundsException.
                val menuItem = MenuAction.values()[item]
                openedFromArgs = true
                when (menuItem) {
                    MenuAction.ABOUT_PROGRAM -> onItemClick(0)
                    MenuAction.HELP -> onItemClick(1)
                    MenuAction.TELEGRAM -> onItemClick(5)
                    MenuAction.FEATURES -> onItemClick(4)
                    else -> {}
                }
            }
        }

        // Created after the argument handling above, which only calls positions that never touch
        // progressDialog. Only position 2 needs the dialog to exist first.
        progressDialog = LoadingDialog(ctx)
        progressDialog.setDialogCancelable(false)
        progressDialog.setDialogCanceledOnTouchOutside(false)
    }

    /**
     * Trace: after a list tap on position 0, the first call hides every page, shows the list and
     * returns false. With the list showing, or with openedFromArgs set, the call sets subPageShown
     * and returns true, so a second call from the list takes the restore branch.
     */
    fun handleBackPressed(): Boolean {
        return if (subPageShown && !openedFromArgs) {
            subPageShown = false

            requireView().findViewById<RecyclerView>(ViewIds.aboutList).visibility = View.VISIBLE
            requireView().findViewById<ScrollView>(ViewIds.aboutScroll).visibility = View.GONE
            requireView().findViewById<ScrollView>(ViewIds.webScroll).visibility = View.GONE
            requireView().findViewById<ScrollView>(ViewIds.helpScroll).visibility = View.GONE

            // subPageShown was just cleared, so this branch always returns false.
            subPageShown
        } else {
            subPageShown = true
            true
        }
    }

    /**
     * Opens the address from R.string.url_vk_group in whatever app handles ACTION_VIEW;
     * startActivity throws ActivityNotFoundException if none does.
     */
    private fun openVkGroup(v: View) {
        val url = getString(R.string.url_vk_group)
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }
}
