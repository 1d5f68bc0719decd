// Stand-in for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served): table creation, insert,
// update, delete, select and transactions over android.database.sqlite.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SqlType(val name: String, private val modifiers: String = "") {
    operator fun plus(m: SqlTypeModifier) = SqlType(name, "$modifiers ${m.modifier}")
    override fun toString() = name + modifiers
}

class SqlTypeModifier(val modifier: String)

val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val NOT_NULL = SqlTypeModifier("NOT NULL")
val AUTOINCREMENT = SqlTypeModifier("AUTOINCREMENT")

enum class SqlOrderDirection { ASC, DESC }

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    // Backticks inside tableName are not doubled, unlike Anko, which escapes them before quoting
    // the name.
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot`$tableName`(", ");") { "${it.first} ${it.second}" })
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.insertOrThrow(tableName: String, vararg values: Pair<String, Any?>): Long =
    insertOrThrow(tableName, null, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int =
    delete(tableName, applyArguments(whereClause, args), null)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        // In both builders a later where call replaces the earlier one, while Anko throws once a
        // selection has been applied.
        selection = applyArguments(select, args)
        return this
    }

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, selectionArgs)
}

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null
    private val orderBy = mutableListOf<String>()
    private val addedColumns = mutableListOf<String>()

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        selection = applyArguments(select, args)
        return this
    }

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    // Adds a column (or an expression such as "sum(x) as Sum") to the selected ones
    fun column(name: String): SelectQueryBuilder {
        addedColumns += name
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy += if (direction == SqlOrderDirection.DESC) "$value DESC" else value
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val selected = columns.toList() + addedColumns
        val cursor = db.query(
            tableName, if (selected.isEmpty()) null else selected.toTypedArray(), selection, selectionArgs,
            null, null, orderBy.joinToString(", ").ifEmpty { null }
        )
        return cursor.use { it.f() }
    }
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().apply {
    for ((key, value) in this@toContentValues) {
        // Values of other types, Short and Byte among them, are stored as their toString text,
        // while Anko stores those two as numbers and throws for unsupported types.
        when (value) {
            null -> putNull(key)
            is Boolean -> put(key, if (value) 1 else 0)
            is ByteArray -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

// Replaces each {name} in the clause by its value; strings are quoted and escaped
internal fun applyArguments(clause: String, args: Array<out Pair<String, Any>>): String {
    var result = clause
    for ((name, value) in args) {
        val sql = when (value) {
            is String -> "'" + value.replace("'", "''") + "'"
            is Boolean -> if (value) "1" else "0"
            else -> value.toString()
        }
        // A {name} with no matching argument stays in the SQL as written, while Anko throws when a
        // placeholder has no value.
        result = result.replace("{$name}", sql)
    }
    return result
}
