/*
 * Shows a season's episodes in a grid, lets the user pick a translation from a spinner, and plays,
 * marks, downloads or copies an episode's URL, either from a tap or from a per-episode action
 * dialog. Episode data comes from SeasonState. reloadEpisodes rebuilds videoItems from its URL and
 * label lists, and watched marks are read from and written to the Mark table through
 * MarkController. onViewCreated must build the dialog and both adapters before any click or
 * spinner event, because those paths use them with !!. Picking a translation asks the host to
 * reload it on a background thread, then refills the list on the UI thread. Playback goes to
 * PlayerActivity or to an external app chosen by AppSettings.playerType. For apps started for a
 * result, onActivityResult matches the returned URL against playedUrls to mark the episodes played
 * in between.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.PlayerCallbacks
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.adapter.VideoListAdapter
import com.obvenia.xakerd.season2hit.controller.MarkController
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.VideoInfo
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.update
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import java.util.ArrayList

/**
 * Also serves as a PlaylistProvider: getPlaylist turns the current episode list into M3U text.
 */
class UrlListFragment : Fragment(), PlaylistProvider {


    /**
     * Index of the episode last opened in the dialog or played. Dialog actions and
     * onActivityResult treat it as the starting episode.
     */
    private var position = 0
    /**
     * URLs handed to the last external player, in the order sent. launchMxPlayer fills it from
     * episode 0, but launchVimuPlayer fills it from position on, so onActivityResult reads its
     * indices differently per request code.
     */
    private var playedUrls = ArrayList<String>()
    private lateinit var preferences: SharedPreferences
    /**
     * One VideoInfo per episode, at the same index as SeasonState's lists. It is shared with
     * VideoListAdapter, so each change needs notifyDataSetChanged.
     */
    private val videoItems = ArrayList<VideoInfo>()
    private lateinit var listAdapter: VideoListAdapter

    /**
     * Assigned in onCreateView. Any use before then throws.
     */
    private lateinit var ctx : Context

    /**
     * Backing list of spinnerAdapter. refreshTranslates refills it in place so the adapter keeps
     * the same list object.
     */
    private val translateNames = ArrayList<String>()
    private var spinnerAdapter: ArrayAdapter<*>? = null
    /**
     * Built once by buildActionDialog and reused for every episode.
     */
    private var dialogBuilder: AlertDialog.Builder? = null

    /**
     * Example: preferTranslate 2 gives startIndex 1, so the label is translations[1]. If that
     * label sits at index 3 of translateNames, the spinner is set to 3 and its listener does the
     * loading. If no preference is set or the label is absent, the current translation is loaded
     * directly.
     */
    private fun selectTranslateSpinner() {
        // preferTranslate is 1-based; 0 means no preferred translation
        val startIndex = AppSettings.preferTranslate - 1
        val preferIndex = if (startIndex >= 0) {
            val targetLabel = AdvancedSearchFragment.translations[startIndex]
            translateNames.indexOf(targetLabel)
        } else {
            -1
        }
        if (preferIndex != -1) {
            translateSpinner!!.setSelection(preferIndex)
        } else {
            reloadEpisodes()
        }
    }

    /**
     * Looked up on each access. It is null when the fragment has no view, so the !! uses need a
     * live view.
     */
    private val translateSpinner: Spinner?
        get() = view?.findViewById(R.id.translateSpinner)

    private val hdCheckBox: CheckBox?
        get() = view?.findViewById(R.id.check_hd)

