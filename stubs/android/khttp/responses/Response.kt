// Stand-in for khttp (khttp:khttp, not served): the answer of a request.
package khttp.responses

import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection

class Response(private val connection: HttpURLConnection, stream: Boolean) {
    val statusCode: Int = connection.responseCode

    val url: String get() = connection.url.toString()

    val raw: InputStream by lazy {
        (if (statusCode < 400) connection.inputStream else connection.errorStream) ?: "".byteInputStream()
    }

    val content: ByteArray by lazy { raw.use { it.readBytes() } }

    val text: String by lazy { String(content, Charsets.UTF_8) }

    val cookies: Map<String, String> by lazy {
        connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten().map { it.substringBefore(';') }
            .filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }

    val jsonObject: JSONObject get() = JSONObject(text)

    val jsonArray: JSONArray get() = JSONArray(text)

    init {
        if (!stream) content
    }
}
