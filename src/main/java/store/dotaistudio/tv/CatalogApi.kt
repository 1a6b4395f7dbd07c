/*
 * Fetches a URL with one timeout for both connecting and reading, and returns the body only when
 * the status is 200.
 */
package store.dotaistudio.tv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Reads the body of [url] as UTF-8 text; any status other than 200 is an [IOException]. */
@Throws(IOException::class)
fun fetchText(url: String, timeoutMillis: Int): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        // Reading the status code sends the request.
        val code = connection.responseCode
        if (code != 200) {
            throw IOException("The server returned HTTP $code.")
        }
        val bytes = connection.inputStream.use { it.readBytes() }
        return String(bytes, Charsets.UTF_8)
    } finally {
        // Runs on every path, including a non-200 status.
        connection.disconnect()
    }
}
