/*
 * Fetches a URL with one timeout for both connecting and reading, and returns the body only when
 * the status is 200.
 */
package store.dotaistudio.tv

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

/** The scheme of [url] in lower case ("HTTPS://a" gives "https"), or null when it has none. */
fun schemeOf(url: String): String? = Uri.parse(url).scheme?.lowercase()

/*
 * Builds catalog request URLs, fetches facet and channel-page JSON, and probes whether channel
 * streams really serve media. Liveness checks flow from answering through answers and opens down
 * to head, which does the raw HTTP read, and opens walks playlists level by level using the URL
 * each read ends at. No mutable state is shared; only the base URL and the playlist read cap are
 * common constants.
 */
// Plain GETs against the public read endpoints of the catalog backend.
object CatalogApi {
    /**
     * Every request URL is this prefix plus a path that begins with a slash. The system property
     * dotstudiotv.catalog replaces it, as runs against the stand-in in stubs/ do.
     */
    private val BASE = System.getProperty("dotstudiotv.catalog") ?: "https://catalog.example"

    /** `GET /api/catalog/facets` */
    suspend fun facets(): Facets = Facets.from(get(url("/api/catalog/facets")))

    /** `GET /api/catalog/channels` */
    suspend fun channels(query: ChannelQuery, page: Int, pageSize: Int = 60): ChannelPage {
        // Paging parameters always come first and filters follow only when set, so page 2 with
        // search "news" and no country or category gives ?page=2&pageSize=60&search=news.
        val items = mutableListOf("page" to page.toString(), "pageSize" to pageSize.toString())
        if (query.search.isNotEmpty()) items.add("search" to query.search)
        query.country?.let { items.add("country" to it) }
        query.category?.let { items.add("category" to it) }
        return ChannelPage.from(get(url("/api/catalog/channels", items)))
    }

    /** Backend proxy URL for [stream]. */
    fun proxyUrl(stream: StreamInfo): String =
        url("/api/stream-proxy", listOf("url" to stream.url))

    /**
     * Best-effort liveness for the filtered grid: the ids of the channels from [channels]
     * that look playable. A bounded number of checks run in parallel — callers pass the
     * current retained page, never the whole catalog.
     */
    suspend fun answering(channels: List<Channel>): Set<String> = coroutineScope {
        // Each probe holds a permit for its whole answers call, so at most six channels are
        // checked at once; awaitAll keeps list order, and channels that fail become null and are
        // dropped.
        val slots = Semaphore(6) // ~6 parallel probes: fast without flooding the backend
        channels.map { channel ->
            async {
                slots.withPermit {
                    if (answers(channel)) channel.id else null
                }
            }
        }.awaitAll().filterNotNull().toSet()
    }

    /**
     * Tries at most the first two streams, proxy before direct, so a channel costs up to four
     * opens calls and stops at the first success; a channel with no streams is false.
     */
    internal suspend fun answers(channel: Channel): Boolean {
        // First two candidates: each is probed through the proxy, then directly if it has
        // a direct URL.
        for (stream in channel.streams.take(2)) {
            if (opens(proxyUrl(stream), source = stream.url)) return true
            // A null direct URL skips only the direct probe, not the next stream.
            if (channel.directUrl(stream)?.let { opens(it, source = stream.url) } == true) return true
        }
        return false
    }