    /**
     * The list of actions is picked from remoteControl once, when the builder is made. The click
     * handler maps the tapped row to an action number.
     */
    private fun buildActionDialog() {
        val actions = resources.getStringArray(
            if (AppSettings.remoteControl) R.array.episode_url_action_adv else R.array.episode_url_action
        )
        dialogBuilder = AlertDialog.Builder(ctx).apply {
            setTitle("Выберите действие")
            setItems(actions) { dialog, which ->
                // without remote control the first action (play) is not listed, so shift by one
                val action = if (AppSettings.remoteControl) which else which + 1
                // Action numbers: 0 play, 1 toggle the watched mark, 2 open the URL in another
                // app, 3 open subtitles, 4 copy the URL, 5 clear all marks for this translation.
                when (action) {
                    0 -> playEpisode(position)

                    1 -> {
                        ctx.database.use {
                            // Braced names are filled from the pairs below. The episode name is
                            // stored 1-based, so index 0 is matched as "1 Серия".
                            val where = "idSerial = {idSerial} and name = {name} and translate = {translate}"
                            val whereValues = arrayOf<Pair<String, Any>>(
                                "idSerial" to SeasonState.seasonId.toInt(),
                                "name" to "${position + 1} Серия",
                                "translate" to SeasonState.translateName
                            )
                            // A Mark row that already exists is removed, which clears the mark.
                            // Otherwise markWatched creates one, so each choice of this action
                            // flips the state.
                            select("Mark").whereArgs(where, *whereValues).exec {
                                if (count > 0) {
                                    delete("Mark", where, *whereValues)
                                    // The qualifier is needed because inside exec the cursor's own
                                    // position property would shadow the fragment's field.
                                    videoItems[this@UrlListFragment.position].isMark = false
                                } else {
                                    markWatched(this@UrlListFragment.position)
                                }
                            }
                            listAdapter.notifyDataSetChanged()
                        }
                    }

                    // Counts as playing: the episode is marked and written to history before the
                    // chooser opens.
                    2 -> {
                        markWatched(position)
                        saveHistory(position)
                        listAdapter.notifyDataSetChanged()

                        val hdChecked: Boolean = hdCheckBox!!.isChecked

                        // HD uses the hdUrl field as the url only when the box is checked and swipe
                        // is off. This is the same rule as in playEpisode and getPlaylist.
                        val url = if (!hdChecked || AppSettings.isSwipeEnabled) {
                            videoItems[position].sdUrl
                        } else {
                            videoItems[position].hdUrl
                        }

                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.setDataAndType(Uri.parse(url), "video/mp4")
                        var chooser = Intent.createChooser(intent, "Скачать с помощью")

                        val hostActivity = activity
                        // With a PlayerCallbacks host, the start is handed to its runWhenReady
                        // instead of being run at once.
                        if (hostActivity is PlayerCallbacks) {
                            hostActivity.runWhenReady { ctx.startActivity(chooser) }
                        } else {
                            ctx.startActivity(chooser)
                        }
                    }

                    3 -> {
                        // An empty string means the episode has no subtitle URL.
                        if (SeasonState.subtitleUrls[position] != "") {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.setDataAndType(Uri.parse(SeasonState.subtitleUrls[position]), "text/vtt")
                            val chooser = Intent.createChooser(intent, "Скачать с помощью")
                            ctx.startActivity(chooser)
                        } else {
                            val toast = Toast.makeText(requireActivity(), "Субтитры не найдены", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }

                    4 -> {
                        val checked = hdCheckBox!!.isChecked

                        // Same sd/hd choice as the open-with action above.
                        val selectedUrl = if (!checked || AppSettings.isSwipeEnabled) {
                            videoItems[position].sdUrl
                        } else {
                            videoItems[position].hdUrl
                        }
                        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("url", selectedUrl)
                        clipboard.setPrimaryClip(clip)
                        Log.i("ListUrlFragment->", "copy to ClipBoard $selectedUrl")
                        val toast = Toast.makeText(requireActivity(), "Скопировано в буфер обмена", Toast.LENGTH_SHORT)
                        toast.show()
                    }

                    // Clears marks for every episode of this season and translation, not only the
                    // selected one.
                    5 -> {
                        ctx.database.use {
                            delete(
                                "Mark",
                                "idSerial = {idSerial} and translate = {translate}",
                                "idSerial" to SeasonState.seasonId.toInt(),
                                "translate" to SeasonState.translateName
                            )
                            videoItems.forEach {
                                it.isMark = false
                            }
                            listAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            setCancelable(true)
        }
    }

    /**
     * Keeps one History row per season. Any existing row is deleted, and then a new row is
     * inserted with the given episode's label. The insert runs whether or not a row was found.
     */
    private fun saveHistory(position: Int) {
        ctx.database.use {
            val idSerial = SeasonState.seasonId.toInt()
            select("History").whereArgs("idSerial=$idSerial").exec {
                if (count > 0) {
                    delete("History", "idSerial = $idSerial")
                }
                insert(
                    "History", "idSerial" to idSerial, "name" to SeasonState.getSeasonLabel(),
                    "translate" to SeasonState.translateName, "url" to SeasonState.seasonUrl,
                    "message" to SeasonState.episodeLabels[position]
                )
            }
        }
        // Set after every history write.
        AppSettings.isHistorySorted = true
    }

    /**
     * MarkController.queryIndex is given the episode count. For each index its callback sets
     * isMark from whether the cursor has rows. The returned Int is what reloadEpisodes uses as the
     * scroll target.
     */
    private fun queryHistory(position: Int) : Int {
        return MarkController.queryIndex(ctx, position) { c, idx ->
            // onResume can run before reloadEpisodes has refilled videoItems
            videoItems.getOrNull(idx)?.isMark = c.count > 0
        }
    }

    private fun checkNetworkAsync() {
        // Episodes are reloaded only when this stays 200. That happens when the host is not
        // PlayerCallbacks, or when its reloadTranslation returns 200. Any other value shows the
        // connect-to-network toast.
        var statusCode = 200
        // reloadTranslation runs off the UI thread. statusCode is written there and read back in
        // the UI block below.
        doAsync {
            val hostActivity = activity
            if (hostActivity is PlayerCallbacks) {
                statusCode = hostActivity.reloadTranslation()
            }

            // The reload and the toast run on the UI thread because they touch views and the
            // adapter.
            supportFragmentUiThread {
                if (statusCode == 200) {
                    reloadEpisodes()
                } else {
                    val toast = Toast.makeText(requireActivity(), "Подключитесь к сети", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    /**
     * Fetches a short link for the subtitle URL with a khttp GET on a background thread and uses
     * the response body as the subtitle URI. It then starts one of two player packages, picked by
     * playerType, with the video and subtitle extras. If the package is not installed, only a
     * toast is shown. This path starts the player with startActivity, so onActivityResult gets
     * nothing back from it.
     */
    private fun shortenAndLaunch(url: String, subUrl: String) {
        var shortSubUrl: String? = null
        doAsync {
            shortSubUrl = khttp.get("https://clck.ru/--?url=$subUrl").text
            supportFragmentUiThread {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "video/mp4")
                intent.putExtra("secure_uri", true)
                intent.setPackage(if (AppSettings.playerType == 2) "com.mxtech.videoplayer.pro" else "com.mxtech.videoplayer.ad")
                val subs = arrayOf<Parcelable>(Uri.parse(shortSubUrl))
                val subsNames = arrayOf("SeasonHit")
                intent.putExtra("subs", subs)
                intent.putExtra("subs.name", subsNames)

                val pm = ctx.packageManager
                var installed: PackageInfo? = null
                // getPackageInfo throws NameNotFoundException for a missing package, which leaves
                // installed null.
                try {
                    installed = pm.getPackageInfo(
                        if (AppSettings.playerType != 2) "com.mxtech.videoplayer.ad" else "com.mxtech.videoplayer.pro",
                        0
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                if (installed == null) {
                    Toast.makeText(ctx, "Установите MXPlayer", Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    private fun selectEpisode(position: Int) {
        this.position = position
        // dialogBuilder is created in onViewCreated by buildActionDialog, which must run before any
        // item click. The same builder is reused, and only its title changes per episode.
        dialogBuilder!!.setTitle(AppHelper.fromHtmlText(SeasonState.episodeTitles[position]))
        dialogBuilder!!.show()
    }

    /**
     * Returns MarkController's Long; playEpisode passes it to PlayerActivity. The callback sets
     * isMark, but the adapter is not notified here, so callers refresh the list.
     */
    private fun markWatched(position: Int): Long {
        return MarkController.getOrCreateSerialMarkWithAction(ctx, position) {
            videoItems[position].isMark = true
        }
    }

    /**
     * Writes the state to the "hd_video" preference and to AppSettings.hdVideo, so both hold the
     * same value. onCreateView reads the latter for the box's first state.
     */
    private fun onHdToggled(v: View) {
        preferences.edit().putBoolean("hd_video", hdCheckBox!!.isChecked
        ).apply()
        AppSettings.hdVideo = hdCheckBox!!.isChecked
    }

    private fun onItemLongClick(position: Int): Boolean {
        selectEpisode(position)
        return true
    }

    /**
     * With remote control a tap opens the action dialog. Otherwise a tap plays at once; a long
     * press always opens the dialog.
     */
    private fun onItemClick(position: Int) {
        if (AppSettings.remoteControl) {
            selectEpisode(position)
        } else {
            playEpisode(position)
        }
    }

    /**
     * The episode is marked and written to history before launching. playerType 0 opens
     * PlayerActivity, 1 a chooser, 4 a direct view intent, 2 and 3 launchMxPlayer with pro true
     * and false, and 5 launchVimuPlayer. Any other value launches nothing, but the mark and
     * history are still written.
     */
    private fun playEpisode(position: Int) {
        this.position = position
        val checked = hdCheckBox!!.isChecked
        val useHd = checked && !AppSettings.isSwipeEnabled
        val url = if (useHd) videoItems[this.position].hdUrl else videoItems[this.position].sdUrl
        val index = markWatched(position)
        saveHistory(position)
        val playerType = AppSettings.playerType
        when (playerType) {
            1 -> launchVideoIntent(url, this, false)
            0 -> ctx.startActivity(PlayerActivity.createIntent(ctx, position, useHd, index))
            2 -> launchMxPlayer(position, this, url, useHd, true)
            3 -> launchMxPlayer(position, this, url, useHd, false)
            4 -> launchVideoIntent(url, this, true)
            5 -> launchVimuPlayer(position, useHd, this)
            else -> {
            }
        }
    }

    /**
     * With direct true the view intent goes straight to the system. Otherwise a chooser is shown
     * every time. The list is refreshed afterwards so the new mark shows.
     */
    private fun launchVideoIntent(url: String, fragment: UrlListFragment, direct: Boolean) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(Uri.parse(url), "video/mp4")
        if (direct) {
            fragment.ctx.startActivity(intent)
        } else {
            val chooser = Intent.createChooser(intent, "Открыть с помощью приложения")
            fragment.ctx.startActivity(chooser)
        }
        fragment.listAdapter.notifyDataSetChanged()
    }

    /**
     * If this episode has a subtitle URL and subtitles are on, the work is handed to
     * shortenAndLaunch. Otherwise the intent names an explicit activity in the pro or ad package.
     */
    private fun launchMxPlayer(position: Int, fragment: UrlListFragment, url: String, useHd: Boolean, pro: Boolean) {
        if (SeasonState.subtitleUrls[position] != "" && AppSettings.subtitle) {
            fragment.shortenAndLaunch(url, SeasonState.subtitleUrls[position])
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), "video/mp4")
        intent.putExtra("secure_uri", true)
        // With autoNext the whole season is sent as a playlist from episode 0, and the same URLs
        // are stored in playedUrls. Its indices then equal episode indices.
        if (AppSettings.autoNext) {
            // reloadEpisodes builds videoItems with one entry per sdUrls entry, so these indices
            // line up.
            val size = SeasonState.sdUrls.size
            val urlList = arrayOfNulls<Parcelable>(size)
            val nameList = arrayOfNulls<String>(size)
            fragment.playedUrls.clear()
            for (i in 0 until size) {
                val episodeUrl = if (useHd) fragment.videoItems[i].hdUrl else fragment.videoItems[i].sdUrl
                fragment.playedUrls.add(episodeUrl)
                urlList[i] = Uri.parse(episodeUrl)
                nameList[i] = SeasonState.episodeLabels[i]
            }
            intent.putExtra("video_list", urlList)
            intent.putExtra("video_list.name", nameList)
        }

        if (pro) {
            intent.setPackage("com.mxtech.videoplayer.pro")
            intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen")
        } else {
            intent.setPackage("com.mxtech.videoplayer.ad")
            intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen")
        }
        val pm = fragment.ctx.packageManager
        var info: PackageInfo? = null
        try {
            info = pm.getPackageInfo(if (!pro) "com.mxtech.videoplayer.ad" else "com.mxtech.videoplayer.pro", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (info == null) {
            val message = fragment.getString(R.string.install_mxplayer)
            Toast.makeText(fragment.requireActivity(), message, Toast.LENGTH_SHORT).show()
        } else {
            // With autoNext the player is asked to return a result under request code 1, which
            // onActivityResult uses to mark further episodes.
            if (AppSettings.autoNext) {
                intent.putExtra("return_result", true)
                fragment.startActivityForResult(intent, 1)
            } else {
                fragment.startActivity(intent)
            }
        }
    }

    /**
     * Pairs with showProgress in the spinner listener. It runs at the end of reloadEpisodes.
     */
    private fun notifyHost() {
        val hostActivity = activity
        if (hostActivity is PlayerCallbacks) {
            hostActivity.hideProgress()
        }
    }

    /**
     * Example: with 10 episodes, position 3 and autoNext on, the length is 7 and the list covers
     * episodes 3 to 9, so playedUrls[0] is episode 3. With autoNext off only the selected episode
     * is sent. A subtitle entry is empty when subtitles are off.
     */
    private fun launchVimuPlayer(position: Int, useHd: Boolean, fragment: UrlListFragment) {
        val vimuUrlListLength = if (AppSettings.autoNext) SeasonState.sdUrls.size - position else 1
        val vimuUrlList = Array<String>(vimuUrlListLength) { i ->
            if (useHd) fragment.videoItems[i + position].hdUrl else fragment.videoItems[i + position].sdUrl
        }
        fragment.playedUrls.clear()
        fragment.playedUrls.addAll(vimuUrlList)

        val vimuNameList = Array<String>(vimuUrlListLength) { i -> SeasonState.episodeLabels[i + position] }

        val vimuSubsList = Array<String>(vimuUrlListLength) { i ->
            if (AppSettings.subtitle) SeasonState.subtitleUrls[i + position] else ""
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // The first URL is the intent data. The full lists travel in the string-array extras
        // below.
        intent.setDataAndType(Uri.parse(vimuUrlList.first()), "application/vnd.gtvbox.filelist")
        intent.putStringArrayListExtra("asusfilelist", ArrayList(vimuUrlList.toList()))
        intent.putStringArrayListExtra("asusnamelist", ArrayList(vimuNameList.toList()))
        intent.putStringArrayListExtra("asussrtlist", ArrayList(vimuSubsList.toList()))
        // A missing handler app raises ActivityNotFoundException, which becomes a toast instead of
        // a crash.
        try {
            fragment.startActivityForResult(intent, 2)
        } catch (e: ActivityNotFoundException) {
            val message = fragment.getString(R.string.no_vimu_player)
            Toast.makeText(fragment.requireActivity(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Assumes hdUrls and episodeLabels have at least as many entries as sdUrls.
     */
    private fun reloadEpisodes() {
        val sdUrls = SeasonState.sdUrls
        val hdUrls = SeasonState.hdUrls
        val names = SeasonState.episodeLabels
        // The list is refilled and the adapter notified on the UI thread before the marks are
        // read in the background, so old episodes are not shown during loading.
        videoItems.clear()

        val size = sdUrls.size
        var i = 0
        while (i < size) {
            videoItems.add(
                VideoInfo(
                    names[i],
                    sdUrls[i],
                    hdUrls[i]
                )
            )
            ++i
        }
        listAdapter.notifyDataSetChanged()
        doAsync {
            // A lastMarked of -1, or goToLastEpisode being off, scrolls the grid to the top.
            val lastMarked = queryHistory(sdUrls.size)
            supportFragmentUiThread {
                listAdapter.notifyDataSetChanged()
                val grid = view?.findViewById<GridView>(R.id.grid)
                grid?.smoothScrollToPosition(if (!AppSettings.goToLastEpisode || lastMarked == -1) 0 else lastMarked)
                notifyHost()
            }
        }
    }

    /**
     * Copies SeasonState's translation names into the spinner's list and hides the translation row
     * when there are none.
     */
    private fun refreshTranslates() {
        translateNames.clear()
        for (i in 0 until SeasonState.translateNames.size) {
            translateNames.add(SeasonState.translateNames[i])
        }
        spinnerAdapter!!.notifyDataSetChanged()
        val translateLayout = view?.findViewById<LinearLayout>(R.id.translateLayout)
        translateLayout!!.setVisibility(if (translateNames.size == 0) View.GONE else View.VISIBLE)
    }

    /**
     * ctx and preferences are set here, before any other callback uses them. The HD box takes its
     * first state from AppSettings.hdVideo.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        ctx = requireContext()
        preferences = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.list_url_fragment, container, false).apply {
            findViewById<CheckBox>(R.id.check_hd).apply {
                isChecked = AppSettings.hdVideo
                setOnClickListener { onHdToggled(it) }
            }
        }
    }

    /**
     * Example: two episodes give five lines, the #EXTM3U header and then an #EXTINF line and a URL
     * line for each. Duration is -1 and the title is the episode name followed by the season label
     * prefix. The HD rule matches playEpisode.
     */
    override fun getPlaylist() : String {
        val sb = StringBuilder()
        sb.append("#EXTM3U")
        sb.append("\n")
        val checked = hdCheckBox!!.isChecked
        val useHd = checked && !AppSettings.isSwipeEnabled
        for (item in videoItems) {
            val url = if (useHd) {
                item.hdUrl
            } else {
                item.sdUrl
            }
            sb.append("#EXTINF:-1," + item.name + " " + SeasonState.getSeasonLabelPrefix())
            sb.append("\n")
            sb.append(url)
            sb.append("\n")
        }
        return sb.toString()
    }

    /**
     * Request code 1 comes from launchMxPlayer with autoNext, and code 2 from launchVimuPlayer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                when (resultCode) {
                    // The returned data URL is the last one the player opened.
                    Activity.RESULT_OK -> {
                        val url = data!!.dataString
                        val size = playedUrls.size
                        // A list of one has no later episode to account for.
                        if (size > 1) {
                            // look for the last played url after the started episode first, then before it
                            var index = -1
                            if (size > this.position + 1) {
                                for (i in this.position + 1 until playedUrls.size) {
                                    if (playedUrls[i] == url) {
                                        index = i
                                        break
                                    }
                                }
                            }
                            if (index == -1) {
                                for (i in this.position - 1 downTo 0) {
                                    if (playedUrls[i] == url) {
                                        index = i
                                        break
                                    }
                                }
                            }
                            // Example: position 2 and a match at index 5 mark episodes 3, 4 and 5
                            // and store 5 in history. A match at 0 marks 1 and 0. The starting
                            // episode was already marked by playEpisode.
                            if (index > -1) {
                                if (index > this.position) {
                                    for (i in this.position + 1..index) {
                                        markWatched(i)
                                    }
                                } else {
                                    for (i in this.position - 1 downTo index) {
                                        markWatched(i)
                                    }
                                }
                                saveHistory(index)
                                listAdapter.notifyDataSetChanged()
                            }
                        }
                    }

                    Activity.RESULT_CANCELED -> Log.i("ListUrlFragment->", "mxplayer Canceled: $data")

                    // A result code of 5 is logged as a player error.
                    5 -> Log.e("ListUrlFragment->", "mxplayer Error occurred: $data")

                    else -> Log.w("ListUrlFragment->", "mxplayer Undefined result code ($resultCode): $data")
                }
            }

            2 -> {
                Log.i("ListUrlFragment->", "vimu player resultcode: $resultCode data : ${data?.dataString}")
                // Only result codes 0 and 2 are handled. Any other code is just logged above.
                if (resultCode == 0 || resultCode == 2) {
                    val url = data?.dataString
                    if (playedUrls.size > 1) {
                        val len = playedUrls.size
                        var mark = -1
                        // The search starts at 1 because entry 0 is the episode that was started.
                        // List index i is episode i + position. Example: position 3 and a match at
                        // i 2 give mark 5, so episodes 4 and 5 are marked.
                        for (i in 1 until len) {
                            if (playedUrls[i] == url) {
                                mark = i + this.position
                                break
                            }
                        }
                        if (mark > -1) {
                            for (i in this.position + 1..mark) {
                                markWatched(i)
                            }
                            saveHistory(mark)
                            listAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Order matters. The dialog, spinner adapter and listAdapter must exist before
     * refreshTranslates and the initial translation choice, because those paths lead to
     * reloadEpisodes and spinnerAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set by newInstance. It is used here only for the Favorite lookup; other queries use
        // SeasonState.seasonId.
        val idSerial = arguments!!.getString("idSerial")

        // themeIndex 0 gets light colors. Every other value gets dark ones.
        if (AppSettings.themeIndex == 0) {
            view.findViewById<LinearLayout>(R.id.layout).setBackgroundColor(
                ContextCompat.getColor(ctx, R.color.colorWhite))
            view.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            view.findViewById<GridView>(R.id.grid).setSelector(R.drawable.background_r_light)
            view.findViewById<CheckBox>(R.id.check_hd).setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
        } else {
            view.findViewById<LinearLayout>(R.id.layout).setBackgroundColor(
                ContextCompat.getColor(ctx, R.color.colorBlack))
            view.findViewById<TextView>(R.id.title)
                .setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            view.findViewById<GridView>(R.id.grid).setSelector(R.drawable.background_r)
            view.findViewById<CheckBox>(R.id.check_hd).setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        }

        buildActionDialog()

        spinnerAdapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_item, translateNames
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        view.findViewById<Spinner>(R.id.translateSpinner).adapter = spinnerAdapter
        view.findViewById<Spinner>(R.id.translateSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    itemSelected: View?,
                    i: Int,
                    id: Long
                ) {
                    // Progress is shown first and hidden by notifyHost once reloadEpisodes
                    // finishes.
                    val hostActivity = activity
                    if (hostActivity is PlayerCallbacks) {
                        hostActivity.showProgress()
                    }
                    SeasonState.setIndexTranslate(i)
                    // With fast access, a loaded season's Favorite row is updated to the new
                    // translation before reloading.
                    if (AppSettings.isFastAccess()) {
                        if (SeasonState.isLoaded()) {
                            ctx.database.use {
                                update("Favorite", "translate" to SeasonState.translateName)
                                    .whereArgs("idSerial = ${SeasonState.seasonId}")
                                    .exec()
                            }
                        }
                    }
                    checkNetworkAsync()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }

        listAdapter = VideoListAdapter(ctx, videoItems, R.layout.url_list_item)

        val gridView = view.findViewById<GridView>(R.id.grid)
        gridView.adapter = listAdapter

        refreshTranslates()

        // With fast access, the translation saved in Favorite wins. selectTranslateSpinner is the
        // fallback when there is no row, no translations, or the saved name is not in the list.
        if (AppSettings.isFastAccess()) {
            requireActivity().database.use {
                select("Favorite").whereArgs("idSerial = $idSerial").exec {
                    if (count > 0 && moveToFirst() && translateNames.size > 0) {
                        val index = translateNames.indexOf(getString(getColumnIndex("translate")))
                        if (index != -1) {
                            translateSpinner!!.setSelection(index)
                        } else {
                            selectTranslateSpinner()
                        }
                    } else {
                        selectTranslateSpinner()
                    }
                }
            }
        } else {
            selectTranslateSpinner()
        }

        // Returning true consumes the long press, so no normal click follows it.
        gridView.setOnItemLongClickListener { _, _, i, _ -> onItemLongClick(i) }
        gridView.setOnItemClickListener { parent, view, position, id -> onItemClick(position) }
    }

    /**
     * Marks are read again so marks written while the fragment was not in front show up in the
     * list.
     */
    override fun onResume() {
        super.onResume()
        queryHistory(videoItems.size)
        listAdapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // nothing is saved and super is not called
    }

    companion object {
        /**
         * The id goes into the arguments Bundle, so it is kept when the framework recreates the
         * fragment.
         */
        fun newInstance(idSerial: String): UrlListFragment {
            val fragment = UrlListFragment()
            val bundle = Bundle()
            bundle.putString("idSerial", idSerial)
            fragment.arguments = bundle
            return fragment
        }
    }
}
