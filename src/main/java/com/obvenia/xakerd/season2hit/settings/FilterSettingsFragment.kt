/*
 * Loads the user's news filter from the site, lets the user tick genres and countries in two
 * multi-choice dialogs, and posts the result back. On view creation a background request fetches
 * the settings page with the svid1 cookie and parses it with Jsoup. The parsed page fills
 * genreChecked, countryChecked and the serials/films radio button by position. Each list dialog
 * edits its checked array in place, so a backup is copied first and written back on cancel. Saving
 * turns the ticked indexes into numbered form fields of ids, and both requests share the loading
 * dialog and onRequestFailed.
 */
package com.obvenia.xakerd.season2hit.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup

class FilterSettingsFragment: DialogFragment() {

    /**
     * Created in onCreateView, so it may be touched only after that runs; it is shown before each
     * request and dismissed when the request ends or the view is destroyed.
     */
    private lateinit var progressDialog: LoadingDialog

    val countryNames = arrayOf(
        "Австралия", "Австрия", "Азейрбаджан",
        "Аргентина", "Армения",
        "Беларусь", "Бельгия", "Болгария", "Бразилия",
        "Великобритания", "Венгрия", "Венесуэла", "Вьетнам",
        "Германия",
        "Голландия", "Гонконг", "Греция", "Грузия",
        "Дания",
        "Египет",
        "Израиль", "Индия", "Индонезия", "Иордания", "Иран", "Ирландия", "Исландия", "Испания", "Италия",
        "Казахстан", "Канада", "Катар", "Китай", "Колумбия", "Корея Северная", "Корея Южная", "Куба", "Кыргызстан",
        "Латвия", "Ливан", "Литва", "Люксембург",
        "Малайзия", "Марокко", "Мексика", "Молдова", "Монголия",
        "Нигерия", "Нидерланды", "Новая зеландия", "Норвегия",
        "ОАЭ",
        "Пакистан", "Перу", "Польша", "Португалия", "Пуэрто Рико",
        "Россия", "Румыния",
        "СССР", "Саудовская Аравия", "Сербия", "Сингапур", "Сирия", "Словения", "СССР", "Судан",
        "США",
        "Таиланд", "Тайвань", "Тайланд", "Турция", "Узбекистан", "Украина", "Уругвай",
        "Филиппины", "Финляндия", "Франция",
        "ФРГ",
        "Хорватия",
        "Чехия", "Чехословакия", "Чили", "Швейцария", "Швеция", "Шотландия",
        "Эстония",
        "ЮАР", "Югославия",
        "Япония"
    )
    /**
     * Filled by position from the site's country labels: the i-th label's checked state lands at
     * index i, so countryNames must keep the site's label order.
     */
    val countryChecked = BooleanArray(countryNames.size)
    // Server-side country ids, index-aligned with countryNames
    val countryIds = arrayOf<Int>(
        1,2,97,4,82,
        5,6,7,8,9,
        10,11,90,12,13,
        14,15,16,17,72,
        18,19,81,20,21,
        22,23,24,25,26,
        27,28,29,30,80,
        31,77,32,33,34,
        35,67,69,36,37,
        78,88,96,38,39,
        40,85,75,41,42,
        43,92,44,71,98,
        94,76,47,48,93,
        45,49,46,50,51,
        73,52,53,54,74,
        66,55,56,83,57,
        58,59,60,61,62,
        89,63,64,79,65
    )
    /**
     * Order must match both the site's genre labels and genreIds, because all three are matched by
     * index alone.
     */
    val genreNames = arrayOf(
        "анимационные", "фантастические",
        "фэнтези", "мелодрамы",
        "боевики", "детективы",
        "ужасы", "драмы",
        "криминальные", "отечественные",
        "приключения", "семейные",
        "документальные", "исторические",
        "мистические", "триллеры",
        "комедия", "аниме",
        "Discovery&BBC", "реалити-шоу",
        "театр"
    )
    val genreChecked = BooleanArray(genreNames.size)
    /**
     * Ids run 1 to 21 in list order, so the genre at index i posts id i+1; for example, "ужасы" at
     * index 6 posts 7.
     */
    private val genreIds = arrayOf<Int>(
        1,2,3,4,5,
        6,7,8,9,10,
        11,12,13,14,15,
        16,17,18,19,20,
        21
    )

