/*
 * Creates and migrates the SQLite database "sh2.db" at schema version 10 through Anko's
 * ManagedSQLiteOpenHelper, and hands out one shared helper for it. onCreate builds the whole
 * schema in one pass. onUpgrade picks the single branch that matches the stored version and runs
 * every step that version lacks, in that branch's order. SQL triggers on seven of the tables write
 * an entry into HistoryChanges for each insert, update and delete, with a random hash and sync set
 * to 0. Table and trigger creation use IF NOT EXISTS, but the column additions and the row inserts
 * are not guarded, so each branch must run them only once.
 */
package com.obvenia.xakerd.season2hit

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.util.UUID

/**
 * Android calls onCreate when the file has no schema yet, and calls onUpgrade with the stored
 * version when that version is below 10.
 */
class SeasonDatabaseHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "sh2.db", null, 10) {

    /**
     * On a fresh install every table starts empty, so the FavoriteMessage copy and the
     * HistoryChanges seeding below insert no rows. Mark is created here already holding number and
     * endBool, which is why addMarkColumns is not called on this path.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
            "Favorite", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "name" to TEXT,
            "translate" to TEXT,
            "url" to TEXT,
            "number" to INTEGER
        )
        db.createTable(
            "Mark", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "name" to TEXT,
            "translate" to TEXT,
            "lastDuration" to INTEGER,
            "number" to INTEGER,
            "endBool" to INTEGER
        )
        db.createTable(
            "History", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "name" to TEXT,
            "translate" to TEXT,
            "url" to TEXT,
            "message" to TEXT
        )

        createFavoriteMessageTable(db)
        createOfflineVideoTable(db)
        createSeeLaterTable(db)
        createHistoryMovieTable(db)//version 10
        createMarkMovieTable(db)
        createFavoriteMovieTable(db)
        createHistoryChangesTable(db)
        // Every table in the trigger list, HistoryMovie included, has to exist before this call,
        // because SQLite rejects a trigger on a missing table.
        createSyncTriggers(db)
        seedHistoryChanges(db)
    }

    /**
     * The branches do not build on each other: each one lists all the steps for its own start
     * version, and oldVersion equals exactly one of them, so only that branch runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A stored version of 1 runs all twelve steps. migrateUrls runs before the triggers exist,
        // so its URL rewrites leave no HistoryChanges rows. fixMarkNumbers runs after
        // createSyncTriggers, so each of its updates on Mark logs an action-1 row.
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
            // seedHistoryChanges has already read Mark before this point, while the table still
            // lacked number and endBool.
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
            // In this branch the Mark column steps run before createSyncTriggers, the reverse of
            // the order in the earlier branches.
            addMarkColumns(db)
            fixMarkNumbers(db)
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
        }
        if (oldVersion == 9) {
            // createSyncTriggers still visits all seven tables. IF NOT EXISTS skips any trigger
            // whose name is already taken, so only the missing ones are added.
            createHistoryMovieTable(db)//version 10
            createSyncTriggers(db)
        }
    }

    private fun createFavoriteMessageTable(db: SQLiteDatabase) {
        db.createTable(
            "FavoriteMessage", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "message" to TEXT,
            "oldMessage" to TEXT
        )

        // Adds one FavoriteMessage row per existing favorite, in number order, with empty message
        // and oldMessage. Only the CREATE is guarded, so a second call would insert a second set
        // of rows.
        val favorites = db.select("Favorite").orderBy("number").exec { parseList(classParser<Favorite>()) }

        favorites.forEach {
            db.insert(
                "FavoriteMessage",
                "idSerial" to it.idSerial,
                "message" to "",
                "oldMessage" to ""
            )
        }
    }

    private fun createOfflineVideoTable(db: SQLiteDatabase) {
        db.createTable(
            "OfflineVideo", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "url" to TEXT,
            "name" to TEXT,
            "lastDuration" to INTEGER
        )
    }

    private fun createSeeLaterTable(db: SQLiteDatabase) {
        db.createTable(
            "SeeLater", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idSerial" to INTEGER,
            "name" to TEXT,
            "url" to TEXT
        )
    }

    private fun createMarkMovieTable(db: SQLiteDatabase) {
        db.createTable(
            "MarkMovie", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "idMovie" to INTEGER,
            "translateId" to INTEGER,
            "lastDuration" to INTEGER,
            "qualty" to TEXT
        )
    }

    private fun createHistoryMovieTable(db: SQLiteDatabase) {
        db.createTable(
            "HistoryMovie", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "movieId" to INTEGER,
            "translateId" to INTEGER,
            "data" to TEXT,
            "name" to TEXT,
            "original_name" to TEXT
        )
    }

    private fun createFavoriteMovieTable(db: SQLiteDatabase) {
        db.createTable(
            "FavoriteMovie", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "movieId" to INTEGER,
            "translateId" to INTEGER,
            "data" to TEXT,
            "name" to TEXT,
            "original_name" to TEXT
        )
    }

    /**
     * The triggers write action 0 for an insert, 1 for an update and 2 for a delete. Every row
     * written in this helper starts with sync 0.
     */
    private fun createHistoryChangesTable(db: SQLiteDatabase) {
        db.createTable(
            "HistoryChanges", true,
            "_id" to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            "tableName" to TEXT + NOT_NULL,
            "tableId" to INTEGER + NOT_NULL,
            "action" to INTEGER + NOT_NULL,
            "hash" to TEXT + NOT_NULL,
            "sync" to INTEGER + NOT_NULL
        )
    }

