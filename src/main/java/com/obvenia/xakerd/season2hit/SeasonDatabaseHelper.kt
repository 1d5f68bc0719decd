package com.obvenia.xakerd.season2hit

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import k.b.a.k.d_2
import k.b.a.k.e_2
import k.b.a.k.g_2
import k.b.a.k.j_2
import k.b.a.k.m
import k.b.a.k.r
import java.util.UUID

/**
 * The version passed here must match the last branch in onUpgrade. Raising it needs a new branch,
 * and every older branch must gain the new steps too.
 */
class SeasonDatabaseHelper(ctx: Context) : g_2(ctx, "sh2.db", null, 10) {

    override fun onCreate(db: SQLiteDatabase) {
        e_2.c(
            db, "Favorite", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "name" to r.e(),
            "translate" to r.e(),
            "url" to r.e(),
            "number" to r.b()
        )
        e_2.c(
            db, "Mark", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "name" to r.e(),
            "translate" to r.e(),
            "lastDuration" to r.b(),
            "number" to r.b(),
            "endBool" to r.b()
        )
        e_2.c(
            db, "History", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "name" to r.e(),
            "translate" to r.e(),
            "url" to r.e(),
            "message" to r.e()
        )

        createFavoriteMessageTable(db)
        createOfflineVideoTable(db)
        createSeeLaterTable(db)
        createHistoryMovieTable(db)//version 10
        createMarkMovieTable(db)
        createFavoriteMovieTable(db)
        createHistoryChangesTable(db)
        createSyncTriggers(db)
        seedHistoryChanges(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The branches are exclusive ifs, not a fall-through chain. Each one repeats every step
        // from its version up to 10, so a new step must be added to each branch.
        if (oldVersion == 1) {
            createFavoriteMessageTable(db)
            createOfflineVideoTable(db)
            createSeeLaterTable(db)
            migrateUrls(db)
            createMarkMovieTable(db)
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            // Mark already has these columns when built by onCreate. ALTER TABLE ADD COLUMN fails
            // on an existing column, so this runs only on upgrade.
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 2) {
            createOfflineVideoTable(db)
            createSeeLaterTable(db)
            migrateUrls(db)
            createMarkMovieTable(db)
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 3) {
            createSeeLaterTable(db)
            migrateUrls(db)
            createMarkMovieTable(db)
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 4) {
            migrateUrls(db)
            createMarkMovieTable(db)
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 5) {
            createMarkMovieTable(db)
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 6) {
            createFavoriteMovieTable(db)
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 7) {
            createHistoryChangesTable(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
            seedHistoryChanges(db)
            addMarkColumns(db)
            fixMarkNumbers(db)
        }
        if (oldVersion == 8) {
            // Here the columns are filled before the triggers exist, so these updates write no
            // HistoryChanges rows.
            addMarkColumns(db)
            fixMarkNumbers(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
        }
        if (oldVersion == 9) {
            // IF NOT EXISTS in the trigger SQL lets this run again on tables that may already
            // carry some triggers.
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
        }
    }

    private fun createFavoriteMessageTable(db: SQLiteDatabase) {
        e_2.c(
            db, "FavoriteMessage", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "message" to r.e(),
            "oldMessage" to r.e()
        )

        // Favorite must already exist. Each existing favourite gets one FavoriteMessage row with
        // empty messages. On a fresh database Favorite is empty, so none are added.
        val favorites = j_2.g(e_2.g(db, "Favorite"), "number", null, 2, null).d { m.b(it, d_2.c(Favorite::class.java)) }

        favorites.forEach {
            e_2.f(
                db, "FavoriteMessage",
                "idSerial" to it.idSerial,
                "message" to "",
                "oldMessage" to ""
            )
        }
    }

    private fun createOfflineVideoTable(db: SQLiteDatabase) {
        e_2.c(
            db, "OfflineVideo", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "url" to r.e(),
            "name" to r.e(),
            "lastDuration" to r.b()
        )
    }

    private fun createSeeLaterTable(db: SQLiteDatabase) {
        e_2.c(
            db, "SeeLater", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idSerial" to r.b(),
            "name" to r.e(),
            "url" to r.e()
        )
    }

    private fun createMarkMovieTable(db: SQLiteDatabase) {
        e_2.c(
            db, "MarkMovie", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "idMovie" to r.b(),
            "translateId" to r.b(),
            "lastDuration" to r.b(),
            "qualty" to r.e()
        )
    }

    private fun createHistoryMovieTable(db: SQLiteDatabase) {
        e_2.c(
            db, "HistoryMovie", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "movieId" to r.b(),
            "translateId" to r.b(),
            "data" to r.e(),
            "name" to r.e(),
            "original_name" to r.e()
        )
    }

    private fun createFavoriteMovieTable(db: SQLiteDatabase) {
        e_2.c(
            db, "FavoriteMovie", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "movieId" to r.b(),
            "translateId" to r.b(),
            "data" to r.e(),
            "name" to r.e(),
            "original_name" to r.e()
        )
    }

    private fun createHistoryChangesTable(db: SQLiteDatabase) {
        e_2.c(
            db, "HistoryChanges", true,
            "_id" to r.b().a(r.d()).a(r.a()),
            "tableName" to r.e().a(r.c()),
            "tableId" to r.b().a(r.c()),
            "action" to r.b().a(r.c()),
            "hash" to r.e().a(r.c()),
            "sync" to r.b().a(r.c())
        )
    }

    private fun createInsertTrigger(db: SQLiteDatabase, tab: String) {
        // The hash is built as a version-4 UUID-shaped string: 8-4-4-4-12 hex digits. The third
        // group starts with '4', and the fourth starts with one of 8, 9, a or b. substr(...,2)
        // drops one hex digit from 4 so the group stays 4 long.
        val trigger = """
            CREATE TRIGGER IF NOT EXISTS ${tab}insertTrigger 
               AFTER INSERT 
               ON $tab
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$tab', new._id, 0, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))), 0);
            END;
        """.trimIndent()
        db.execSQL(trigger)
    }

    private fun createUpdateTrigger(db: SQLiteDatabase, tab: String) {
        val update = """
            CREATE TRIGGER IF NOT EXISTS ${tab}updateTrigger 
               AFTER UPDATE 
               ON $tab
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$tab', new._id, 1, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))), 0);
            END;
        """.trimIndent()
        db.execSQL(update)
    }

    private fun createDeleteTrigger(db: SQLiteDatabase, tab: String) {
        val delete = """
            CREATE TRIGGER IF NOT EXISTS ${tab}deleteTrigger 
               AFTER DELETE 
               ON $tab
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$tab', old._id, 2, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))) , 0);
            END;
        """.trimIndent()
        db.execSQL(delete)
    }

    // Every insert, update and delete on these tables is logged into HistoryChanges
    private fun createSyncTriggers(db: SQLiteDatabase) {
        // Table names are spliced into SQL text, so they must come from this fixed list. Each
        // table gets three triggers named like FavoriteinsertTrigger.
        val listTab = listOf("Favorite", "FavoriteMovie", "SeeLater", "MarkMovie", "Mark", "History", "HistoryMovie")
        listTab.forEach { tab ->
            createInsertTrigger(db, tab)
            createUpdateTrigger(db, tab)
            createDeleteTrigger(db, tab)
        }
    }

    private fun seedHistoryChanges(db: SQLiteDatabase) {
        // Rows that existed before the triggers are logged as inserts (action 0), so they are
        // handled like new rows. The hash uses the same UUID format as the triggers. Inserting
        // into HistoryChanges fires none of the triggers, since it carries none itself.
        val favorites = j_2.g(e_2.g(db, "Favorite"), "_id", null, 2, null).d { m.b(it, d_2.c(Favorite::class.java)) }
        favorites.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "Favorite",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val favoritesMovie = j_2.g(e_2.g(db, "FavoriteMovie"), "_id", null, 2, null).d { m.b(it, d_2.c(FavoriteMovie::class.java)) }
        favoritesMovie.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "FavoriteMovie",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val marks = j_2.g(e_2.g(db, "Mark"), "_id", null, 2, null).d { m.b(it, d_2.c(MarkOld::class.java)) }
        marks.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "Mark",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val marksMovie = j_2.g(e_2.g(db, "MarkMovie"), "_id", null, 2, null).d { m.b(it, d_2.c(MarkMovie::class.java)) }
        marksMovie.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "MarkMovie",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val seeLater = j_2.g(e_2.g(db, "SeeLater"), "_id", null, 2, null).d { m.b(it, d_2.c(SeeLater::class.java)) }
        seeLater.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "SeeLater",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val history = j_2.g(e_2.g(db, "History"), "_id", null, 2, null).d { m.b(it, d_2.c(History::class.java)) }
        history.forEach {
            e_2.f(
                db, "HistoryChanges",
                "tableName" to "History",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
    }

    // Full site URLs are cut down to the path after ".ru/"
    private fun migrateUrls(db: SQLiteDatabase) {
        e_2.g(db, "Favorite").d { cursor ->
            val list = m.b(cursor, d_2.c(Favorite::class.java))
            list.forEach {
                val temp: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    temp = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                // The update matches on idSerial, so every row sharing that idSerial gets this
                // URL.
                e_2.j(
                    db, "Favorite",
                    "url" to temp
                ).c(" idSerial = ${it.idSerial} ").a()
            }
        }

        e_2.g(db, "History").d { cursor ->
            val list = m.b(cursor, d_2.c(History::class.java))
            list.forEach {
                val temp: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    temp = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                e_2.j(
                    db, "History",
                    "url" to temp
                ).c(" idSerial = ${it.idSerial} ").a()
            }
        }

        e_2.g(db, "SeeLater").d { cursor ->
            val list = m.b(cursor, d_2.c(SeeLater::class.java))
            list.forEach {
                val temp: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    temp = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                e_2.j(
                    db, "SeeLater",
                    "url" to temp
                ).c(" idSerial = ${it.idSerial} ").a()
            }
        }
    }

    private fun addMarkColumns(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE Mark ADD COLUMN number INTEGER;")
        // SQLite only allows a NOT NULL column to be added with a non-null default. Existing rows
        // get 0.
        db.execSQL("ALTER TABLE Mark ADD COLUMN endBool INTEGER NOT NULL DEFAULT 0;")
    }

    // Fills the episode number of each mark from the number in its name
    private fun fixMarkNumbers(db: SQLiteDatabase) {
        val marks = e_2.g(db, "Mark").d {
            m.b(
                it, d_2.c(Mark::class.java)
            )
        }
        marks.forEach { mark ->
            val temp = if (mark.name.isNotEmpty())
                // The number is the digit run followed by a space and the escaped word. A name
                // with no match, or an empty name, gives 0. A digit run beyond Int range makes
                // toInt throw.
                Regex("(\\d+) \u0421\u0435\u0440\u0438\u044f").find(mark.name)?.groupValues?.get(1)?.toInt() ?: 0
            else
                0

            // Rows are updated one by one by _id, so marks that share a name each get their own
            // write.
            e_2.j(
                db, "Mark",
                "number" to temp
            )
                .c("_id = ${mark._id}")
                .a()
        }
    }

    companion object {

        private var instance: SeasonDatabaseHelper? = null

        @Synchronized
        fun getInstance(ctx: Context): SeasonDatabaseHelper {
            if (instance == null) {
                // The application context is held rather than the caller's context, since the
                // instance lives as long as the process.
                instance = SeasonDatabaseHelper(
                    ctx.applicationContext
                )
            }
            return instance!!
        }
    }
}
