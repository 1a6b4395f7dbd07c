/*
 * The rules the player and the fixtures rest on: PlayerModel's attempt queue, stall rule, step and
 * volume; which fixtures are upcoming and how they are labelled and cached; initials.
 */
package store.dotaistudio.tv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @After
    fun stop() = Host.stop()

    private fun channel(id: String, vararg urls: String) = Channel(id, id, null, null, null, null, emptyList(), emptyList(), null, null,
        false, false, urls.mapIndexed { n, url -> StreamInfo("$id-$n", null, url, null, null, null) })

    @Test
    fun attemptsGoDirectThenThroughTheProxyAndMoveOnAfter25SecondsWithoutProgress() {
        val app = Host.start()
        val player = app.player
        val https = Host.stub.getString("https")
        // Only http(s) streams are tried; with none, the channel fails at once and is still recorded.
        player.open(channel("rtmp", "rtmp://a.example/live"))
        assertEquals(Phase.FAILED, player.phase)
        assertEquals("rtmp", app.library.recents.first().id)
        val slow = channel("slow", "$https/hls/slow/media.m3u8", "$https/hls/live/media.m3u8")
        player.open(slow, preferring = slow.streams[1])
        assertEquals(slow.streams[1] to Route.DIRECT, player.currentStream to player.route)
        player.open(slow)
        // The slow stream never gets going, with no error: 25 s on (real time, as the rule
        // counts it), the next route is tried.
        val started = System.nanoTime()
        assertTrue(Host.runUntil(400_000) { player.route == Route.PROXY })
        assertEquals(slow.streams[0], player.currentStream)
        assertTrue((System.nanoTime() - started) / 1_000_000_000 in 25L..60L)
    }

    @Test
    fun stepsWrapThroughTheLineupAndVolumeStaysInRangeAcrossMute() {
        val player = Host.start().player
        val lineup = listOf("a", "b", "c").map { channel(it, "rtmp://a.example/$it") }
        player.open(lineup[0], lineup)
        player.step(-1)
        assertEquals("c", player.channel?.id)
        player.step(1)
        assertEquals("a", player.channel?.id)
        // A channel outside the lineup becomes a lineup of one, where stepping stays put.
        player.open(channel("d", "rtmp://a.example/d"))
        player.step(1)
        assertEquals(listOf("d"), player.lineup.map { it.id })
        assertEquals("d", player.channel?.id)
        player.updateVolume(1.5f)
        assertEquals(1f, player.volume)
        player.updateVolume(0.4f)
        player.toggleMute()
        assertEquals(0f, player.player.volume)
        player.toggleMute()
        assertEquals(0.4f, player.player.volume)
        player.updateVolume(-1f)
        assertEquals(0f, player.volume)
    }

    @Test
    fun upcomingKeepsFourOfEachSportUntilTheirExpectedEndAndLabelsTheirStatus() {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        fun fixture(id: String, sport: Sport, minutes: Long) =
            Fixture(id, sport, "1", "League", "Home", "Away", now.plus(Duration.ofMinutes(minutes)), null)
        val cricket = listOf(-500L, -60, 60, 120, 180, 240).map { fixture("c$it", Sport.CRICKET, it) }
        val football = listOf(-150L, -60, 300).map { fixture("f$it", Sport.FOOTBALL, it) }
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fixtures", Context.MODE_PRIVATE)
        prefs.edit().putString("fixtures", JSONArray((cricket + football).map { it.toJson() }).toString()).commit()
        // Ended: cricket 8 h after its start, football 2 h after.
        assertEquals(listOf("c-60", "f-60", "c60", "c120", "c180", "f300"), FixtureStore(prefs).upcoming.map { it.id })
        assertEquals(
            listOf("ENDED", "LIVE", "IN 30 MIN", "IN 5 H", "IN 3 D"),
            listOf(-500L, -60, 30, 300, 3 * 24 * 60).map { fixture("x", Sport.CRICKET, it).label(now) },
        )
        val listed = cricket[2].copy(listings = listOf(Listing("Channel", null), Listing("Other", "India")))
        assertEquals(listed, Fixture.from(listed.toJson()))
        assertEquals(null, Fixture.from(cricket[2].toJson()).listings)
        prefs.edit().putString("fixtures", "[{}]").commit()
        assertTrue(FixtureStore(prefs).upcoming.isEmpty())
    }

    @Test
    fun initialsTakeTheFirstCharacterOfUpToTwoWords() {
        assertEquals(listOf("N2", "", "ÉT", "A"), listOf("-news 24 hd", "", "éclair tv", "a").map(::initials))
    }
}
