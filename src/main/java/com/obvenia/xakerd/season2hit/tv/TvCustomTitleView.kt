/*
 * Replaces the leanback title bar with a custom layout holding a title or badge image and three
 * orbs: quit, search and play, in that left-to-right focus order. The view acts as its own
 * TitleViewAdapter.Provider. The adapter it returns is also a HeaderActionHost, so callers attach
 * play and quit click listeners and show or hide the orbs through it. Key listeners on each orb
 * move D-pad focus to a neighbour by hand and skip the search orb when it is not visible.
 * AppSettings.kidsMode is read on every visibility change, which keeps the search orb gone in kids
 * mode.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleView
import androidx.leanback.widget.TitleViewAdapter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class TvCustomTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TitleView(context, attrs, defStyleAttr), TitleViewAdapter.Provider {
    private val titleText: TextView
    private val badgeImage: ImageView
    private val searchOrb: SearchOrbView
    private val playOrb: SearchOrbView
    private val quitOrb: SearchOrbView
    private val titleAdapter: TitleViewAdapter

    companion object {

        /**
         * Left from play goes to search, or to quit when search is not visible. DPAD_LEFT is
         * consumed without checking the event action, and other keys are left to default handling.
         */
        private fun TvCustomTitleView.onPlayOrbKey(
            view: View,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            return when (keyCode){
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (searchOrb.visibility == View.VISIBLE)
                    {
                        searchOrb.requestFocus()
                    }
                    else
                        quitOrb.requestFocus()
                    true
                }
                else -> {
                    false
                }
            }
        }

        /**
         * Acts only on key-down: right goes to play and left goes to quit. Everything else returns
         * false so the framework handles it.
         */
        private fun TvCustomTitleView.onSearchOrbKey(
            view: View,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        playOrb.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        quitOrb.requestFocus()
                        return true
                    }
                }
            }

            return false
        }

        /**
         * Mirror of onPlayOrbKey: right from quit goes to search, or straight to play when search
         * is not visible.
         */
        private fun TvCustomTitleView.onQuitOrbKey(
            view: View,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            return when (keyCode){
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (searchOrb.visibility == View.VISIBLE)
                    {
                        searchOrb.requestFocus()
                    }
                    else
                        playOrb.requestFocus()
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    init {

        // Inflates with this view as parent, so the orbs looked up below are children of this
        // TitleView.
        val rootView = LayoutInflater.from(context).inflate(R.layout.tv_custom_title, this)

        titleText = rootView.findViewById(R.id.title_tv)
        badgeImage = rootView.findViewById(R.id.iamge_tv)
        searchOrb = rootView.findViewById(R.id.search_button)
        playOrb = rootView.findViewById(R.id.play_orb)
        quitOrb = rootView.findViewById(R.id.quit_orb)
        // Each listener forwards to a companion extension function, which reads the private orb
        // fields through its receiver.
        playOrb.setOnKeyListener { view, keyCode, event ->
            onPlayOrbKey(
                view, keyCode, event
            )
        }
        searchOrb.setOnKeyListener { view, keyCode, event ->
            onSearchOrbKey(
                view, keyCode, event
            )
        }
        quitOrb.setOnKeyListener { view, keyCode, event ->
            onQuitOrbKey(
                view, keyCode, event
            )
        }

        playOrb.setOrbIcon(ContextCompat.getDrawable(context, R.drawable.ic_action_play))
        quitOrb.setOrbIcon(ContextCompat.getDrawable(context, R.drawable.ic_action_exit))

        // HeaderActionHost routes play clicks (reopen the last episode) to the play orb and quit
        // clicks (leave) to the quit orb. searchOrb gets a listener only from setOnSearchClickedListener.
        titleAdapter = object : TitleViewAdapter(), HeaderActionHost {
            override fun setOnPlayClickListener(listener: OnClickListener) {
                playOrb.setOnOrbClickedListener(listener)
            }

            override fun setOnQuitClickListener(listener: OnClickListener) {
                quitOrb.setOnOrbClickedListener(listener)
            }

            // Hidden orbs use GONE here and free their space. In kids mode the search orb stays
            // gone even when visible is true.
            override fun setOrbsVisible(visible: Boolean) {
                if (visible) {
                    playOrb.visibility = VISIBLE
                    quitOrb.visibility = VISIBLE
                    if (AppSettings.kidsMode)
                        searchOrb.visibility = GONE
                    else
                        searchOrb.visibility = VISIBLE
                }
                else
                {
                    playOrb.visibility = GONE
                    quitOrb.visibility = GONE
                    searchOrb.visibility = GONE
                }
            }

            override fun getSearchAffordanceView(): View {
                return searchOrb
            }

            override fun setBadgeDrawable(drawable: Drawable?) {
                this@TvCustomTitleView.setBadgeDrawable(drawable)
            }

            // Uses a plain View click listener, while play and quit use setOnOrbClickedListener.
            override fun setOnSearchClickedListener(listener: OnClickListener) {
                searchOrb.setOnClickListener(listener)
            }

            override fun setSearchAffordanceColors(colors: SearchOrbView.Colors?) {
                super.setSearchAffordanceColors(colors)
                playOrb.setOrbColors(colors)
                quitOrb.setOrbColors(colors)
                searchOrb.setOrbColors(colors)
            }

            override fun setTitle(title: CharSequence?) {
                this@TvCustomTitleView.setTitle(title)
            }

            // Example: flags that include SEARCH_VIEW_VISIBLE show all the orbs. Flags without it
            // make them INVISIBLE, which keeps their layout space, unlike setOrbsVisible(false).
            override fun updateComponentsVisibility(flags: Int) {
                val visibility = if ((flags and TitleViewAdapter.SEARCH_VIEW_VISIBLE) != TitleViewAdapter.SEARCH_VIEW_VISIBLE){
                    INVISIBLE
                }
                else
                    VISIBLE

                playOrb.visibility = visibility
                quitOrb.visibility = visibility

                if (AppSettings.kidsMode)
                    searchOrb.visibility = GONE
                else
                    searchOrb.visibility = visibility
            }
        }
    }

    /**
     * Leanback fragments fetch the adapter through this Provider method to drive the title, badge,
     * search and visibility.
     */
    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleAdapter
    }

    /**
     * A non-null badge hides the title text and shows the image. A null badge is ignored, so
     * nothing is cleared.
     */
    override fun setBadgeDrawable(drawable: Drawable?) {
        if (drawable != null) {
            titleText.visibility = GONE
            badgeImage.background = drawable
            badgeImage.visibility = VISIBLE
        }
    }

    /**
     * A null title keeps the previous text. A new title shows the text again but does not hide the
     * badge image.
     */
    override fun setTitle(title: CharSequence?) {
        if (title != null) {
            titleText.text = title
            titleText.visibility = VISIBLE
        }
    }
}