    /**
     * Snapshot taken each time the genre dialog opens; it holds the ticks to return to if the user
     * cancels.
     */
    var genreBackup = BooleanArray(genreChecked.size)

    var countryBackup = BooleanArray(countryChecked.size)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_update_dialog, container, false)
        progressDialog = LoadingDialog(requireActivity())

        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the loading dialog together with the view, so it cannot outlive the window it was
        // shown over.
        progressDialog.dismissDialog()
    }

    /**
     * A request that fails (no network, a page of another layout) closes the filter with a
     * message rather than leave the wait dialog up; a filter saved unread would clear the site's.
     */
    private val onRequestFailed: (Throwable) -> Unit = {
        activity?.runOnUiThread {
            // The callback can arrive after the fragment was dismissed, and requireActivity would
            // throw once it is detached.
            if (isAdded) {
                Toast.makeText(requireActivity(), "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(ViewIds.country_btn).setOnClickListener(this::showCountryDialog)
        requireView().findViewById<Button>(ViewIds.genre_btn).setOnClickListener(this::showGenreDialog)
        requireView().findViewById<Button>(ViewIds.save_btn).setOnClickListener(this::saveSettings)

        progressDialog.showDialog()
        // Any exception inside the block goes to onRequestFailed on the worker thread: a failed
        // request, a null from !! or an index beyond the arrays.
        doAsync(onRequestFailed) {
            val response = khttp.get(AppHelper.buildUrl(path = "?mod=settings&news-cfg#news-cfg"),
                headers = mapOf("Cookie" to "svid1=" + AppSettings.appSvid1)
            )
            println(response.text)
            val doc = Jsoup.parse(response.text)
            // Reads the fifth settings title block; a checked input in its first label means
            // serials mode, anything else means films.
            val isSerials = doc.body().select("div[class=pgs-settings-second-title]")[4]
                .selectFirst("label")!!.selectFirst("input")!!.hasAttr("checked")
            // The first news block holds the genre labels; the second one, fetched by index [1],
            // holds the country labels.
            doc.body().selectFirst("div[class=pgs-settings-second pgs-settings-newsbl]")!!
                .select("label").forEachIndexed { index, element ->
                genreChecked[index] = element.selectFirst("input")!!.hasAttr("checked")
            }
            doc.body().select("div[class=pgs-settings-second pgs-settings-newsbl]")[1]
                .select("label").forEachIndexed { index, element ->
                    countryChecked[index] = element.selectFirst("input")!!.hasAttr("checked")
                }
            uiThread {
                when{
                    // Exactly one radio button is set, with films as the fallback whenever the
                    // input is not checked.
                    isSerials -> requireView().findViewById<RadioButton>(ViewIds.serials_btn).isChecked = true
                    else -> requireView().findViewById<RadioButton>(ViewIds.films_btn).isChecked = true
                }
                progressDialog.dismissDialog()
            }
        }
    }

    private fun showGenreDialog(anchorView: View) {
        // Copies rather than aliases, because the dialog below writes each toggle straight into
        // genreChecked.
        genreChecked.forEachIndexed{ index, checked ->
            genreBackup[index] = checked
        }
        val builder = AlertDialog.Builder(requireActivity())
        // Passing genreChecked makes the dialog both show the current ticks and store the user's
        // changes.
        builder.setMultiChoiceItems(genreNames, genreChecked, this::onGenreItemChecked)
        // With back and outside taps disabled, the dialog closes only through OK or Cancel, so the
        // backup is always either kept or restored.
        builder.setCancelable(false)
        builder.setTitle("Выберите жанры")
        builder.setPositiveButton("OK", this::onGenreConfirm)
        builder.setNegativeButton("Отменить", this::restoreGenreSelection)
        val dialog = builder.create()
        dialog.show()
    }

    private fun restoreGenreSelection(dialogInterface: DialogInterface, which: Int) {
        // Writes the snapshot back element by element into the same array that the next dialog and
        // saveSettings read.
        genreBackup.forEachIndexed { index, checked ->
            genreChecked[index] = checked
        }
    }

    private fun onGenreItemChecked(dialogInterface: DialogInterface, which: Int, isChecked: Boolean) {
    }

    private fun onGenreConfirm(dialogInterface: DialogInterface, which: Int) {
    }

    private fun saveSettings(anchorView: View) {
        // Read on the UI thread before the background block starts, because views must not be
        // touched from the worker.
        val showGenre = when{
            requireView().findViewById<RadioButton>(ViewIds.serials_btn).isChecked -> "1"
            else -> "0"
        }
        progressDialog.showDialog()
        doAsync(onRequestFailed) {
            val settings = mapOf(
                "showBlockSerial" to "0",
                "showGenre" to showGenre

            )
            // Numbering starts at 1 for each checked genre; for example, ticks at indexes 2 and 6
            // give not_show_genre[1]=3 and not_show_genre[2]=7.
            val genreMap = HashMap<String,String>()
            var counter = 0
            genreChecked.forEachIndexed { index, checked ->
                if (checked) genreMap["not_show_genre[${++counter}]"] = genreIds[index].toString()
            }
            // With nothing ticked, the request still carries a genre field, with the value
            // "empty".
            if (genreMap.size == 0) genreMap["not_show_genre[]"] = "empty"
            val countryMap = HashMap<String,String>()
            // Reset so the country fields are also numbered from 1; for example, ticks at indexes
            // 0 and 3 give not_show_country[1]=1 and not_show_country[2]=4.
            counter = 0
            countryChecked.forEachIndexed { index, checked ->
                if (checked) countryMap["not_show_country[${++counter}]"] = countryIds[index].toString()
            }
            if (countryMap.size == 0) countryMap["not_show_country[]"] = "empty"
            // The three maps use distinct keys, so merging them loses no field.
            val data = settings.plus(genreMap).plus(countryMap)
            // The response is not read, so only a thrown exception reaches onRequestFailed; any
            // reply lets the dialog close as saved.
            khttp.post(AppHelper.buildUrl(path= "ajax.php"),
                headers = mapOf("Cookie" to "svid1=" + AppSettings.appSvid1, "X-Requested-With" to "XMLHttpRequest"),
                data = data
            )
            uiThread {
                progressDialog.dismissDialog()
                dismiss()
            }
        }
    }
    private fun showCountryDialog(anchorView: View) {
        // Same snapshot as for genres, because the country dialog also edits countryChecked in
        // place.
        countryChecked.forEachIndexed { index, checked ->
            countryBackup[index] = checked
        }
        val builder = AlertDialog.Builder(requireActivity())
        // The item callback is not needed for state, since the dialog already updates
        // countryChecked itself.
        builder.setMultiChoiceItems(countryNames, countryChecked, this::onCountryItemChecked)
        builder.setCancelable(false)
        builder.setTitle("Выберите страны")
        builder.setPositiveButton("Ок", this::onCountryConfirm)
        builder.setNegativeButton("Отменить", this::restoreCountrySelection)
        val dialog = builder.create()
        dialog.show()
    }

    private fun onCountryItemChecked(dialogInterface: DialogInterface, which: Int, isChecked: Boolean) {
    }

    private fun onCountryConfirm(dialogInterface: DialogInterface, which: Int) {
    }

    private fun restoreCountrySelection(dialogInterface: DialogInterface, which: Int) {
        // Undoes every toggle made since showCountryDialog took the snapshot.
        countryBackup.forEachIndexed { index, checked ->
            countryChecked[index] = checked
        }
    }


}
