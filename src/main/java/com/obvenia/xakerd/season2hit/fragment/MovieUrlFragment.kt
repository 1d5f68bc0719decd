/*
 * Shows the qualities of one movie, grouped by translation, and lets the user play, mark, copy or
 * download the chosen quality. onViewCreated parses the JSON handed over by newInstance into
 * mediaList and fills a translation spinner from it. Each spinner selection rebuilds movies, which
 * backs the grid, together with the shared SeasonState lists. A tap on the grid either resolves
 * the source and plays it at once or, under remote control, opens the action dialog from
 * buildActionDialog; a long press always opens that dialog. selectedIndex, movieId and translateId
 * carry the current choice between the dialog, the player launchers and MarkController.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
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

import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.activity.ActionListener
import com.obvenia.xakerd.season2hit.adapter.VideoListAdapter
import com.obvenia.xakerd.season2hit.controller.MarkController
import com.obvenia.xakerd.season2hit.controller.VideoSourceFinder
import com.obvenia.xakerd.season2hit.model.VideoInfo
import com.obvenia.xakerd.season2hit.player.MoviePlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.select

import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class MovieUrlFragment : Fragment() {
    /**
     * Assigned in onCreateView, so every method here may only run after that callback.
     */
    private lateinit var ctx: Context

    private lateinit var prefs: SharedPreferences
    /**
     * Rows of the grid for the current translation, cleared and refilled on each spinner
     * selection.
     */
    private val movies = ArrayList<VideoInfo>()
    /**
     * One entry per translation, filled once from the fragment arguments in onViewCreated.
     */
    private val mediaList = ArrayList<Media>()
    private lateinit var translateAdapter: ArrayAdapter<String>
    private lateinit var adapter: VideoListAdapter
    /**
     * Backing list of translateAdapter; refreshTranslates rewrites it from mediaList.
     */
    private val translateTitles = arrayListOf<String>()
    /**
     * Index into movies of the row that the dialog or a player acts on, set by selectMovie and
     * playSelected.
     */
    private var selectedIndex = 0
    /**
     * Id of the translation picked in the spinner; together with movieId and the quality name it
     * keys the MarkMovie rows.
     */
    private var translateId: Int = 0
    private lateinit var actionDialogBuilder: AlertDialog.Builder
    private var movieId: Int = 0

    /**
     * One playable stream: its resolution and its URL as given in the JSON, without a scheme
     * prefix.
     */
    data class Quality(val resolution: Int, val url: String)
    /**
     * One translation: its short title, its qualities in JSON order and its translation id.
     */
    data class Media(val title: String, val qualities: Array<Quality>, val id: Int)

    /**
     * Builds the single action dialog reused by selectMovie; the item list comes from one of two
     * arrays, depending on remoteControl.
     */
    private fun buildActionDialog() {
        val actionArray = resources.getStringArray(if (AppSettings.remoteControl) R.array.movie_url_action_adv else R.array.movie_url_action)


        // Выбор действия с ссылкой
        actionDialogBuilder = AlertDialog.Builder(ctx)
        actionDialogBuilder.setTitle("Выберите действие")
        actionDialogBuilder.setItems(actionArray) { _, which ->
            val action = if (AppSettings.remoteControl) {
                which
            } else {
                which + 1
            }
            when (action) {
                0 -> {
                    // Resolves the real stream URL for the row's sdUrl, then plays it exactly as a
                    // direct tap does.
                    VideoSourceFinder.resolveSources(ctx, movies[selectedIndex].sdUrl, selectedIndex, 1, movies[selectedIndex].name) { selected, url, _ ->
                        playSelected(selected, url)
                    }
                }
                1 -> {
                    // Toggles the mark for this movie, translation and quality inside one database
                    // session.
                    ctx.database.use {
                        val where = """
                idMovie=$movieId and translateId=$translateId and qualty="${movies[selectedIndex].name}"
                """.trimIndent()
                        // A matching row means the quality is already marked, so the row is
                        // deleted; otherwise MarkController creates it. The isMark flag follows in
                        // both cases.
                        select("MarkMovie").whereArgs(where).exec {
                            if (count > 0) {
                                delete("MarkMovie", where)
                                movies[selectedIndex].isMark = false
                            } else {
                                MarkController.getOrCreateMovieMark(ctx, movieId, translateId, movies[selectedIndex].name)
                                movies[selectedIndex].isMark = true
                            }
                        }
                        // Redraws the grid so the changed isMark state shows at once.
                        adapter.notifyDataSetChanged()
                    }
                }
                2 -> {
                    // Copies the resolved URL, not sdUrl, to the clipboard and confirms with a
                    // toast.
                    VideoSourceFinder.resolveSources(ctx, movies[selectedIndex].sdUrl, selectedIndex, 1, movies[selectedIndex].name) { _, url, _ ->
                        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
                        Log.i("MovieUrlFragment->", "copy to ClipBoard $url")

                        val toast = Toast.makeText(requireActivity(), "Скопированно в буфер обмена", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
                3 -> {
                    // Marks the quality and notifies the host activity before handing the URL to
                    // an app picker as video/mp4.
                    VideoSourceFinder.resolveSources(ctx, movies[selectedIndex].sdUrl, selectedIndex, 1, movies[selectedIndex].name) { _, url, _ ->
                        MarkController.getOrCreateMovieMark(ctx, movieId, translateId, movies[selectedIndex].name)
                        (activity as ActionListener).onPrimaryAction()
                        val browserIntent = Intent()
                        browserIntent.action = Intent.ACTION_VIEW
                        browserIntent.setDataAndType(Uri.parse(url), "video/mp4")
                        val intent = Intent.createChooser(browserIntent, "Скачать с помощью")
                        ctx.startActivity(intent)
                    }
                }
            }
        }
        actionDialogBuilder.setCancelable(true)
    }

    /**
     * Each show() builds a new dialog from the shared builder, titled with the row's quality name.
     */
    private fun selectMovie(index: Int) {
        selectedIndex = index
        actionDialogBuilder.setTitle(movies[index].name)
        actionDialogBuilder.show()
    }

    /**
     * Creates or fetches the mark before launching anything, so the quality counts as chosen
     * whichever player opens. The mark id is passed on only to the internal player.
     */
    private fun playSelected(index: Int, videoUrl: String) {
        selectedIndex = index
        val markId = MarkController.getOrCreateMovieMark(ctx, movieId, translateId, movies[index].name)
        (activity as ActionListener).onPrimaryAction()

        when (AppSettings.playerType) {
            0 -> {
                // Внутренний плеер
                startActivity(MoviePlayerActivity.createIntent(ctx, arrayOf(videoUrl), movies[index].name, markId))
            }

            // Внешний плеер
            1 -> openWithChooser(videoUrl, false)
            // playerType 2 and 3 both use openMxPlayer with different isMxPro values; 4 opens the
            // default handler without a picker; 5 uses openVimu.
            2 -> openMxPlayer(videoUrl, true)
            3 -> openMxPlayer(videoUrl, false)
            4 -> openWithChooser(videoUrl, true)
            5 -> openVimu(videoUrl, index)
        }
    }


    // Открываем видео во внешнем приложении: сразу или через выбор приложения
    private fun openWithChooser(videoUrl: String, isDefault: Boolean) {
        val browserIntent = Intent()
        browserIntent.action = Intent.ACTION_VIEW
        browserIntent.setDataAndType(Uri.parse(videoUrl), "video/mp4")

        // With isDefault the system resolves the handler itself; otherwise the user always gets a
        // picker titled in the app's language.
        if (isDefault) {
            ctx.startActivity(browserIntent)
        } else {
            val intent = Intent.createChooser(browserIntent, "Открыть с помощью приложения")
            ctx.startActivity(intent)
        }

        // Refreshes the grid because playSelected has just created a mark for this row.
        adapter.notifyDataSetChanged()
    }

    /**
     * Targets one of two fixed package names through an explicit package and class, chosen by
     * isMxPro.
     */
    private fun openMxPlayer(videoUrl: String, isMxPro: Boolean) {
        val playerPackage = if (isMxPro) "com.mxtech.videoplayer.pro" else "com.mxtech.videoplayer.ad"
        val playerClass = if (isMxPro) "com.mxtech.videoplayer.ActivityScreen" else "com.mxtech.videoplayer.ad.ActivityScreen"

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(videoUrl), "video/mp4")
        intent.putExtra("secure_uri", true)
        intent.setPackage(playerPackage)
        intent.setClassName(playerPackage, playerClass)

        var mxIsInstalled: Boolean
        var packageInfo: PackageInfo? = null
        val pm = ctx.packageManager

        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // leaves packageInfo null and leads to the toast below.
        try {
            packageInfo = pm.getPackageInfo(if (isMxPro) "com.mxtech.videoplayer.pro" else "com.mxtech.videoplayer.ad", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        mxIsInstalled = packageInfo != null

        if (mxIsInstalled) {
            startActivity(intent)
        } else {
            val text = getString(R.string.install_mxplayer)
            val toast = Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT)
            toast.show()
        }
    }


    /**
     * Sends the URL as a one-item file list; the subtitle list holds one empty string so all three
     * lists stay the same length.
     */
    private fun openVimu(videoUrl: String, index: Int) {
        val fileList = arrayOf(videoUrl)
        val nameList = Array(1) { movies[index].name }
        val subList = Array(1) { "" }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(""), "application/vnd.gtvbox.filelist")
        intent.putStringArrayListExtra("asusfilelist", fileList.toCollection(ArrayList()))
        intent.putStringArrayListExtra("asusnamelist", nameList.toCollection(ArrayList()))
        intent.putStringArrayListExtra("asussrtlist", subList.toCollection(ArrayList()))

        // Reached when no installed app handles the file-list MIME type.
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            val text = getString(R.string.no_vimu_player)
            val toast = Toast.makeText(requireActivity(), text, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Sets ctx and prefs before onViewCreated runs. The HD checkbox in the shared layout is hidden
     * here, but its colour is still set later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ctx = requireContext()
        prefs = ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val view = inflater.inflate(R.layout.list_url_fragment, container, false)
        view.findViewById<CheckBox>(R.id.check_hd).visibility = View.GONE

        return view
    }

    /**
     * Reloads the mark flags, for example after returning from a player, so the grid reflects
     * marks made elsewhere.
     */
    override fun onResume() {
        super.onResume()
        MarkController.updateMovieQualities(ctx, movies, movieId, translateId)
        adapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Состояние не сохраняется
    }

    /**
     * Copies each translation title in mediaList order, so spinner position i matches
     * mediaList[i]; the translation row is hidden when there are none.
     */
    private fun refreshTranslates() {
        translateTitles.clear()
        mediaList.indices.mapTo(translateTitles) {
            mediaList[it].title
        }
        translateAdapter.notifyDataSetChanged()

        if (translateTitles.size == 0) {
            requireView().findViewById<LinearLayout>(ViewIds.translateLayout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.translateLayout).visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key is written by newInstance; a fragment created without those arguments throws
        // here.
        val movieJson = arguments!!.getString("movie_url_info")
        val json = JSONObject(movieJson)
        movieId = json.getInt("id")
        // SeasonState.movieId holds the movie id; SeasonState.movieTranslateId holds the
        // translation id.
        SeasonState.movieId = movieId

        val jsonMedia = json.getJSONArray("media")
        mediaList.clear()

        val count = jsonMedia.length()
        if (count > 0) {
            for (m in 0 until count) {
                // Each media entry must contain translation.short_title, translation.id and a
                // qualities array, or JSONObject throws JSONException.
                val title = jsonMedia.getJSONObject(m).getJSONObject("translation").getString("short_title")
                val id = jsonMedia.getJSONObject(m).getJSONObject("translation").getInt("id")
                val jsonQualities = jsonMedia.getJSONObject(m).getJSONArray("qualities")
                val qualitySlots = arrayOfNulls<Quality?>(jsonQualities.length())
                for (i in 0 until jsonQualities.length()) {
                    qualitySlots[i] = Quality(jsonQualities.getJSONObject(i).getInt("resolution"), jsonQualities.getJSONObject(i).getString("url"))
                }
                // The loop fills every slot, so this conversion never finds a null.
                val qualities: Array<Quality> = qualitySlots.requireNoNulls()
                mediaList.add(Media(title, qualities, id))
            }

        }


        // themeIndex 0 selects light colours; any other value selects dark ones.
        if (AppSettings.themeIndex == 0) {
            requireView().findViewById<LinearLayout>(R.id.layout).setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            requireView().findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            requireView().findViewById<GridView>(R.id.grid).setSelector(R.drawable.background_r_light)
            requireView().findViewById<CheckBox>(R.id.check_hd).setTextColor(ContextCompat.getColor(ctx, R.color.colorBlack))
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout).setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            requireView().findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
            requireView().findViewById<GridView>(R.id.grid).setSelector(R.drawable.background_r)
            requireView().findViewById<CheckBox>(R.id.check_hd).setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        }

        // Built before the grid listeners are attached, because both of them can call selectMovie.
        buildActionDialog()

        // Translate adapter
        translateAdapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, translateTitles)
        translateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(ViewIds.translateSpinner).adapter = translateAdapter

        // The listener reads adapter, which is assigned a few lines below.
        requireView().findViewById<Spinner>(ViewIds.translateSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, itemSelected: View?, selectedItemPosition: Int, selectedId: Long) {
                movies.clear()
                // The three lists are refilled in step, so movies[i], qualityUrls[i] and
                // movieQualities[i] describe the same quality.
                SeasonState.qualityUrls.clear()
                SeasonState.movieQualities.clear()

                val qualities = mediaList[selectedItemPosition].qualities
                translateId = mediaList[selectedItemPosition].id
                SeasonState.movieTranslateId = translateId


                for (q in qualities) {
                    movies.add(VideoInfo(q.resolution.toString(), "http:" + q.url, ""))
                    SeasonState.qualityUrls.add("http:" + q.url)
                    SeasonState.movieQualities.add(q.resolution.toString())
                }

                // Applies stored marks to the freshly built rows before the grid is redrawn.
                MarkController.updateMovieQualities(ctx, movies, movieId, translateId)
                adapter.notifyDataSetChanged()

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        adapter = VideoListAdapter(ctx, movies, R.layout.url_list_item, false)
        requireView().findViewById<GridView>(R.id.grid).adapter = adapter


        //Заполнение последнего списка при открытии страницы
        refreshTranslates()
        // Picks the first translation so that its qualities fill the grid when the page opens.
        requireView().findViewById<Spinner>(ViewIds.translateSpinner).setSelection(0)

        // Если уже удалось что-то выбрать
        requireView().findViewById<GridView>(R.id.grid).setOnItemClickListener { _, _, position, _ ->
            if (AppSettings.remoteControl) {
                // Телик - диалог действий
                selectMovie(position)
            } else {
                // Не телик - сразу разбираем ссылки и играем
                VideoSourceFinder.resolveSources(ctx, movies[position].sdUrl, position, 1, movies[position].name) { selected, url, _ ->
                    playSelected(selected, url)
                }
            }
        }

        // Returning true consumes the long press, so the plain click handler does not also run for
        // it.
        requireView().findViewById<GridView>(R.id.grid).setOnItemLongClickListener { _, _, position, _ ->
            selectMovie(position)
            true
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MovieUrlFragment.
         */
        fun newInstance(data: String): MovieUrlFragment {
            // Stores the raw JSON under the key that onViewCreated reads back.
            val fragment = MovieUrlFragment()
            val args = Bundle()
            args.putString("movie_url_info", data)
            fragment.arguments = args
            return fragment
        }
    }

}
