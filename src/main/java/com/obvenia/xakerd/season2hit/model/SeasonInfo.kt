/*
 * Holds one season's details as mutable properties with empty defaults, so an instance can be
 * created empty and filled field by field. equals and hashCode are written by hand because the
 * generated data class versions would compare the actors and tags arrays by reference. Both
 * methods cover the same fields, which keeps equal objects hashing alike for use in sets and maps.
 */
package com.obvenia.xakerd.season2hit.model

data class SeasonInfo(
    var idSerial: String = "",
    var idFilm: String = "",
    var nameFilm: String = "",
    var urlSerial: String = "",
    var serialDescription: String = "",
    var additionalInfo: String = "",
    var secureMark: String = "",
    var secureInt: Int = 0,
    var translate: String = "",
    var currTime: String = "",
    var isDefault: Boolean = false,
    var dayForNext: String = "",
    var dayInfo: String = "",
    var actors: Array<String> = emptyArray(),
    var tags: Array<String> = emptyArray(),
    val isNew: Boolean = false
) {
    // Arrays are compared by content; dayForNext, dayInfo and isNew are not part of equality
    override fun equals(other: Any?): Boolean {
        // The same reference is equal at once, without comparing any fields.
        if (this === other) return true
        // A null or an object of any other class is never equal.
        if (javaClass != other?.javaClass) return false

        // The check above guarantees this cast succeeds, so the fields of other can be read
        // directly.
        other as SeasonInfo

        if (idSerial != other.idSerial) return false
        if (idFilm != other.idFilm) return false
        if (nameFilm != other.nameFilm) return false
        if (urlSerial != other.urlSerial) return false
        if (serialDescription != other.serialDescription) return false
        if (additionalInfo != other.additionalInfo) return false
        if (secureMark != other.secureMark) return false
        if (secureInt != other.secureInt) return false
        if (translate != other.translate) return false
        if (currTime != other.currTime) return false
        if (isDefault != other.isDefault) return false
        if (!actors.contentEquals(other.actors)) return false
        if (!tags.contentEquals(other.tags)) return false

        return true
    }

    /**
     * Chains the same fields that equals checks, multiplying by 31 at each step; Int overflow
     * simply wraps around.
     */
    override fun hashCode(): Int {
        var result = idSerial.hashCode()
        result = 31 * result + idFilm.hashCode()
        result = 31 * result + nameFilm.hashCode()
        result = 31 * result + urlSerial.hashCode()
        result = 31 * result + serialDescription.hashCode()
        result = 31 * result + additionalInfo.hashCode()
        result = 31 * result + secureMark.hashCode()
        // An Int is its own hash, so secureInt is added as it is.
        result = 31 * result + secureInt
        result = 31 * result + translate.hashCode()
        result = 31 * result + currTime.hashCode()
        result = 31 * result + isDefault.hashCode()
        // contentHashCode matches contentEquals, so two arrays with the same elements in the same
        // order give the same hash.
        result = 31 * result + actors.contentHashCode()
        result = 31 * result + tags.contentHashCode()
        return result
    }
}