    private fun createInsertTrigger(db: SQLiteDatabase, table: String) {
        // The hash expression builds a version-4 style UUID from random bytes: hex groups of 8, 4,
        // 4, 4 and 12 digits, where the third group starts with 4 and the fourth starts with one
        // of 8, 9, a or b. The trigger name is the table name plus "insertTrigger", for example
        // FavoriteinsertTrigger, and the row id comes from new._id.
        val trigger = """
            CREATE TRIGGER IF NOT EXISTS ${table}insertTrigger 
               AFTER INSERT 
               ON $table
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$table', new._id, 0, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))), 0);
            END;
        """.trimIndent()
        db.execSQL(trigger)
    }

    private fun createUpdateTrigger(db: SQLiteDatabase, table: String) {
        // Works like the insert trigger, with action 1. new._id is the row's id after the update.
        val update = """
            CREATE TRIGGER IF NOT EXISTS ${table}updateTrigger 
               AFTER UPDATE 
               ON $table
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$table', new._id, 1, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))), 0);
            END;
        """.trimIndent()
        db.execSQL(update)
    }

    private fun createDeleteTrigger(db: SQLiteDatabase, table: String) {
        // A deleted row has no new row, so the id is taken from old._id, and action is 2.
        val delete = """
            CREATE TRIGGER IF NOT EXISTS ${table}deleteTrigger 
               AFTER DELETE 
               ON $table
            BEGIN
             INSERT INTO HistoryChanges (tableName, tableId, action, hash, sync) 
             VALUES('$table', old._id, 2, (lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || substr(lower(hex(randomblob(2))),2) || '-' || substr('89ab',abs(random()) % 4 + 1, 1) || substr(lower(hex(randomblob(2))),2) || '-' || lower(hex(randomblob(6)))) , 0);
            END;
        """.trimIndent()
        db.execSQL(delete)
    }

    // Every insert, update and delete on these tables is logged into HistoryChanges
    private fun createSyncTriggers(db: SQLiteDatabase) {
        // Each name is spliced straight into the trigger SQL, so entries must be plain table
        // names. Each table gets three triggers, 21 in all.
        val tables = listOf("Favorite", "FavoriteMovie", "SeeLater", "MarkMovie", "Mark", "History", "HistoryMovie")
        tables.forEach { table ->
            createInsertTrigger(db, table)
            createUpdateTrigger(db, table)
            createDeleteTrigger(db, table)
        }
    }

