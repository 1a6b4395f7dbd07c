/*
 * The app's jobs outside the player, each run from MainActivity against the stand-ins.
 */
package store.dotaistudio.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.graphics.luminance
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * Runs under Robolectric on a 1280 by 2000 dp screen. That is wide enough for the side-by-side
 * sidebar the first test expects. The narrow-screen test overrides this with its own qualifiers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class AppTest {
    /**
     * Each test launches its own activity through Host, so this stops it after every test, whether
     * the test passed or failed.
     */
    @After
    fun stop() = Host.stop()

    /** Whether [name] is the channel Spotlight shows: its title comes before Watch Now. */
    private fun inSpotlight(name: String) = Host.screenText().let { it.indexOf(name) in 0 until it.indexOf("Watch Now") }

    /**
     * The branded header must show at once, before anything is awaited, while the rails appear
     * only after the catalog arrives.
     */
    @Test
    fun startShowsHomeWithRailsFromTheCatalog() {
        val activity = Host.launch()
        val app = activity.application as DotStudioTvApp
        assertTrue(Host.shows("KITELABWORKS, KITEWORKSVIEW"))
        // At 840 dp and wider the sidebar stays beside the detail, with no menu button.
        assertTrue(Host.shows("Recently Watched"))
        assertFalse(Host.shows("Open menu"))
        // Both the Bangladesh rail title and one of its channels must be on screen, so a title
        // drawn over an empty rail would not pass.
        assertTrue(Host.runUntil { Host.shows("🇧🇩 Bangladeshi Channels") && Host.shows("Jamuna Movies") })
        // With the rail shown, the first load must also have finished and not still be running
        // behind it.
        assertFalse(app.store.isLoading)
    }

    /**
     * Uses a fully loaded launch, so the rails, heroes and Spotlight are all in place before any
     * check.
     */
    @Test
    fun homeRailsAreNarrowedByTheProbeAndFeedSpotlight() {
        val (_, app) = Host.launchLoaded()
        val store = app.store
        val india = store.rails.first { it.id == "IN" }.channels.map { it.name }
        // Himalaya Kids only serves a placeholder page.
        assertEquals(listOf("Ganga News", "Deccan Sports", "Bollywood Nights"), india)
        // The NSFW channel never reaches the Movies rail.
        assertEquals(listOf("Jamuna Movies", "Bollywood Nights", "Lahore Cinema"), store.rails.first { it.id == "movies" }.channels.map { it.name })
        // The six heroes come two per priority rail, in the order Bangladesh, India, Pakistan, the
        // same order as Priority.countries.
        assertEquals(listOf("Padma News", "Meghna Sports", "Ganga News", "Deccan Sports", "Indus News", "Karachi Cricket"), store.heroes.map { it.name })
        assertTrue(Host.shows("SPOTLIGHT") && Host.shows("Show Karachi Cricket"))
        // Spotlight advances by itself after 8 s, and a dot jumps to its channel. (Its dwell began
        // as it first showed, while the probes ran for a time the clock does not fix.)
        Host.click("Show Padma News")
        assertTrue(inSpotlight("Padma News"))
        // The limit is half a second past the 8 s dwell. Meghna Sports follows Padma News in
        // heroes, so its appearance is one step of the automatic advance.
        assertTrue(Host.runUntil(8_500) { inSpotlight("Meghna Sports") })
        Host.click("Show Indus News")
        assertTrue(inSpotlight("Indus News"))
        // The heart acts on the channel Spotlight is showing, so Indus News alone becomes a
        // favorite.
        Host.click("Add to favorites")
        assertEquals(listOf("Indus News"), app.library.favorites.map { it.name })
        Host.click("Watch Now")
        val player = app.player
        assertEquals("Indus News", player.channel?.name)
        assertTrue(player.isExpanded)
        // Watch Now plays with every hero as the lineup, so next and previous step through
        // Spotlight's channels.
        assertEquals(store.heroes, player.lineup)
        Host.click("Minimize player")
        Host.click("Close player")
        // See all opens a rail's country; the grid below the rails lists the other countries.
        Host.click("See all, \uD83C\uDDE7\uD83C\uDDE9 Bangladeshi Channels")
        // The channel count and a Bangladesh channel both show, so the browse has switched to that
        // country.
        assertTrue(Host.runUntil { Host.shows("3 channels") && Host.shows("Jamuna Movies") })
        Host.click("Home")
        // Scrolls from Spotlight until the More Countries heading comes into view.
        assertTrue(Host.scrollUntil("SPOTLIGHT", "\uD83C\uDF0D More Countries"))
        // Here 3 channels is a country tile's count in that grid, and the tile it opens is the
        // United States, with Hudson Music.
        Host.click("3 channels")
        assertTrue(Host.runUntil { Host.shows("Hudson Music") && Host.shows("United States") })
    }

    @Test
    fun pullingHomeDownLoadsTheCatalogAgain() {
        val store = Host.launchLoaded().second.store
        Host.pullDown()
        // The loading flag must turn on within a second, so the pull itself starts the load.
        assertTrue(Host.runUntil(1_000) { store.isLoading })
        // The reload must then finish with every rail filled again.
        assertTrue(Host.runUntil { !store.isLoading && store.rails.all { it.channels.isNotEmpty() } })
    }

    /**
     * Sends a back press through the dispatcher, as the system back key would. It then runs the
     * clock for 300 ms on a condition that never holds, only to let the screen settle.
     */
    private fun back(activity: MainActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        Host.runUntil(300) { false }
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")
    fun narrowScreensNavigateThroughTheDrawerAndBackStepsHome() {
        val activity = Host.launch()
        val app = activity.application as DotStudioTvApp
        // The drawer's facet rows need the facets, so the menu is opened only after they have
        // loaded.
        assertTrue(Host.runUntil { app.store.facets != null })
        Host.click("Open menu")
        // Facet rows carry their channel counts.
        assertTrue(Host.screenText().windowed(2).contains(listOf("India", "4")))
        // India's row showed 4, and the browse it opens must report the same count.
        Host.click("India")
        assertTrue(Host.runUntil { Host.shows("4 channels") })
        // Typing over the India browse opens search on top of it.
        Host.type("Search channels", "news")
        assertTrue(Host.shows("Results for \u201Cnews\u201D"))
        // The first back leaves the search and returns to the India browse; the second goes Home.
        back(activity)
        assertFalse(Host.shows("Results for \u201Cnews\u201D"))
        assertTrue(Host.shows("4 channels"))
        back(activity)
        // Home passes with either Spotlight or the branded header showing, whichever is drawn at
        // that moment.
        assertTrue(Host.shows("SPOTLIGHT") || Host.shows("KITELABWORKS, KITEWORKSVIEW"))
        assertFalse(Host.shows("4 channels"))
    }

    @Test
    fun searchLoadsResultsAfterThePauseWithThePriorityCountriesFirst() {
        Host.launch()
        // Taken before typing, so the gap measured once results show spans the whole pause.
        val typed = SystemClock.uptimeMillis()
        Host.type("Search channels", "news")
        assertTrue(Host.shows("Results for \u201Cnews\u201D"))
        assertTrue(Host.runUntil { Host.shows("Liberty News") })
        // Results must not arrive sooner than 300 ms after typing.
        assertTrue(SystemClock.uptimeMillis() - typed >= 300)
        // The catalog's count; the repeated Indus News shows once.
        assertTrue(Host.shows("5 channels"))
        // Filtering the screen text to these names keeps their on-screen order. The Bangladesh,
        // India and Pakistan news channels must come first, then Liberty News from the full query.
        val order = listOf("Padma News", "Ganga News", "Indus News", "Liberty News")
        assertEquals(order, Host.screenText().filter { it in order })
        // A query that matches nothing must end in the empty notice, not in the previous results.
        Host.type("Search channels", "no such channel")
        assertTrue(Host.runUntil { Host.shows("No channels found") })
    }

    @Test
    fun browseWalksTheTiersPageByPageAndNarrowsThroughItsFilters() {
        val activity = Host.launch()
        val app = activity.application as DotStudioTvApp
        assertTrue(Host.runUntil { app.store.facets != null })
        // All Channels has no country, so Priority.stages gives the three country tiers and then
        // the full query.
        Host.click("All Channels")
        // The full query's total, NSFW and a repeat included, before the first tier is done.
        assertTrue(Host.runUntil { Host.shows("56 channels") && Host.shows("Ganga News") })
        // Keeping only names that also sit on Home rails drops other countries' cards, leaving the
        // priority tiers' order to check.
        val cards = Host.screenText().filter { name -> app.store.rails.any { rail -> rail.channels.any { it.name == name } } }
        // Bangladesh's three channels lead and India's follow, as the first tiers load in order.
        assertEquals(listOf("Padma News", "Meghna Sports", "Jamuna Movies", "Ganga News"), cards.take(4))
        Host.click("All categories")
        Host.click("Sports")
        // Choosing Sports adds a sports card and removes a news card, while the header still reads
        // All Channels.
        assertTrue(Host.runUntil { Host.shows("Thames Sports") && !Host.shows("Seine Infos") })
        assertTrue(Host.shows("All Channels") && Host.shows("4 channels"))
        Host.click("All countries")
        Host.click("\uD83C\uDDEE\uD83C\uDDF3 India")
        // Choosing India makes a single tier, so Thames Sports leaves and only Deccan Sports
        // remains.
        assertTrue(Host.runUntil { !Host.shows("Thames Sports") && Host.shows("Deccan Sports") && Host.shows("1 channels") })
        // A failing catalog shows the error, and Try Again loads once it is back.
        Host.click("\uD83C\uDDEE\uD83C\uDDF3 India")
        Host.click("All countries")
        Host.click("Home")
        // Inside the outage the catalog fails, so All Channels shows the error. Try Again is
        // clicked only after the block, once the catalog answers again.
        Host.outage {
            Host.click("All Channels")
            assertTrue(Host.runUntil { Host.shows("Couldn't load channels") })
        }
        Host.click("Try Again")
        assertTrue(Host.runUntil { Host.shows("Ganga News") })
        // Later tiers load as their cards come into view; the NSFW card never does.
        assertTrue(Host.scrollUntil("Padma News", "Seine Infos"))
        assertFalse(Host.shows("Late Night"))
    }

    @Test
    fun channelCardsPlayWithTheirGridAndOfferAMenuOnLongPress() {
        val (_, app) = Host.launchLoaded()
        // A long press opens the card's menu instead of playing.
        Host.longClick("Lahore Cinema")
        Host.click("Add to Favorites")
        assertEquals(listOf("Lahore Cinema"), app.library.favorites.map { it.name })
        // The card now carries the Favorite mark.
        assertTrue(Host.shows("Favorite"))
        Host.longClick("Lahore Cinema")
        assertTrue(Host.shows("Remove from Favorites"))
        // Play from the menu gives a lineup of that card alone.
        Host.click("Play")
        assertEquals("Lahore Cinema", app.player.channel?.name)
        assertTrue(app.player.isExpanded)
        assertEquals(listOf("Lahore Cinema"), app.player.lineup.map { it.name })
        Host.click("Minimize player")
        // A plain click on a Home card plays it with its Bangladesh rail's three channels as the
        // lineup.
        Host.click("Meghna Sports")
        assertEquals(listOf("Padma News", "Meghna Sports", "Jamuna Movies"), app.player.lineup.map { it.name })
    }

    @Test
    fun favoritesAndRecentsAreKeptAcrossRestartsAndShownOnHome() {
        val (_, app) = Host.launchLoaded()
        Host.click("Ganga News")
        Host.click("Minimize player")
        Host.click("Padma News")
        Host.click("Minimize player")
        Host.click("Close player")
        assertTrue(Host.shows("Continue Watching"))
        Host.longClick("Meghna Sports")
        Host.click("Add to Favorites")
        assertTrue(Host.shows("Your Favorites"))
        // A new Library on the same preferences file reads back what the running one saved, as a
        // restart would.
        val restarted = Library(app.getSharedPreferences("dotstudiotv", android.content.Context.MODE_PRIVATE))
        // Newest first: Padma News was played after Ganga News.
        assertEquals(listOf("Padma News", "Ganga News"), restarted.recents.map { it.name })
        assertEquals(listOf("Meghna Sports"), restarted.favorites.map { it.name })
        Host.click("Recently Watched")
        // Clear empties the recents both on screen and in the library.
        Host.click("Clear")
        assertTrue(Host.shows("Channels you watch show up here."))
        assertTrue(app.library.recents.isEmpty())
    }

    @Test
    fun theHomeErrorNoticeRetriesTheCatalog() {
        lateinit var app: DotStudioTvApp
        // The app launches during the outage, so even the first load fails.
        Host.outage {
            app = Host.launch().application as DotStudioTvApp
            assertTrue(Host.runUntil { Host.shows("Couldn't load channels") })
        }
        Host.click("Try Again")
        assertTrue(Host.runUntil { Host.shows("🇧🇩 Bangladeshi Channels") })
        // A retry that succeeds also clears the stored error.
        assertEquals(null, app.store.errorMessage)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun logosAreFetchedCachedAndTiled() {
        val (_, app) = Host.launchLoaded()
        val meghna = app.store.rails.first { it.id == "BD" }.channels[1]
        // Logos load in the background after the rails, so the test waits until Meghna's entry is
        // cached.
        assertTrue(Host.runUntil { LogoLoader.cached(meghna.logo!!) != null })
        // A dark green logo gets a light green tile; a light yellow one a dark tile.
        val green = LogoLoader.cached(meghna.logo!!)!!.tile.first()
        // tileFor lifts a dark average 75% toward white, so the tile stays green but comes out
        // light.
        assertTrue(green.luminance() > 0.5f && green.green > green.red && green.green > green.blue)
        // Loads directly through LogoLoader, without the screen.
        val yellow = runBlocking { LogoLoader.load(Host.stub.getString("http") + "/logos/fab005.png") }!!.tile.first()
        // A light average is taken 60% toward black, leaving a dark tile that keeps its yellow
        // lean.
        assertTrue(yellow.luminance() < 0.3f && yellow.red > yellow.blue)
        // A path that yields no image returns null instead of a logo.
        assertNull(runBlocking { LogoLoader.load(Host.stub.getString("http") + "/logos/none.png") })
    }

    @Test
    fun topEventsShowTheUpcomingFixturesWithTheirListings() {
        val activity = Host.launch()
        val app = activity.application as DotStudioTvApp
        // The banner shows as soon as the fixtures exist, while their listings are still being
        // checked.
        assertTrue(Host.runUntil { Host.shows("Top Events") })
        assertTrue(Host.shows("Checking channel listings…"))
        // Each request waits 8 s after the one before.
        assertTrue(Host.runUntil(400_000, step = 500) { app.fixtures.upcoming.size == 6 && app.fixtures.upcoming.all { it.listings != null } })
        assertEquals(listOf("900203", "900102", "900201", "900101", "900202", "900204"), app.fixtures.upcoming.map { it.id })
        // The arrows step through all six, wrapping.
        val pages = (1..6).map {
            Host.click("Next event")
            Host.runUntil(600) { false }
            Host.screenText()
        }
        // Each page names exactly one league, and the six pages name six different fixtures.
        assertEquals(6, pages.map { page -> app.fixtures.upcoming.single { it.league in page }.id }.toSet().size)
        // The running match shows LIVE and its listing as channel with country in brackets.
        val live = pages.single { "Karachi Kings" in it }
        assertTrue("LIVE" in live && "Karachi Cricket (Pakistan)" in live && live.any { it.startsWith("Live ") })
        // This later match was looked up, but its listings name no channel.
        val later = pages.single { "Costa Azul" in it }
        assertTrue("FOOTBALL" in later && "Channel not listed yet" in later && later.any { it.startsWith("Starts ") })
        // It moves on by itself after 7 s, unless still content is preferred.
        val leagues = { app.fixtures.upcoming.map { it.league }.filter { Host.shows(it) } }
        // Only one league is on screen at a time, so the banner shows a single fixture.
        assertTrue(Host.runUntil(1_000) { leagues().size == 1 })
        val shown = leagues()
        // The 8.2 s limit is the 7 s dwell plus slack for a different single league to appear.
        assertTrue(Host.runUntil(8_200) { leagues().size == 1 && leagues() != shown })
        // A screen reader turning on counts as preferring still content: once the screen has taken
        // that in, the banner stays put.
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        Host.runUntil(600) { false }
        val still = leagues()
        // Once touch exploration is on, 8 s pass with the same fixture still shown.
        assertFalse(Host.runUntil(8_000) { leagues() != still })
        Host.click("Fixtures: TheSportsDB")
        // The attribution link starts a view of the site.
        assertEquals("https://www.thesportsdb.com", shadowOf(activity).nextStartedActivity.data.toString())
        Host.click("Sports Channels")
        // Sports Channels opens the sports browse, with its 4 channels.
        assertTrue(Host.runUntil { Host.shows("Thames Sports") && Host.shows("4 channels") })
        // A restart reads the fixtures back, with the next refresh six hours away.
        val prefs = app.getSharedPreferences("dotstudiotv", android.content.Context.MODE_PRIVATE)
        // The stored fixtures read back equal to the running list, so toJson and from agree.
        assertEquals(app.fixtures.upcoming, FixtureStore(prefs).upcoming)
        val next = Instant.ofEpochMilli(prefs.getLong("fixturesNextRefresh", 0))
        // The stored refresh time is epoch milliseconds; 350 to 360 minutes brackets six hours
        // with room for the time the test took.
        assertTrue(Duration.between(Instant.now(), next).toMinutes() in 350..360)
    }
}
