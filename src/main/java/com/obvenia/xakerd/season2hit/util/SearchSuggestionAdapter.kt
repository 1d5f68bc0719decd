/*
 * Fills a search view's suggestion list from a remote autocomplete endpoint. When filtering runs,
 * runQueryOnBackgroundThread builds a SuggestionCursor, whose constructor makes a blocking HTTP
 * GET and parses the JSON into two parallel lists of suggestion texts and URLs. The adapter keeps
 * the latest cursor so that, when a row is picked, getSuggestion and getUrl can look up its text
 * and URL by the same position. SimpleCursorAdapter binds the cursor's "result" column into each
 * row's text1 view.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.database.AbstractCursor
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import androidx.cursoradapter.widget.SimpleCursorAdapter
import org.json.JSONObject
import java.net.URLEncoder

class SearchSuggestionAdapter(private val context: Context, private val highlightRows: Boolean) : SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null, FROM_COLUMNS, TO_IDS, 0) {

    /**
     * getSuggestion and getUrl throw until runQueryOnBackgroundThread has run at least once.
     */
    private lateinit var cursor: SuggestionCursor

    override fun runQueryOnBackgroundThread(constraint: CharSequence?): Cursor {
        // Replacing the field here means getSuggestion and getUrl read from the most recently
        // built cursor.
        cursor = SuggestionCursor(constraint, context)
        return cursor
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent)
        if (highlightRows) {
            // Rows get a white background only when highlightRows is true; otherwise the layout's
            // default is kept.
            row.setBackgroundResource(android.R.color.white)
        }
        return row
    }

    /**
     * position must be below the latest cursor's count, or this throws IndexOutOfBoundsException.
     */
    fun getSuggestion(position: Int): String {
        return cursor.suggestions[position]
    }

    fun getUrl(position: Int): String {
        return cursor.urls[position]
    }

    private inner class SuggestionCursor(query: CharSequence?, context: Context) : AbstractCursor() {

        /**
         * suggestions and urls stay the same length and index-aligned, because both are appended
         * together for each kept entry.
         */
        val suggestions: ArrayList<String> = ArrayList()
        val urls: ArrayList<String> = ArrayList()

        override fun getColumnNames(): Array<String> {
            return COLUMN_NAMES
        }

        override fun getCount(): Int {
            return suggestions.size
        }

        override fun isNull(column: Int): Boolean {
            return false
        }

        override fun getString(column: Int): String {
            when (column) {
                // position is the cursor's current row, set by AbstractCursor's moveTo methods
                // before the adapter reads a column.
                SUGGESTION_COLUMN -> return suggestions[position]
                else -> throw UnsupportedOperationException("unimplemented")
            }
        }

        override fun getShort(column: Int): Short {
            throw UnsupportedOperationException("unimplemented")
        }

        override fun getInt(column: Int): Int {
            throw UnsupportedOperationException("unimplemented")
        }

        override fun getLong(column: Int): Long {
            when (column) {
                // The row id is simply the row index.
                _ID_COLUMN -> return position.toLong()
                else -> throw UnsupportedOperationException("unimplemented")
            }
        }

        override fun getFloat(column: Int): Float {
            throw UnsupportedOperationException("unimplemented")
        }

        override fun getDouble(column: Int): Double {
            throw UnsupportedOperationException("unimplemented")
        }

        init {
            // A null or empty query sends no request and gives a cursor with zero rows.
            if (query != null && query.isNotEmpty()) {
                val response = khttp.get(AppHelper.buildUrl(path = "autocomplete.php?query=" + URLEncoder.encode(query.toString(), "utf-8"), swipe = false)).text
                val json = JSONObject(response)

                if (!json.isNull("suggestions")) {
                    val suggestionsJson = json.getJSONObject("suggestions")
                    val values = suggestionsJson.getJSONArray("valu")
                    // The URLs come from the top-level "data" array, not from inside
                    // "suggestions", and are paired with the values by index i.
                    val urlArray = json.getJSONArray("data")
                    val length = values.length()
                    if (length > 0) {
                        for (i in 0 until length) {
                            val suggestion = values.getString(i)
                            // Entries whose first character is '<' are dropped together with their
                            // URL; for example "<b>x" is skipped while "a<b" is kept.
                            if (suggestion.indexOf('<') != 0) {
                                suggestions.add(suggestion)
                                urls.add(urlArray.getString(i))
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val _ID_COLUMN = 0
        private const val SUGGESTION_COLUMN = 1
        private val FROM_COLUMNS = arrayOf("result")
        private val TO_IDS = intArrayOf(android.R.id.text1)
        private val COLUMN_NAMES = arrayOf("_id", "result")
    }

}