    /**
     * Logs one action-0 row for each existing row of six tables, in _id order, so data written
     * before the triggers existed is recorded too. HistoryMovie is not seeded. The hash here comes
     * from java.util.UUID instead of the SQL expression, but has the same 36-character layout.
     */
    private fun seedHistoryChanges(db: SQLiteDatabase) {
        val favorites = db.select("Favorite").orderBy("_id").exec { parseList(classParser<Favorite>()) }
        favorites.forEach {
            db.insert(
                "HistoryChanges",
                "tableName" to "Favorite",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val favoritesMovie = db.select("FavoriteMovie").orderBy("_id").exec { parseList(classParser<FavoriteMovie>()) }
        favoritesMovie.forEach {
            db.insert(
                "HistoryChanges",
                "tableName" to "FavoriteMovie",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        // Mark rows are parsed with MarkOld here, while fixMarkNumbers uses Mark. In every upgrade
        // branch that seeds, this step runs before addMarkColumns.
        val marks = db.select("Mark").orderBy("_id").exec { parseList(classParser<MarkOld>()) }
        marks.forEach {
            db.insert(
                "HistoryChanges",
                "tableName" to "Mark",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val marksMovie = db.select("MarkMovie").orderBy("_id").exec { parseList(classParser<MarkMovie>()) }
        marksMovie.forEach {
            db.insert(
                "HistoryChanges",
                "tableName" to "MarkMovie",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val seeLater = db.select("SeeLater").orderBy("_id").exec { parseList(classParser<SeeLater>()) }
        seeLater.forEach {
            db.insert(
                "HistoryChanges",
                "tableName" to "SeeLater",
                "tableId" to it._id,
                "action" to 0,
                "hash" to UUID.randomUUID().toString(),
                "sync" to 0
            )
        }
        val history = db.select("History").orderBy("_id").exec { parseList(classParser<History>()) }
        history.forEach {
            db.insert(
                "HistoryChanges",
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
        // parseList copies the whole cursor into a list before any update runs. Only URLs
        // containing the fixed prefix change: everything up to and including the first ".ru/" is
        // dropped, so a URL ending in ".ru/abc.html" becomes "abc.html". Other rows are skipped
        // through return@forEach.
        db.select("Favorite").exec {
            val list = parseList(classParser<Favorite>())
            list.forEach {
                val path: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    path = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                // The update matches on idSerial, not _id, so every Favorite row with that
                // idSerial gets this path.
                db.update(
                    "Favorite",
                    "url" to path
                ).whereArgs(" idSerial = ${it.idSerial} ").exec()
            }
        }

        db.select("History").exec {
            val list = parseList(classParser<History>())
            list.forEach {
                val path: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    path = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                // As with Favorite, all History rows that share the idSerial are rewritten
                // together.
                db.update(
                    "History",
                    "url" to path
                ).whereArgs(" idSerial = ${it.idSerial} ").exec()
            }
        }

        db.select("SeeLater").exec {
            val list = parseList(classParser<SeeLater>())
            list.forEach {
                val path: String
                if (it.url.indexOf("http://seasonvar.ru") != -1) {
                    path = it.url.substring(it.url.indexOf(".ru/") + 4)
                } else
                    return@forEach
                db.update(
                    "SeeLater",
                    "url" to path
                ).whereArgs(" idSerial = ${it.idSerial} ").exec()
            }
        }
    }

    /**
     * ALTER TABLE ADD COLUMN fails if the column already exists, so this must only run against a
     * Mark table created without these columns. Existing rows get number NULL, which
     * fixMarkNumbers fills in, and endBool 0.
     */
    private fun addMarkColumns(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE Mark ADD COLUMN number INTEGER;")
        db.execSQL("ALTER TABLE Mark ADD COLUMN endBool INTEGER NOT NULL DEFAULT 0;")
    }

    // Fills the episode number of each mark from the number in its name
    private fun fixMarkNumbers(db: SQLiteDatabase) {
        val marks = db.select("Mark").exec {
            parseList(classParser<Mark>())
        }
        marks.forEach { mark ->
            val number = if (mark.name.isNotEmpty())
                // The pattern captures the digits just before a space followed by a fixed word,
                // and find uses only the first match. For example, "7" followed by that word gives
                // 7. No match gives 0 through the elvis operator.
                Regex("(\\d+) \u0421\u0435\u0440\u0438\u044f").find(mark.name)?.groupValues?.get(1)?.toInt() ?: 0
            else
                0

            // Matching on _id rewrites only this one mark.
            db.update(
                "Mark",
                "number" to number
            )
                .whereArgs("_id = ${mark._id}")
                .exec()
        }
    }

    companion object {

        private var instance: SeasonDatabaseHelper? = null

        /**
         * Synchronized so that concurrent first calls create only one helper. The application
         * context is stored so the long-lived helper does not keep the caller's Context.
         */
        @Synchronized
        fun getInstance(ctx: Context): SeasonDatabaseHelper {
            if (instance == null) {
                instance = SeasonDatabaseHelper(
                    ctx.applicationContext
                )
            }
            return instance!!
        }
    }
}

/**
 * Lets any Context reach the shared helper as context.database. Each read goes through
 * getInstance, so it never creates a second helper.
 */
val Context.database: SeasonDatabaseHelper
    get() = SeasonDatabaseHelper.getInstance(applicationContext)