    /**
     * Does this URL serve real stream bytes, not a placeholder page? Distinguishes:
     *  - **media part / single playlist** — answers.
     *  - **variant playlist** — followed, at most four levels deep.
     *  - placeholder / blocked pages (often 200 text/html) — rejected by content sniffing.
     */
    private suspend fun opens(url: String, source: String): Boolean = withContext(Dispatchers.IO) {
        try {
            var target = URL(url)
            // Level 0 is the probed URL itself; deeper levels are URIs read from a playlist.
            repeat(4) { level ->
                val (body, finalUrl) = head(target) ?: return@withContext false // non-200 answer
                ensureActive()
                val text = body.toString(Charsets.UTF_8)
                // Uses the same 64-character window that head checks when it decides to widen its
                // read limit.
                val isPlaylist = text.take(64).contains("#EXTM3U")
                if (isPlaylist) {
                    // A body cut at the read cap may end mid-line; drop that last fragment.
                    val lines = text.lines().map { it.trim() }
                        .let { if (body.size >= PLAYLIST_LIMIT) it.dropLast(1) else it }
                    val uriLines = lines.filter { it.isNotEmpty() && !it.contains("#EXTM3U") && !it.startsWith("#") }
                    val isVariants = lines.any { it.startsWith("#EXT-X-STREAM-INF") }
                    // Variant playlist: follow the first variant; media playlist: the last
                    // segment. Empty playlists have neither and fail.
                    val next = (if (isVariants) uriLines.firstOrNull() else uriLines.lastOrNull())
                        ?: return@withContext false
                    // URIs are relative to the post-redirect URL.
                    target = URL(finalUrl, next)
                } else {
                    // At level 0, a source whose URL names an m3u8 playlist must answer with a
                    // playlist; deeper levels are segments and may be binary.
                    if (level == 0 && source.lowercase().contains("m3u8")) return@withContext false
                    // Non-playlist bodies are capped at 4,096 bytes by head, so this needs at
                    // least 501 bytes that do not open with an HTML or JSON bracket; a 4,096-byte
                    // page starting with '<' fails.
                    return@withContext body.size > 500 && text.firstOrNull { !it.isWhitespace() }.let {
                        it != '<' && it != '{'
                    }
                }
            }
        } catch (error: CancellationException) {
            // On the JVM this is the same type that coroutine cancellation throws, so catching it
            // here keeps the generic handler below from swallowing it.
            throw error // scope cancelled: propagate so the structured coroutines unwind
        } catch (error: Exception) {
            // malformed target, network errors etc. — a probe must fail individual
            // channels, never crash the flow
            return@withContext false
        }
        // Reached only when all four levels returned yet another playlist.
        false // variant chain too deep
    }

    /** Reads the start of the body: 4 KB, widened to 512 KB once it proves to be a
     *  playlist. Returns (body, followed URL) or null when the answer is not 200. */
    internal fun head(url: URL): Pair<ByteArray, URL>? {
        // The finally block disconnects even when the status check returns null early.
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            if (conn.responseCode != 200) return null
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            var limit = 4_096
            conn.inputStream.use { stream ->
                while (out.size() < limit) {
                    // Reads are sized so the buffer never passes the current limit, so the body is
                    // at most that limit.
                    val read = stream.read(buffer, 0, minOf(buffer.size, limit - out.size()))
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Only a proven playlist widens the window; other bodies stay at 4 KB.
                    if (limit == 4_096 && out.size() >= 64 &&
                        String(out.toByteArray(), 0, 64, Charsets.UTF_8)
                            .contains("#EXTM3U")
                    ) limit = PLAYLIST_LIMIT
                }
            }
            out.toByteArray() to conn.url
        } finally {
            conn.disconnect()
        }
    }

    private const val PLAYLIST_LIMIT = 512 * 1024

    /**
     * Percent-encodes every UTF-8 byte outside the unreserved set, so a space becomes %20 and "é"
     * becomes %C3%A9.
     */
    private fun encode(value: String): String = buildString {
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val b = byte.toInt() and 0xFF
            val char = b.toChar()
            if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "-._~") {
                append(char)
            } else {
                append('%')
                // The high nibble is written first, then the low nibble, as two uppercase hex
                // digits.
                append("0123456789ABCDEF"[b shr 4])
                append("0123456789ABCDEF"[b and 0xF])
            }
        }
    }

    private fun url(path: String, items: List<Pair<String, String>> = emptyList()): String {
        val query = items.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
        // The query string is added only when at least one parameter exists, so facets gets a bare
        // path.
        return BASE + path + if (query.isEmpty()) "" else "?$query"
    }

    /**
     * The JSONObject constructor throws if the text is not a JSON object, and that error reaches
     * the caller.
     */
    private suspend fun get(url: String): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(fetchText(url, 30_000))
    }
}
