/*
 * The player's jobs, each run from MainActivity against the stand-in streams: playback and its
 * fallback, the full-screen player, the mini player and the media session.
 */
package store.dotaistudio.tv

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class PlayerTest {
    @After
    fun stop() = Host.stop()

    @Test
    fun playbackFallsBackThroughStreamsAndRoutesAndFailsWhenNothingPlays() {
        val (_, app) = Host.launchLoaded()
        val player = app.player
        Host.click("Bollywood Nights")
        // Its first stream is gone: tried direct, then through the proxy, then the second stream.
        val seen = mutableListOf<String>()
        assertTrue(Host.runUntil {
            "${player.currentStream?.streamId} ${player.route}".let { if (seen.lastOrNull() != it) seen += it }
            player.phase == Phase.PLAYING
        })
        assertEquals(listOf("bollywood-nights.in-1 DIRECT", "bollywood-nights.in-1 PROXY", "bollywood-nights.in-2 DIRECT"), seen)
        // Thames Sports' only stream is gone; its lineup is the Sports rail.
        Host.click("Minimize player")
        Host.click("Close player")
        Host.click("Sports")
        assertTrue(Host.runUntil { Host.shows("Thames Sports") })
        Host.click("Thames Sports")
        assertTrue(Host.runUntil { player.phase == Phase.FAILED })
        assertTrue(Host.shows("This channel isn't available right now"))
        Host.click("Retry")
        assertEquals(Phase.LOADING, player.phase)
        assertTrue(Host.runUntil { player.phase == Phase.FAILED })
        // The next source wraps to the lineup's start.
        Host.click("Try another source")
        assertEquals("Meghna Sports", player.channel?.name)
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING })
        assertEquals(Route.PROXY, player.route)
    }

    @Test
    fun theMenusPickQualitySourceAudioAndSubtitlesAndRecordingsSeek() {
        val (_, app) = Host.launchLoaded()
        val player = app.player
        Host.click("Jamuna Movies")
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING })
        // A live window over 30 s seeks: 20 s back is off the live edge (10 s of slack), Go Live
        // returns to it.
        assertTrue(player.canSeek && Host.shows("LIVE"))
        Host.click("Back 10 seconds")
        Host.click("Back 10 seconds")
        assertTrue(Host.runUntil(1_000) { Host.shows("GO LIVE") } && !player.isAtLiveEdge)
        Host.click("GO LIVE")
        assertTrue(Host.runUntil(2_000) { player.isAtLiveEdge && !Host.shows("GO LIVE") })
        Host.click("Playback settings")
        Host.click("720p")
        assertEquals(Quality.HD, player.quality)
        Host.click("Playback settings")
        Host.click("Source 2 \u00B7 480p")
        assertEquals(player.channel!!.streams[1], player.currentStream)
        // The second source is a 6 s recording: not live, so it seeks.
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING && !player.isLive })
        assertTrue(Host.shows("00:06") && Host.shows("Playback position"))
        Host.click("Forward 10 seconds")
        assertEquals(6.0, player.currentTime, 0.001)
        Host.click("Back 10 seconds")
        assertTrue(player.currentTime < 1.0)
        // Lahore Cinema's recording has a commentary track and subtitles in two languages.
        Host.click("Minimize player")
        Host.click("Movies")
        assertTrue(Host.runUntil { Host.shows("Lahore Cinema") })
        Host.click("Lahore Cinema")
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING && player.subtitles.size == 2 })
        Host.click("Subtitles")
        assertTrue(Host.shows("Off") && Host.shows("Fran\u00E7ais"))
        Host.click("English")
        assertTrue(Host.runUntil(1_000) { player.subtitles.map { it.isSelected } == listOf(true, false) })
        Host.click("Subtitles")
        Host.click("Off")
        assertTrue(Host.runUntil(1_000) { player.subtitles.none { it.isSelected } })
        Host.click("Playback settings")
        // An unlabelled track without a language is numbered.
        assertTrue(Host.shows("Audio") && Host.shows("Main"))
        Host.click("Track 2")
        assertTrue(Host.runUntil(1_000) { player.audioTracks.map { it.isSelected } == listOf(false, true) })
    }

    @Test
    fun theFullScreenPlayerShowsStatusHudKeysAndLineup() {
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val (activity, app) = Host.launchLoaded()
        val player = app.player
        // A remote focuses a card and presses OK. An http stream is only reached through the proxy.
        Host.act("Deccan Sports", SemanticsActions.RequestFocus)
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.isExpanded && Host.shows("Trying the backup route\u2026"))
        // Focus has moved into the stage, so the next keys drive the player.
        Host.press(activity, KeyEvent.KEYCODE_M)
        assertTrue(player.isMuted && Host.shows("Unmute"))
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0.9f, player.volume, 0.001f)
        Host.press(activity, KeyEvent.KEYCODE_N)
        assertEquals("Bollywood Nights", player.channel?.name)
        Host.press(activity, KeyEvent.KEYCODE_B)
        assertEquals("Deccan Sports", player.channel?.name)
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING })
        assertFalse(Host.shows("Trying the backup route\u2026"))
        // The HUD hides 3.5 s into playback, by the clock, and a screen reader then finds "Show
        // controls". A tap brings the HUD back, and one away from the controls hides it while the
        // stream plays (tried again if it is buffering, as the live stand-in does now and then).
        assertTrue(Host.shows("Minimize player") && Host.shows("Pause") && !Host.shows("Show controls"))
        val playing = SystemClock.uptimeMillis()
        assertTrue(Host.runUntil(live = true) { !Host.shows("Minimize player") && Host.shows("Show controls") })
        assertTrue(SystemClock.uptimeMillis() - playing >= 3_400)
        Host.tap()
        assertTrue(Host.runUntil(500) { Host.shows("Minimize player") && !Host.shows("Show controls") })
        assertTrue((1..6).any { Host.tap(y = 0.3f); Host.runUntil(500, live = true) { Host.shows("Show controls") } })
        // "Show controls" brings it back for 10 s, not the 3.5 s of other uses.
        val asked = SystemClock.uptimeMillis()
        Host.click("Show controls")
        assertTrue(Host.runUntil(live = true) { !Host.shows("Minimize player") || SystemClock.uptimeMillis() - asked >= 5_000 })
        assertTrue(Host.shows("Minimize player"))
        // A double tap away from the controls fills the screen.
        Host.tap(y = 0.3f)
        Host.runUntil(100) { false }
        Host.tap(y = 0.3f)
        assertTrue(Host.runUntil(500) { Host.shows("Fit video") })
        Host.click("Add to favorites")
        assertTrue(app.library.isFavorite(player.channel!!))
        Host.click("Channel list")
        assertTrue(Host.shows("Channels") && Host.shows("Now playing"))
        Host.click("Ganga News")
        assertEquals("Ganga News", player.channel?.name)
        // In picture-in-picture only the video stays.
        Host.click("Picture in picture")
        activity.onPictureInPictureModeChanged(true, Configuration())
        Host.runUntil(300) { false }
        assertTrue(player.inPip && !Host.shows("Channels") && !Host.shows("Minimize player"))
        activity.onPictureInPictureModeChanged(false, Configuration())
        Host.runUntil(300) { false }
        // Back closes the lineup, then leaves for the mini player.
        activity.onBackPressedDispatcher.onBackPressed()
        Host.runUntil(600) { false }
        assertFalse(Host.shows("Now playing"))
        assertTrue(player.isExpanded)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(player.isExpanded)
    }

    @Test
    fun theMiniPlayerDocksWhileMinimizedAndExpandsOnTap() {
        val (_, app) = Host.launchLoaded()
        val player = app.player
        Host.click("Padma News")
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING })
        Host.click("Minimize player")
        assertTrue(Host.shows("Close player") && Host.shows("Live"))
        Host.click("Pause")
        assertEquals(Phase.PAUSED, player.phase)
        assertTrue(Host.runUntil(1_000) { Host.shows("Paused") })
        Host.click("Play")
        assertTrue(Host.runUntil { player.phase == Phase.PLAYING })
        Host.click("Live")
        assertTrue(player.isExpanded)
        Host.click("Minimize player")
        Host.click("Close player")
        assertNull(player.channel)
        assertFalse(Host.shows("Close player"))
    }

    @Test
    fun theMediaSessionStepsThroughTheLineup() {
        val (_, app) = Host.launchLoaded()
        Host.click("Ganga News")
        val connecting = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        assertTrue(Host.runUntil { connecting.isDone })
        val controller = connecting.get()
        controller.seekToNext()
        assertTrue(Host.runUntil(1_000) { app.player.channel?.name == "Deccan Sports" })
        controller.seekToPrevious()
        controller.seekToPrevious()
        assertTrue(Host.runUntil(1_000) { app.player.channel?.name == "Bollywood Nights" })
        assertTrue(Host.runUntil { controller.mediaMetadata.title == "Bollywood Nights" })
        controller.release()
    }
}
