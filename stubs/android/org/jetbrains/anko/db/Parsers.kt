// Stand-in for Anko SQLite (org.jetbrains.anko:anko-sqlite, not served): row parsers that turn
// cursor rows into objects, by constructor (classParser) or by column map (MapRowParser).
package org.jetbrains.anko.db

import android.database.Cursor
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)

// Builds T through its only public constructor, one argument a column in cursor order
fun <T : Any> classParser(clazz: Class<T>): RowParser<T> {
    // Needs exactly one public constructor, while Anko can also choose among several by its
    // ClassParserConstructor annotation.
    val constructor = clazz.declaredConstructors.singleOrNull {
        !it.isSynthetic && Modifier.isPublic(it.modifiers) && it.parameterTypes.none { type -> type.name == "kotlin.jvm.internal.DefaultConstructorMarker" }
    } ?: throw IllegalArgumentException("Can't initialize object parser for ${clazz.name}, no single public constructor")
    @Suppress("UNCHECKED_CAST")
    return ClassParser(constructor as Constructor<T>)
}

private class ClassParser<T>(private val constructor: Constructor<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val types = constructor.parameterTypes
        if (types.size != columns.size) {
            throw IllegalArgumentException(
                "${constructor.declaringClass.name} takes ${types.size} values, the row has ${columns.size}"
            )
        }
        val args = Array(columns.size) { convert(columns[it], types[it]) }
        return constructor.newInstance(*args)
    }

    /**
     * Only Long to Int and Double to Float are converted, while Anko also turns a Long into Short,
     * Byte or Boolean.
     */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value is Long && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
        value is Double && (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) -> value.toFloat()
        else -> value
    }
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> getString(it)
    }
}

private fun Cursor.readMap(): Map<String, Any?> {
    val row = readRow()
    return (0 until columnCount).associate { getColumnName(it) to row[it] }
}

private fun <T> Cursor.rows(parse: Cursor.() -> T): List<T> {
    val list = ArrayList<T>(count)
    if (moveToFirst()) {
        do list.add(parse()) while (moveToNext())
    }
    return list
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = rows { parser.parseRow(readRow()) }

fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = rows { parser.parseRow(readMap()) }

fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    // Wrong row counts throw SQLiteParseException, a RuntimeException, where Anko throws
    // SQLiteException.
    if (count > 1) throw SQLiteParseException("parseOpt: the cursor has $count rows, 0 or 1 expected")
    return if (moveToFirst()) parser.parseRow(readRow()) else null
}

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw SQLiteParseException("parseSingle: the cursor has $count rows, 1 expected")
    moveToFirst()
    return parser.parseRow(readRow())
}

class SQLiteParseException(message: String) : RuntimeException(message)
