// Stand-in for khttp (khttp:khttp, not served): blocking HTTP requests over HttpURLConnection,
// with the parameters the app passes (headers, query params, form or JSON body, cookies, timeout).
package khttp

import khttp.responses.Response
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

fun get(
    url: String, headers: Map<String, String?> = mapOf(), params: Map<String, String> = mapOf(),
    data: Any? = null, json: Any? = null, cookies: Map<String, String>? = null, timeout: Double = 30.0,
    allowRedirects: Boolean? = null, stream: Boolean = false
) = request("GET", url, headers, params, data, json, cookies, timeout, allowRedirects, stream)

fun head(
    url: String, headers: Map<String, String?> = mapOf(), params: Map<String, String> = mapOf(),
    data: Any? = null, json: Any? = null, cookies: Map<String, String>? = null, timeout: Double = 30.0,
    allowRedirects: Boolean? = null, stream: Boolean = false
) = request("HEAD", url, headers, params, data, json, cookies, timeout, allowRedirects, stream)

fun post(
    url: String, headers: Map<String, String?> = mapOf(), params: Map<String, String> = mapOf(),
    data: Any? = null, json: Any? = null, cookies: Map<String, String>? = null, timeout: Double = 30.0,
    allowRedirects: Boolean? = null, stream: Boolean = false
) = request("POST", url, headers, params, data, json, cookies, timeout, allowRedirects, stream)

// Percent-encodes what may not stand in a URL as written (spaces, non-ASCII); '%' escapes stay
private fun escape(url: String) = buildString {
    for (byte in url.toByteArray(Charsets.UTF_8)) {
        val c = byte.toInt() and 0xff
        if (c in 0x21..0x7e && c.toChar() !in "\"<>\\^`{|}") append(c.toChar()) else append("%%%02X".format(c))
    }
}

private fun encode(map: Map<*, *>) =
    map.entries.joinToString("&") { URLEncoder.encode(it.key.toString(), "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }

private fun request(
    method: String, url: String, headers: Map<String, String?>, params: Map<String, String>, data: Any?,
    json: Any?, cookies: Map<String, String>?, timeout: Double, allowRedirects: Boolean?, stream: Boolean
): Response {
    val query = encode(params)
    val target = if (query.isEmpty()) url else url + (if ('?' in url) "&" else "?") + query
    val connection = URL(escape(target)).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = (timeout * 1000).toInt()
    connection.readTimeout = (timeout * 1000).toInt()
    connection.instanceFollowRedirects = allowRedirects ?: (method != "HEAD")
    // Only the caller's headers are sent, without khttp's default Accept, Accept-Encoding and
    // User-Agent headers, so the connection's own defaults apply.
    headers.forEach { (key, value) -> if (value != null) connection.setRequestProperty(key, value) }
    if (cookies != null) connection.setRequestProperty("Cookie", cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
    // A Set or an array passed as json is sent as its toString() text, where khttp encodes any
    // collection or array as a JSON array.
    val body = when {
        json != null -> {
            connection.setRequestProperty("Content-Type", "application/json")
            when (json) {
                is Map<*, *> -> JSONObject(json).toString()
                is List<*> -> JSONArray(json).toString()
                else -> json.toString()
            }
        }
        data is Map<*, *> -> {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            encode(data)
        }
        else -> data?.toString()
    }
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    return Response(connection, stream)
}
