/*
 * Stores and looks up watched marks in two SQLite tables through Anko's select and insert helpers.
 * Mark rows cover series episodes, keyed by season id, a numbered name and a translation name.
 * MarkMovie rows cover movies, keyed by movie id, translation id and quality. The series methods
 * read their keys from SeasonState, so that state must be set before they are called, and episode
 * index i maps to name and number i + 1. The check and query methods run one select per index and
 * return results aligned with those indexes, while the getOrCreate methods insert a row only when
 * none matches.
 */
package com.obvenia.xakerd.season2hit.controller

import android.content.Context
import android.database.Cursor
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.VideoInfo
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.select

object MarkController {

    @JvmStatic
    fun checkSerials(ctx: Context, size:Int):ArrayList<Boolean>{
        // Holds one Boolean per episode in order, so position 0 tells whether the episode named
        // with 1 has a mark.
        val markIndexes:ArrayList<Boolean> = ArrayList()
        ctx.database.use {
            // A size of zero or less returns an empty list.
            if(size > 0)
                for(i in 1..size) {
                    select("Mark").whereArgs(
                            """
                idSerial=${SeasonState.seasonId.toInt()} and name="$i Серия" and translate={translate}
                """.trimIndent(), "translate" to "${SeasonState.translateName}").exec {
                        // count is the cursor's row count, so any match, including duplicate rows,
                        // gives true.
                        markIndexes.add(count > 0)
                    }
                }
        }
        return markIndexes
    }

    @JvmStatic
    fun checkMovieQualities(ctx: Context, size:Int):ArrayList<Boolean>{
        val markIndexes:ArrayList<Boolean> = ArrayList()
        ctx.database.use {
            if(size > 0)
                // The quality for index i comes from SeasonState, so the returned list lines up
                // with SeasonState's quality order.
                for(i in 0 until size) {
                    select("MarkMovie").whereArgs(
                            """
               idMovie=${SeasonState.movieId} and translateId=${SeasonState.movieTranslateId} and qualty={quality}
                """.trimIndent(), "quality" to "${SeasonState.getMovieQuality(i)}").exec {
                        markIndexes.add(count > 0)
                    }
                }
        }
        return markIndexes
    }

    @JvmStatic
    fun getOrCreateMovieMark(ctx: Context, idMovie:Int, translate:Int, quality:String):Long{
        // Stays 0 only if rows match but moveToFirst fails.
        var id:Long = 0

        ctx.database.use {
           select("MarkMovie").whereArgs("""
                idMovie=$idMovie and translateId=$translate and qualty={quality}
                """.trimIndent(), "quality" to quality).exec {
                if(count == 0){
                    // insertOrThrow returns the new row id and throws on a failed insert rather
                    // than returning -1.
                    id = insertOrThrow("MarkMovie",Pair("idMovie",idMovie), Pair("translateId",translate), Pair("qualty",quality))
                }else if(moveToFirst()){
                    // select with no column list returns every column, so this reads the first
                    // column of the first matching row and depends on the table's column order.
                    id = getLong(0)
                }
            }
        }
        return id
    }

    @JvmStatic
    fun getOrCreateSerialMark(ctx: Context, index:Int):Long{
        var id:Long = 0
            ctx.database.use {
                val serialId = SeasonState.seasonId.toInt()
                select("Mark").whereArgs("""
                idSerial=$serialId and name="${index + 1} Серия" and translate={translate}
                """.trimIndent(), "translate" to "${SeasonState.translateName}").exec {
                    if(count == 0){
                        // For example, index 2 stores the name "3 Серия" and the number 3, which
                        // is the same name the lookup above searched for.
                        id = insertOrThrow("Mark",
                                Pair("idSerial", serialId), Pair("name", "${index + 1} Серия"),Pair("translate",SeasonState.translateName),Pair("number",index + 1))
                    }
                    else if(moveToFirst()){
                        id = getLong(0)
                    }
                }
            }
        return id
    }

    @JvmStatic
    fun getOrCreateSerialMarkWithAction(ctx: Context, index:Int, action: () -> Unit):Long{
        var id:Long = 0

        ctx.database.use {
            val serialId = SeasonState.seasonId.toInt()
            select("Mark").whereArgs("""
                idSerial=$serialId and name="${index + 1} Серия" and translate={translate}
                """.trimIndent(), "translate" to "${SeasonState.translateName}").exec {
                if(count == 0){
                    id = insertOrThrow("Mark",
                            Pair("idSerial", serialId), Pair("name", "${index + 1} Серия"),Pair("translate",SeasonState.translateName),Pair("number",index + 1))
                    // action runs only when a new mark was inserted, not when one already existed,
                    // and it runs while the database block is still open.
                    action.invoke()
                }
                else if(moveToFirst()){
                    id = getLong(0)
                }
            }
        }
        return id
    }

    fun queryIndex(ctx: Context, size:Int, action: (Cursor, Int) -> Unit):Int{
        // Returns -1 when size is zero or less, or when no index matches.
        var lastWatchedIndex = -1
        ctx.database.use {
            if(size>0)
                for(i in 0 until size) {
                    select("Mark").whereArgs(
                            """
                idSerial=${SeasonState.seasonId.toInt()} and name="${i + 1} Серия" and translate={translate}
                """.trimIndent(), "translate" to "${SeasonState.translateName}").exec {
                        // action receives every cursor, empty or not, together with its index,
                        // before the match check.
                        action.invoke(this, i)
                        if (count > 0)
                            // Later indexes overwrite earlier ones, so the result is the highest
                            // matched index. For example, with size 5 and marks at indexes 0 and
                            // 3, the result is 3.
                            lastWatchedIndex = i
                    }
                }
        }
        return lastWatchedIndex
    }

    fun updateMovieQualities(ctx: Context, videos:ArrayList<VideoInfo>, idMovie:Int, translate:Int){
        ctx.database.use {
            val size = videos.size
            if (size > 0)
                for (i in 0 until size) {
                    select("MarkMovie").whereArgs(
                            """
                idMovie=$idMovie and translateId=$translate and  qualty ={quality}
                """.trimIndent(), "quality" to "${videos[i].name}").exec {
                        // Writes the result into each VideoInfo in place, and nothing is returned,
                        // so callers read isMark afterward.
                        videos[i].isMark = count > 0
                    }
                }
        }
    }
}
