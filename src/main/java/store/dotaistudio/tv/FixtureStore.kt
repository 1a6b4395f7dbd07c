/*
 * Keeps a persisted, observable list of upcoming cricket and football fixtures, refreshed from a
 * remote JSON API. run ticks once a minute and calls refresh whenever the stored nextRefresh time
 * has passed. refresh pulls events through fetch, which spaces requests apart, folds them into all
 * with merge, then looks up TV listings for the fixtures in upcoming. The cache and nextRefresh
 * schedule are written to SharedPreferences after every merge and refresh and read back at
 * construction, so a restart resumes both.
 */
package store.dotaistudio.tv

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FixtureStore(private val prefs: SharedPreferences) {
    /**
     * Held in Compose state so readers of upcoming recompose when it changes.
     */
    private var all by mutableStateOf(read())
    var now by mutableStateOf(Instant.now()); private set
    /**
     * Defaults to the epoch when nothing is stored, so a fresh install refreshes on the first
     * tick.
     */
    private var nextRefresh = Instant.ofEpochMilli(prefs.getLong(REFRESH_KEY, 0))
    private var lastRequest = Instant.EPOCH
    val upcoming: List<Fixture> get() {
        val values = all.filter { it.expectedEnd > now }.sortedBy { it.start }
        // Takes at most four of each sport, then re-sorts by start; with six cricket and two
        // football fixtures pending, the result holds six.
        return (values.filter { it.sport == Sport.CRICKET }.take(4) + values.filter { it.sport == Sport.FOOTBALL }.take(4)).sortedBy { it.start }
    }

    suspend fun run() {
        while (true) {
            now = Instant.now()
            if (nextRefresh <= now) refresh()
            delay(60_000)
        }
    }

    private suspend fun refresh() {
        var delay = Duration.ofMinutes(10)
        try {
            // The 10-minute retry delay stays in force unless every step below completes.
            for (league in CRICKET + FOOTBALL) merge(fetch("eventsnextleague.php", "id" to league))
            merge(fetch("eventsday.php", "d" to LocalDate.now(ZoneOffset.UTC).toString(), "s" to "Cricket"))
            for (league in FOOTBALL) {
                // Finds the league's earliest future kickoff and fetches all of that UTC day's
                // events; leagues with none are skipped.
                val day = all.filter { it.leagueId == league && it.start > Instant.now() }.minOfOrNull { it.start } ?: continue
                merge(fetch("eventsday.php", "d" to day.atOffset(ZoneOffset.UTC).toLocalDate().toString(), "l" to league))
            }
            for (fixture in upcoming) {
                // An empty listing list counts as missing, so such fixtures are looked up again on
                // each refresh.
                if (!fixture.listings.isNullOrEmpty()) continue
                val listings = fetch("lookuptv.php", "id" to fixture.id)
                    .mapNotNull { o -> o.text("strChannel")?.takeIf { it.isNotEmpty() }?.let { channel -> Listing(channel, o.text("strCountry")) } }
                all = all.map { if (it.id == fixture.id) it.copy(listings = listings) else it }
            }
            delay = Duration.ofHours(6)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        } finally {
            // Runs on success, failure and cancellation: reschedules, drops fixtures whose
            // expectedEnd has passed, and persists.
            now = Instant.now(); nextRefresh = now.plus(delay); all = all.filter { it.expectedEnd > now }; save()
        }
    }

    private suspend fun fetch(endpoint: String, vararg query: Pair<String, String>): List<JSONObject> {
        // Keep at least SPACING_MILLIS between consecutive requests.
        val wait = SPACING_MILLIS - Duration.between(lastRequest, Instant.now()).toMillis()
        // With the last request 3 seconds ago, wait is 5,000 ms; the cap bounds the pause if
        // lastRequest lies ahead of the clock.
        if (wait > 0) delay(wait.coerceAtMost(SPACING_MILLIS))
        lastRequest = Instant.now()
        val builder = Uri.parse(BASE + endpoint).buildUpon()
        query.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        val url = builder.build().toString()
        return withContext(Dispatchers.IO) {
            val text = fetchText(url, 20_000)
            // Uses the first top-level key holding a JSON array as the event list; a blank body or
            // no array gives an empty list.
            if (text.isBlank()) emptyList() else JSONObject(text).let { o -> o.keys().asSequence().firstNotNullOfOrNull { o.optJSONArray(it) }?.objects() ?: emptyList() }
        }
    }

    private fun merge(events: List<JSONObject>) {
        val next = all.toMutableList()
        for (event in events) {
            val id = event.text("idEvent") ?: continue
            val league = event.text("idLeague") ?: continue
            val sport = when (league) { in CRICKET -> Sport.CRICKET; in FOOTBALL -> Sport.FOOTBALL; else -> continue }
            val previous = next.firstOrNull { it.id == id }
            // Removes the old entry before the status checks so closed or postponed events drop
            // out, while previous keeps its listings for re-adding.
            next.removeAll { it.id == id }
            val status = (event.text("strStatus") ?: "").uppercase()
            if (status in CLOSED || event.text("strPostponed")?.lowercase() == "yes") continue
            val home = event.text("strHomeTeam") ?: continue
            val away = event.text("strAwayTeam") ?: continue
            val timestamp = event.text("strTimestamp") ?: continue
            // The first 19 characters are parsed as a local date-time in UTC; unparseable
            // timestamps skip the event.
            val start = runCatching { LocalDateTime.parse(timestamp.take(19)).toInstant(ZoneOffset.UTC) }.getOrNull() ?: continue
            next.add(Fixture(id, sport, league, event.text("strLeague") ?: "", home, away, start, previous?.listings))
        }
        all = next; now = Instant.now(); save()
    }

    /**
     * Any missing or malformed cache yields an empty list rather than failing construction.
     */
    private fun read(): List<Fixture> = runCatching { JSONArray(prefs.getString(CACHE_KEY, null) ?: "[]").objects().map { Fixture.from(it) } }.getOrDefault(emptyList())
    private fun save() = prefs.edit { putString(CACHE_KEY, JSONArray(all.map(Fixture::toJson)).toString()); putLong(REFRESH_KEY, nextRefresh.toEpochMilli()) }

    private companion object {
        // The system property dotstudiotv.sports replaces it, as runs against stubs/ do.
        val BASE = System.getProperty("dotstudiotv.sports") ?: "https://www.thesportsdb.com/api/v1/json/123/"
        const val CACHE_KEY = "fixtures"
        const val REFRESH_KEY = "fixturesNextRefresh"
        const val SPACING_MILLIS = 8_000L
        val FOOTBALL = listOf("4480", "4328", "4335")
        val CRICKET = listOf("4979", "5100", "5529", "4460", "5067", "5490")
        val CLOSED = setOf("FT", "AET", "PEN", "AOT", "PST", "CANC", "ABD", "AWD", "WO", "MATCH FINISHED")
    }
}
