/*
 * One upcoming match as FixtureStore keeps it and EventBanner shows it, with the JSON form the
 * store caches it in. listings is null until the TV listings have been looked up.
 */
package store.dotaistudio.tv

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

enum class Sport(val length: Duration) {
    // Long enough for a one-day match.
    CRICKET(Duration.ofHours(8)),
    FOOTBALL(Duration.ofHours(2)),
}

data class Fixture(
    val id: String,
    val sport: Sport,
    val leagueId: String,
    val league: String,
    val homeName: String,
    val awayName: String,
    val start: Instant,
    val listings: List<Listing>?,
) {
    /** When the match should be over: the start plus the sport's usual length. */
    val expectedEnd: Instant get() = start + sport.length

    /** The status tag: LIVE while it runs, the time to go before ("IN 45 MIN", "IN 5 H"), else ENDED. */
    fun label(now: Instant): String {
        val wait = Duration.between(now, start)
        return when {
            now >= expectedEnd -> "ENDED"
            now >= start -> "LIVE"
            wait < Duration.ofHours(1) -> "IN ${(wait.seconds + 59) / 60} MIN"
            wait < Duration.ofDays(1) -> "IN ${wait.toHours()} H"
            else -> "IN ${wait.toDays()} D"
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("sport", sport.name)
        .put("leagueId", leagueId)
        .put("league", league)
        .put("homeName", homeName)
        .put("awayName", awayName)
        .put("start", start.toEpochMilli())
        .put("listings", listings?.let { list -> JSONArray(list.map { JSONObject().put("channel", it.channel).put("country", it.country) }) })

    companion object {
        fun from(json: JSONObject) = Fixture(
            id = json.need("id"),
            sport = Sport.valueOf(json.need("sport")),
            leagueId = json.need("leagueId"),
            league = json.need("league"),
            homeName = json.need("homeName"),
            awayName = json.need("awayName"),
            start = Instant.ofEpochMilli(json.getLong("start")),
            listings = json.optJSONArray("listings")?.objects()?.map { Listing(it.need("channel"), it.text("country")) },
        )
    }
}
