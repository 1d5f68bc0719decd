/*
 * Pairs a native routine that builds an update JSON object from Gson, an AesCryptographer and
 * input JSON with a check for whether a class can be loaded by name.
 */
package com.obvenia.xakerd.season2hit.controller

import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import org.json.JSONObject

class UpdateDataController {

    // Implemented in native code
    external fun getUpdateJson(gson: Gson, cryptographer: AesCryptographer, json: JSONObject): JSONObject

    /**
     * Returns false only on ClassNotFoundException; other loading errors propagate, and a found
     * class is also initialized by Class.forName.
     */
    fun classExist(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
