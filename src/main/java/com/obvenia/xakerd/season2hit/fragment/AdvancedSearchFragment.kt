/*
 * Lets the user pick search filters, saves each choice in the "AdvancedSearch" preferences and
 * passes the result to the hosting MainActivityController. onCreateView must run first, because it
 * sets ctx and pref. onViewCreated then reads every stored choice back into the index fields, sets
 * the buttons, checkboxes and radio buttons to match, and registers this fragment as their click
 * listener. Taps go through onClick: a pick button opens a list whose callback updates a field,
 * its button label and its stored key, while the find button turns the current fields into a
 * request. The switch decides whether that request is a filter search or a movie search built from
 * movie genre and sort.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.MainActivityController
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import kotlinx.android.synthetic.main.fragment_advanced_search.*

class AdvancedSearchFragment : Fragment(), View.OnClickListener {

    // Set in onCreateView and used to build every dialog and to look up colors and drawables.
    private lateinit var ctx: Context
    // Holds every selection. Each key is written as soon as its choice changes, so the fields can
    // be rebuilt in onViewCreated.
    private lateinit var pref: SharedPreferences

    // Position in sortOptions and sortKeys. It starts at 0 and is only set to a list position, so
    // the find request includes a sort key each time.
    private var sortIndex = 0
    // Mirror the two checkboxes. When true, each adds "yes" under its own parameter.
    private var hdOnly = false
    private var subtitlesOnly = false
    // Position in regionLabels and regionCodes. 0 means all regions and sends no region parameter;
    // 1 and 2 match radioRus and radioEng.
    private var regionIndex = 0
    // Positions in the movie arrays. They have no cleared state, so the default 0 means the first
    // entry.
    private var movieSortIndex = 0
    private var movieGenreIndex = 0
    // Saved switch state. It is read only in onViewCreated, to decide whether to turn movie mode
    // back on.
    private var advancedEnabled = false
    // -1 means nothing is chosen; any other value is a position in countries, translations or
    // genres.
    private var countryIndex = -1
    private var translateIndex = -1
    private var genreIndex = -1

    companion object {
        /**
         * Each label is shown in the dialog and also sent unchanged as the translation value.
         */
        val translations = arrayOf(
            "1 канал", "2x2", "AlexFilm", "AltPro", "Amedia", "Ancord", "AniDub",
            "AniFilm", "AniLibria", "AniMedia", "AnimeReactor", "Axn SciFi", "BaibaKo",
            "CBS Drama", "Cuba77", "Disney", "Diva", "DIVA Universal",
            "DreamRecords", "FiliZa", "FilmGate", "FOX", "Goblin", "GraviTV",
            "GreenTea", "Hamster", "Jetvis", "JimmyJ", "Kansai", "Kuraj-Bambey",
            "LostFilm", "MTV", "NewStudio", "Nickelodeon", "novafilm", "Ozz",
            "Paramount", "Persona99", "RenTV", "RG.Paravozik", "Sci-Fi",
            "SDI Media", "seasonvar", "SET", "Shachiburi", "SHIZAProject",
            "Sony Sci-Fi", "Sony Turbo", "STEPonee", "To4kaTV", "turok1990",
            "Universal", "ViruseProject", "VO-production", "Домашний", "ДТВ",
            "кубик в кубе", "Невафильм", "НТВ", "Оригинал", "\u0421BS Drama",
            "СТС", "Субтитры", "Сыендук", "ТВ3", "ТНТ", "Шадинский"
        )

        /**
         * Paired with genreCodes by position, so the label at position 0 is sent as "19".
         */
        val genres = arrayOf(
            "Discovery&BBC",
            "анимационные", "аниме", "боевики", "детективы",
            "документальные", "драмы", "исторические", "комедия",
            "криминальные", "мелодрамы", "мистические",
            "отечественные", "приключения", "реалити-шоу",
            "семейные", "театр", "триллеры", "ужасы", "фантастические", "фэнтези"
        )

        val genreCodes = arrayOf(
            "19", "1", "18", "5", "6",
            "13", "8", "14", "17", "9",
            "4", "15", "10", "11", "20",
            "12", "21", "16", "7", "2", "3"
        )

    /**
     * Country names are sent unchanged as the country value. The saved index is a position in this
     * array, so reordering it changes what stored choices mean.
     */
    val countries = arrayOf(
            "Австралия", "Австрия", "Аргентина", "Беларусь", "Бельгия", "Болгария",
            "Бразилия", "Великобритания", "Венгрия", "Венесуэла", "Германия", "Голландия",
            "Гонконг", "Греция", "Грузия", "Дания", "Египет", "Израиль", "Индия", "Иордания",
            "Иран", "Ирландия", "Исландия", "Испания", "Италия", "Казахстан", "Канада",
            "Катар", "Китай", "Колумбия", "Корея Южная", "Кыргызстан", "Латвия", "Ливан",
            "Литва", "Люксембург", "Малайзия", "Марокко", "Мексика", "Нидерланды",
            "Новая Зеландия", "Норвегия", "Перу", "Польша", "Португалия", "Россия", "Румыния",
            "Сингапур", "Сирия", "СССР", "Судан", "США", "Таиланд", "Тайвань", "Тайланд",
            "Турция", "Узбекистан", "Украина", "Филиппины", "Финляндия", "Франция", "Хорватия",
            "Чехия", "Чехословакия", "Чили", "Швейцария", "Швеция", "Эстония", "ЮАР", "Япония"
        )

        /**
         * Paired with sortKeys by position; choosing "году" at position 3 sends "god".
         */
        val sortOptions = arrayOf("названию", "популярности", "добавлению", "году", "imdb", "kinopoisk")

        val sortKeys = arrayOf("all", "view", "newest", "god", "imdb", "kinopoisk")

        val regionLabels = arrayOf("все", "русские", "зарубежные")
        /**
         * The first code is empty, which is why regionIndex 0 skips the region filter.
         */
        val regionCodes = arrayOf("", "rus", "eng")

        val movieSortOptions = arrayOf("популярности", "новинкам")
        /**
         * Paired with movieSortOptions by position, so "новинкам" at position 1 passes "new".
         */
        val movieSortKeys = arrayOf("pop", "new")

        val movieGenres = arrayOf(
            "боевик", "приключения", "мультфильм", "комедия", "криминал",
            "документальный", "драма", "семейный", "фэнтези",
            "история", "ужасы", "музыка", "детектив", "мелодрама",
            "фантастика", "телевизионный фильм", "триллер", "военный", "вестерн"
        )

        /**
         * Paired with movieGenres by position; for example, "мультфильм" at position 2 passes 16
         * to showMovieResults.
         */
        val movieGenreIds = arrayOf(
            28, 12, 16, 35, 80, 99, 18, 10751,
            14, 36, 27, 10402, 9648, 10749,
            878, 10770, 53, 10752, 37
        )
    }

    // Swaps between two sets of rows. true shows the filter rows and radio group and hides the
    // year and category rows; false does the reverse. onSwitchClick passes the inverse of the
    // switch state.
    fun setFiltersVisible(visible: Boolean) {
        if (visible) {
            // make filters visible
            llyYear.visibility = View.GONE
            llyCategory.visibility = View.GONE

            llyCountry.visibility = View.VISIBLE
            llyTranslate.visibility = View.VISIBLE
            llyQuality.visibility = View.VISIBLE
            llyGenre.visibility = View.VISIBLE
            llySorting.visibility = View.VISIBLE
            radioGroup.visibility = View.VISIBLE

        } else {
            llyCountry.visibility = View.GONE
            llyTranslate.visibility = View.GONE
            llyQuality.visibility = View.GONE
            llyGenre.visibility = View.GONE
            llySorting.visibility = View.GONE
            radioGroup.visibility = View.GONE

            llyYear.visibility = View.VISIBLE
            llyCategory.visibility = View.VISIBLE

        }
    }

    // Gets the context and preferences before returning the view, so both lateinit fields are
    // ready when onViewCreated runs.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        ctx = requireContext()
        pref = ctx.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
        return inflater.inflate(R.layout.fragment_advanced_search, container, false)
    }

    // Every view registered in onViewCreated routes here and is told apart by its id. The view is
    // asserted non-null.
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btn_adv_find -> {
                // An unchecked switch means filter mode; a checked one sends only the movie genre
                // id and movie sort key.
                if (!switchAdvanceSearch.isChecked) {
                    // Filled in pairs, so position i in both lists belongs together. "filterNames" gets
                    // the parameter name and "filterValues" gets the chosen value, e.g. genreIndex 1 adds
                    // "1" to filterValues and "filter[quotG][]" to filterNames.
                    val filterNames = ArrayList<String>()
                    val filterValues = ArrayList<String>()

                    // Genre filter
                    if (genreIndex != -1) {
                        filterValues.add(genreCodes[genreIndex])
                        filterNames.add("filter[quotG][]")
                    }
                    // Sort filter
                    if (sortIndex != -1) {
                        // The sort entry is added on every filter search, since sortIndex never
                        // holds -1.
                        filterValues.add(sortKeys[sortIndex])
                        filterNames.add("filter[sortTo][]")
                    }
                    // Translate filter
                    if (translateIndex != -1) {
                        filterValues.add(translations[translateIndex])
                        filterNames.add("filter[quotT][]")
                    }
                    // Country filter
                    if (countryIndex != -1) {
                        filterValues.add(countries[countryIndex])
                        filterNames.add("filter[quotC][]")
                    }
                    // High quality filter
                    if (hdOnly) {
                        filterValues.add("yes")
                        filterNames.add("filter[hd]")
                    }
                    // Subtitles filter
                    if (subtitlesOnly) {
                        filterValues.add("yes")
                        filterNames.add("filter[sub]")
                    }
                    // Region filter
                    if (regionIndex != 0) {
                        // regionIndex 0 would map to the empty code, so only 1 or 2 reach here and
                        // add "rus" or "eng".
                        filterValues.add(regionCodes[regionIndex])
                        filterNames.add("filter[only]")
                    }
                    (activity as MainActivityController).showFilterResults(filterNames, filterValues)
                } else {
                    (activity as MainActivityController).showMovieResults(movieGenreIds[movieGenreIndex], movieSortKeys[movieSortIndex])
                }
            }
            R.id.btn_country -> {
                // These pick lists can't be dismissed with back or an outside tap. The "все"
                // negative button is the only exit without a pick, and it resets the choice to -1.
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle("Страна").setItems(countries) { dialog, which -> onCountrySelected(dialog, which) }
                    .setCancelable(false)
                    .setNegativeButton("все") { dialog, which -> onCountryCleared(dialog, which) }
                val alert = builder.create()
                alert.show()
            }
            R.id.btn_genre -> {
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle("Жанр").setItems(genres) { dialog, which -> onGenreSelected(dialog, which) }
                    .setCancelable(false)
                    .setNegativeButton("все") { dialog, which -> onGenreCleared(dialog, which) }
                val alert = builder.create()
                alert.show()
            }
            R.id.btn_sort -> {
                val builder = AlertDialog.Builder(ctx)
                // This dialog has no "все" button, so the sort can be changed but never cleared.
                builder.setTitle("Сортировать по").setItems(sortOptions) { dialog, which -> onSortSelected(dialog, which) }.setCancelable(
                    false
                )
                val alert = builder.create()
                alert.show()
            }
            R.id.btn_translate -> {
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle("Перевод").setItems(translations) { dialog, which -> onTranslateSelected(dialog, which) }
                    .setCancelable(false)
                    .setNegativeButton("все") { dialog, which -> onTranslateCleared(dialog, which) }
                val alert = builder.create()
                alert.show()
            }
            R.id.chkHd -> {
                // The click has already toggled the box, so isChecked holds the new state.
                hdOnly = chkHd.isChecked
                pref.edit().putBoolean("extra_hd", hdOnly).apply()
            }
            R.id.chkSub -> {
                subtitlesOnly = chkSub.isChecked
                pref.edit().putBoolean("extra_sub", subtitlesOnly).apply()
            }
            R.id.m_btn_genre -> {
                val builder = AlertDialog.Builder(ctx)
                // Like the sort dialogs, the movie dialogs offer no clear button.
                builder.setTitle("Жанр").setItems(movieGenres) { dialog, which -> onMovieGenreSelected(dialog, which) }.setCancelable(false)
                val alert = builder.create()
                alert.show()
            }
            R.id.m_btn_sort -> {
                val builder = AlertDialog.Builder(ctx)
                builder.setTitle("Сортировать по").setItems(movieSortOptions) { dialog, which -> onMovieSortSelected(dialog, which) }.setCancelable(
                    false
                )
                val alert = builder.create()
                alert.show()
            }
            R.id.radioAll -> {
                // Each radio button stores a fixed position (all 0, rus 1, eng 2), which the when
                // in onViewCreated maps back to a button.
                regionIndex = 0
                pref.edit().putInt("extra_region", regionIndex).apply()
            }
            R.id.radioEng -> {
                regionIndex = 2
                pref.edit().putInt("extra_region", regionIndex).apply()
            }
            R.id.radioRus -> {
                regionIndex = 1
                pref.edit().putInt("extra_region", regionIndex).apply()
            }
        }
    }

    // Each selection callback shows the label on its button, stores the position under its key and
    // updates the field that onClick reads.
    private fun onGenreSelected(dialog: DialogInterface, which: Int) {
        btn_genre.text = genres[which]
        pref.edit().putInt("extra_genre", which).apply()
        genreIndex = which
    }

    // Each clear callback restores the "все" label and sets -1, which both the find request and
    // onViewCreated treat as no filter.
    private fun onGenreCleared(dialog: DialogInterface, which: Int) {
        btn_genre.text = "все"
        pref.edit().putInt("extra_genre", -1).apply()
        genreIndex = -1
    }

    private fun onSortSelected(dialog: DialogInterface, which: Int) {
        btn_sort.text = sortOptions[which]
        pref.edit().putInt("extra_sort", which).apply()
        this.sortIndex = which
    }

    private fun onCountrySelected(dialog: DialogInterface, which: Int) {
        btn_country.text = countries[which]
        pref.edit().putInt("extra_country", which).apply()
        countryIndex = which
    }

    private fun onCountryCleared(dialog: DialogInterface, which: Int) {
        btn_country.text = "все"
        pref.edit().putInt("extra_country", -1).apply()
        countryIndex = -1
    }

    private fun onTranslateSelected(dialog: DialogInterface, which: Int) {
        btn_translate.text = translations[which]
        pref.edit().putInt("extra_translate", which).apply()
        translateIndex = which
    }

    private fun onTranslateCleared(dialog: DialogInterface, which: Int) {
        btn_translate.text = "все"
        pref.edit().putInt("extra_translate", -1).apply()
        translateIndex = -1
    }

    // No matching clear callback exists, so the stored value is always a valid position once set
    // here.
    private fun onMovieSortSelected(dialog: DialogInterface, which: Int) {
        m_btn_sort.text = movieSortOptions[which]
        pref.edit().putInt("extra_movie_sort", which).apply()
        movieSortIndex = which
    }

    private fun onMovieGenreSelected(dialog: DialogInterface, which: Int) {
        m_btn_genre.text = movieGenres[which]
        pref.edit().putInt("extra_movie_genre", which).apply()
        movieGenreIndex = which
    }

    // Notifies the activity, stores the new state, then swaps rows. Checked means movie mode, so
    // the filter rows are hidden.
    private fun onSwitchClick(v: View) {
        (activity as MainActivityController).onSearchModeChanged(switchAdvanceSearch.isChecked)
        pref.edit().putBoolean("extra_switch", switchAdvanceSearch.isChecked).apply()
        if (switchAdvanceSearch.isChecked) {
            setFiltersVisible(false)
        } else {
            setFiltersVisible(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults match the field initial values. A first run with no stored keys gives sort 0,
        // no genre, country or translation, all regions, both checkboxes off and movie mode off.
        sortIndex = pref.getInt("extra_sort", 0)
        translateIndex = pref.getInt("extra_translate", -1)
        countryIndex = pref.getInt("extra_country", -1)
        genreIndex = pref.getInt("extra_genre", -1)
        regionIndex = pref.getInt("extra_region", 0)
        hdOnly = pref.getBoolean("extra_hd", false)
        subtitlesOnly = pref.getBoolean("extra_sub", false)
        movieSortIndex = pref.getInt("extra_movie_sort", 0)
        movieGenreIndex = pref.getInt("extra_movie_genre", 0)
        advancedEnabled = pref.getBoolean("extra_switch", false)

        switchAdvanceSearch.background = ContextCompat.getDrawable(ctx, R.drawable.tab_color_state)
        // The listener is set before performClick, so the programmatic click toggles the switch
        // and runs onSwitchClick. That notifies the activity, stores the flag again and hides the
        // filter rows.
        switchAdvanceSearch.setOnClickListener(this::onSwitchClick)
        if (advancedEnabled) {
            switchAdvanceSearch.performClick()
        }

        // Stored positions index these arrays directly, so the arrays must keep their order and
        // length for saved choices to keep their meaning.
        btn_sort.text = sortOptions[sortIndex]
        if (translateIndex != -1) {
            btn_translate.text = translations[translateIndex]
        }
        if (countryIndex != -1) {
            btn_country.text = countries[countryIndex]
        }
        if (genreIndex != -1) {
            btn_genre.text = genres[genreIndex]
        }
        // Setting isChecked in code doesn't fire the click listener, and the listeners are
        // registered only below anyway.
        chkHd.isChecked = hdOnly
        chkSub.isChecked = subtitlesOnly

        // A stored value outside 0..2 matches no branch and leaves the radio group as inflated.
        when (regionIndex) {
            0 -> radioAll.isChecked = true
            1 -> radioRus.isChecked = true
            2 -> radioEng.isChecked = true
        }

        // The movie buttons always get a label, because their indexes have no -1 state.
        m_btn_sort.text = movieSortOptions[movieSortIndex]
        m_btn_genre.text = movieGenres[movieGenreIndex]

        // Make click listeners
        btn_adv_find.setOnClickListener(this)
        btn_country.setOnClickListener(this)
        btn_genre.setOnClickListener(this)
        btn_sort.setOnClickListener(this)
        btn_translate.setOnClickListener(this)
        chkHd.setOnClickListener(this)
        chkSub.setOnClickListener(this)
        radioAll.setOnClickListener(this)
        radioRus.setOnClickListener(this)
        radioEng.setOnClickListener(this)
        m_btn_genre.setOnClickListener(this)
        m_btn_sort.setOnClickListener(this)

        // themeIndex 0 gives a white filter background; any other value gives a black background
        // and white switch text.
        if (AppSettings.themeIndex == 0) {
            advanceFilters.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        } else {
            advanceFilters.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorBlack))
            switchAdvanceSearch.setTextColor(ContextCompat.getColor(ctx, R.color.colorWhite))
        }

    }
}
