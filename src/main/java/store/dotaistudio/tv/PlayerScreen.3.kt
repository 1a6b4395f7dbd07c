/*
 * Draws the full-screen player stage: the video surface, a tap and scroll layer over the whole
 * stage, a fading HUD, a centred status view and a sliding lineup panel. The stage's own state
 * lives in remembered Compose state and is changed by the key, tap, scroll, back and accessibility
 * handlers, then passed down to the overlay as plain values. Every handler that shows the HUD goes
 * through reveal(), which also sets how long the HUD stays up. System bars are hidden while the
 * stage is composed and shown again when it leaves.
 */
package store.dotaistudio.tv

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color.Companion.Black
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// ─── Player stage ───

@Composable private fun PlayerScreen(player: PlayerModel, library: Library) {
    // This is null when the context is not an Activity, so the immersive setup does nothing and
    // enterPip receives null.
    val activity = LocalContext.current as? Activity

    var controlsVisible by remember { mutableStateOf(true) }
    var showLineup by remember { mutableStateOf(false) }
    var fill by remember { mutableStateOf(false) }
    var scrubbing by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // This changes on every reveal() call, even when controlsVisible is already true, so
    // playerOverlay still gets a new value when the HUD is revealed again while showing.
    var reveals by remember { mutableIntStateOf(0) }
    // The starting value matches reveal()'s default of 3500 ms.
    var holdMillis by remember { mutableLongStateOf(3500L) }

    // Shows the HUD and keeps it up for `millis`.
    fun reveal(millis: Long = 3500L) {
        holdMillis = millis
        controlsVisible = true
        reveals++
    }

    // A tap closes the lineup, hides the HUD during playback, or reveals it.
    fun tapStage() {
        if (showLineup) {
            showLineup = false
            reveal()
        } else if (controlsVisible && player.phase == Phase.PLAYING) {
            controlsVisible = false
        } else {
            reveal()
        }
    }

    // Unmodified key presses drive playback; any handled key also reveals the HUD.
    fun handleKey(event: KeyEvent): Boolean {
        // Only key-down is handled; key-up returns false and carries on to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        // Keys held with Ctrl, Alt or Meta return false, so such combinations reach other
        // handlers.
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        when (event.key) {
            Key.Spacebar -> player.togglePlay()
            Key.DirectionLeft -> player.skip(-10.0)
            Key.DirectionRight -> player.skip(10.0)
            // The raw sum goes to updateVolume, for example 0.95 + 0.1 = 1.05, so any range limit
            // is up to updateVolume.
            Key.DirectionUp -> player.updateVolume(player.volume + 0.1f)
            Key.DirectionDown -> player.updateVolume(player.volume - 0.1f)
            // Unlike Back, Escape leaves the expanded player even when the lineup is open.
            Key.Escape -> player.expanded = false
            Key.F -> fill = !fill
            Key.M -> player.toggleMute()
            Key.P -> enterPip(activity, player)
            Key.N -> player.step(1)
            Key.B -> player.step(-1)
            else -> return false
        }
        // This runs for every key handled above, Escape and P included.
        reveal()
        return true
    }

    // Back closes the lineup first, then leaves the expanded player.
    BackHandler { if (showLineup) showLineup = false else player.expanded = false }

    // Immersive mode while the player is shown.
    DisposableEffect(activity) {
        // When activity is null the controller is null, and the null-safe calls below skip both
        // hiding and restoring.
        val insetsController = activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Swiping brings the bars back for a short time without leaving immersive mode.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { insetsController?.show(WindowInsetsCompat.Type.systemBars()) }
    }

    // A preview handler sees keys before focused children, so the arrow keys drive playback before
    // any HUD control can take them.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Black).onPreviewKeyEvent { handleKey(it) }
    ) {
        val compact = maxWidth < 640.dp
        // For example, a 360 dp stage gives 306 dp, while an 800 dp stage is capped at 340 dp.
        val panelWidth = minOf(340.dp, maxWidth * 0.85f)

        // Native controls are on only in the PLAYING, BUFFERING and LOADING phases.
        PlayerSurface(
            player = player,
            modifier = Modifier.fillMaxSize(),
            // Fill is ignored while in picture-in-picture.
            fill = fill && !player.inPip,
            nativeControls = player.phase == Phase.PLAYING || player.phase == Phase.BUFFERING || player.phase == Phase.LOADING,
        )

        // In picture-in-picture only the surface is composed, with no input layer, HUD, status or
        // lineup.
        if (!player.inPip) {
            // Full-stage input layer: tap toggles the HUD, double tap toggles fill.
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // Because a double tap is also listened for, onTap fires only after the
                        // double-tap timeout has passed.
                        detectTapGestures(
                            onDoubleTap = { fill = !fill },
                            onTap = { tapStage() },
                        )
                    }
                    .pointerInput(Unit) {
                        // This loop reads every pointer event but acts only on scroll and consumes
                        // nothing, so the tap detector above still gets its events.
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent()
                                if (event.type == PointerEventType.Scroll) {
                                    val delta = event.changes.first().scrollDelta.y
                                    // Only the first change is read. A downward scroll with a y of
                                    // 1 lowers the volume by 0.1.
                                    player.updateVolume(player.volume - delta * 0.1f)
                                }
                            }
                        }
                    }
                    .semantics {
                        // This gives accessibility services a click action that reveals the HUD,
                        // and returns true to report the action as handled.
                        onClick {
                            reveal()
                            true
                        }
                    }
            )

            // AnimatedVisibility keeps playerOverlay composed until the fade-out ends.
            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                playerOverlay(
                    player = player,
                    library = library,
                    activity = activity,
                    compact = compact,
                    fill = fill,
                    holdMillis = holdMillis,
                    controlsVisible = controlsVisible,
                    reveals = reveals,
                    showLineup = showLineup,
                    scrubbing = scrubbing,
                    menuOpen = menuOpen,
                )
            }

            // The status and the lineup are declared after the overlay, so they draw on top of it.
            // The lineup's slide offset is its full width, so it enters and leaves past the end
            // edge.
            Status(
                player = player,
                modifier = Modifier.align(Alignment.Center),
            )

            // Lineup slides in from the trailing edge.
            AnimatedVisibility(
                visible = showLineup,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) { lineupPanel(player, panelWidth, onClose = { showLineup = false }) }
        }
    }
}
