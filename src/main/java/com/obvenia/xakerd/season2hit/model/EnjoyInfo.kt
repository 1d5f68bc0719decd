/*
 * Holds one entry's poster, message, key, status code and auth requirement; only needUpdateSize
 * can change after construction.
 */
package com.obvenia.xakerd.season2hit.model

data class EnjoyInfo(
                   val name: String,
                   val poster : String,
                   val message : String,
                   val key : String,
                   val status : Int,
                   val needAuth : Boolean,
                   var needUpdateSize : Boolean = false
                   ) {
    fun getStatusLabel() : String {
        // Only 0 and 1 have their own labels; any other status, such as -1 or 7, gets the last
        // label.
        return when(status){
            0 -> "В разработке"
            1 -> "Beta"
            else -> "Доступен"
        }
    }
}
