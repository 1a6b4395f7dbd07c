/*
 * The rules the catalog jobs rest on: CatalogApi's requests and liveness probe, the JSON models
 * and directUrl, CatalogStore's rails, BrowseModel's tiers and totals, Library's limits.
 */
package store.dotaistudio.tv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    @After
    fun stop() = Host.stop()

    /**
     * An https stream with its other nullable fields left null, the case directUrl plays directly.
     */
    private val stream = StreamInfo("s1", null, "https://a.example/live.m3u8", "720p", null, null)
    /**
     * A channel that is not geo-blocked, carrying that one stream.
     */
    private val channel = Channel("c1", "Name", null, "IN", "India", null, listOf("news"), listOf("hi"), null, null, false, false, listOf(stream))

    @Test
    fun requestsCarryTheQueryAndTheProbeTellsStreamsThatPlayFromPlaceholders() = runBlocking {
        Host.start()
        val base = Host.stub.getString("http")
        // The stream URL is percent-encoded as a query value: é becomes its UTF-8 bytes, the space
        // %20, and ~ stays as it is.
        assertEquals(
            "$base/api/stream-proxy?url=https%3A%2F%2Fa.example%2Fl%C3%A9%20x.m3u8%3Fk%3D1~",
            CatalogApi.proxyUrl(stream.copy(url = "https://a.example/lé x.m3u8?k=1~")),
        )
        // "regional 1" matches Regional 1 and 10 to 19; page 2 of 5 holds the 6th to 10th.
        val page = CatalogApi.channels(ChannelQuery("regional 1", "PK", "entertainment"), page = 2, pageSize = 5)
        // The 11 matches in pages of 5 make 3 pages.
        assertEquals(listOf(11, 2, 3), listOf(page.total, page.page, page.totalPages))
        assertEquals((14..18).map { "Regional $it" }, page.channels.map { it.name })
        // The facet count for Pakistan is 44, the same listing the rails test trims to 40.
        assertEquals(44, CatalogApi.facets().countries.first { it.code == "PK" }.count)
        val all = CatalogApi.channels(ChannelQuery(), 1, 100).channels.associateBy { it.name }
        val probed = listOf("Padma News", "Himalaya Kids", "Thames Sports", "Karachi Cricket", "Deccan Sports", "Seine Infos")
        // A placeholder page and a dead stream fail; a Referer or plain http still plays through the proxy.
        assertEquals(setOf("Padma News", "Karachi Cricket", "Deccan Sports", "Seine Infos"),
            CatalogApi.answering(probed.map { all.getValue(it) }).map { id -> all.values.first { it.id == id }.name }.toSet())
        // A channel with no streams is reported as not answering.
        assertFalse(CatalogApi.answers(channel.copy(streams = emptyList())))
    }

    @Test
    fun channelsAndStreamsRoundTripThroughJsonAndPlayDirectOnlyOverPlainHttps() {
        // Round-trips through a string so that parsing is tested, not just object reuse.
        assertEquals(channel, Channel.from(JSONObject(channel.toJson().toString())))
        // A null logo leaves the key out of the JSON.
        assertFalse(channel.toJson().has("logo"))
        // A missing required field throws through need, for both Channel and StreamInfo.
        assertThrows(JSONException::class.java) { Channel.from(channel.toJson().apply { remove("name") }) }
        assertThrows(JSONException::class.java) { StreamInfo.from(JSONObject().put("streamId", "s")) }
        // A JSON null reads back as null through text.
        assertNull(StreamInfo.from(stream.toJson().put("title", JSONObject.NULL)).title)
        assertEquals(stream.url, channel.directUrl(stream))
        // The scheme test ignores case.
        assertEquals("HTTPS://A.EXAMPLE/x", channel.directUrl(stream.copy(url = "HTTPS://A.EXAMPLE/x")))
        // Plain http, a referrer, a user agent or a geo-block each make directUrl return null.
        assertNull(channel.directUrl(stream.copy(url = "http://a.example/x")))
        assertNull(channel.directUrl(stream.copy(referrer = "https://r.example/")))
        assertNull(channel.directUrl(stream.copy(userAgent = "Player/1")))
        assertNull(channel.copy(isGeoBlocked = true).directUrl(stream))
    }

    @Test
    fun railsKeepFortyWithoutRepeatsAndAFailedLoadKeepsWhatWasThere() {
        Host.start()
        val store = CatalogStore(MainScope())
        store.load()
        assertTrue(Host.runUntil { !store.isLoading })
        // 44 listed for Pakistan, one of them twice.
        val pakistan = store.rails.first { it.id == "PK" }.channels
        assertEquals(40, pakistan.size)
        assertEquals(40, pakistan.distinctBy { it.id }.size)
        // Waits until every rail reports checked, so the rails kept below are final.
        assertTrue(Host.runUntil { store.rails.all { it.checked } })
        val loaded = store.rails
        Host.outage {
            store.load()
            assertTrue(Host.runUntil { !store.isLoading })
        }
        assertTrue(store.errorMessage != null && store.facets != null)
        // A failed reload sets the error but keeps the facets and the earlier rails unchanged.
        assertEquals(loaded.map { it.channels }, store.rails.map { it.channels })
    }

    @Test
    fun browsingWalksThePriorityTiersUnderTheFullTotalAndSkipsRepeats() {
        Host.start()
        // With no country, the stages are BD, IN and PK and then the full query, whose country is
        // null.
        assertEquals(listOf("BD", "IN", "PK", null), Priority.stages(ChannelQuery("x")).map { it.country })
        assertEquals(listOf(ChannelQuery(country = "FR")), Priority.stages(ChannelQuery(country = "FR")))
        val model = BrowseModel(MainScope())
        model.load(ChannelQuery(category = "news"))
        assertTrue(Host.runUntil { !model.isLoading })
        // One tier a call; the total is the full query's from the start.
        assertEquals(listOf("Padma News"), model.channels.map { it.name })
        assertEquals(6, model.total)
        // Four more calls at the last card walk the remaining tiers. The list ends with five names
        // while the total stays at six.
        repeat(4) {
            model.reachedCard(model.channels.lastIndex)
            assertTrue(Host.runUntil { !model.isLoading })
        }
        assertEquals(listOf("Padma News", "Ganga News", "Indus News", "Liberty News", "Seine Infos"), model.channels.map { it.name })
        Host.outage {
            model.load(ChannelQuery(country = "FR"))
            assertTrue(Host.runUntil { !model.isLoading })
        }
        // A failing load of a new query shows the error and clears the old list.
        assertTrue(model.errorMessage != null && model.channels.isEmpty())
    }

    @Test
    fun theLibraryKeepsFortyRecentsNewestFirstAndSurvivesABadStore() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("library", Context.MODE_PRIVATE)
        val library = Library(prefs)
        val channels = (1..41).map { channel.copy(id = "c$it") }
        channels.forEach(library::record)
        library.record(channels[10])
        // After 41 records, c1 is the oldest and is dropped. Recording c11 again moves it to the
        // front without adding an entry.
        assertEquals(listOf("c11", "c41", "c40"), library.recents.take(3).map { it.id })
        assertEquals(40, library.recents.size)
        assertFalse(library.recents.any { it.id == "c1" })
        library.toggleFavorite(channels[0])
        library.toggleFavorite(channels[1])
        // Toggling c1 twice removes it, leaving only c2.
        library.toggleFavorite(channels[0])
        assertEquals(listOf("c2"), library.favorites.map { it.id })
        assertEquals(library.recents, Library(prefs).recents)
        prefs.edit().putString("favorites", "not json").commit()
        // Favorites that aren't valid JSON load as an empty list instead of failing.
        assertTrue(Library(prefs).favorites.isEmpty())
    }
}
