/*
 * Draws the full-screen TV video player: an Android PlayerView that renders PlayerModel's player,
 * overlays for the buffering, episode-end and error phases, an auto-hiding bar of title and
 * transport controls, and a slide-in episode lineup. All playback state and commands come from
 * PlayerModel. This screen keeps only UI state: whether the controls, lineup, limit menu and fill
 * mode are shown, plus a reveal counter. Key events from anywhere in the tree reach one handler
 * that reveals the controls. One keyed LaunchedEffect hides them again after a delay, but only
 * while playback runs and nothing that needs them is open. The window is held awake for as long as
 * this composable stays in composition.
 */
package store.dotaistudio.tv

import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.itemsIndexed
import kotlinx.coroutines.delay

@Composable
fun PlayerScreen(
    player: PlayerModel,
    library: Library,
    modifier: Modifier = Modifier,
) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    // getSystemService may return null, so every later use goes through a safe call. A null
    // manager counts as touch exploration being off.
    val a11y = remember { context.getSystemService(AccessibilityManager::class.java) }

    val focusRequester = remember { FocusRequester() }
    // Starts true, so the controls are on screen when the player first opens, before any countdown
    // has run.
    var controlsVisible by remember { mutableStateOf(true) }
    var showLineup by remember { mutableStateOf(false) }
    var fillScreen by remember { mutableStateOf(false) }
    var scrubbing by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Its value means nothing by itself. It only has to change so that the hide effect, which uses
    // it as a key, is cancelled and relaunched.
    var revealCount by remember { mutableIntStateOf(0) }

    // Hide timeout, in ms. Every controls reveal bumps revealCount, which re-keys
    // the hide effect.
    var holdMillis by remember { mutableLongStateOf(3500L) }

    // Shows the controls and restarts the hide countdown.
    fun reveal(hold: Long = 3500L) {
        // Example: a key press at 2000 ms into a 3500 ms countdown bumps revealCount (say 3 to 4).
        // The running countdown is cancelled and a new one checks at 5500 ms. holdMillis is set
        // before the bump so the relaunched effect reads the new value.
        holdMillis = hold
        controlsVisible = true
        revealCount++
    }

    // Any key press reveals the controls; the remote's play/pause key toggles playback.
    fun handleKey(event: KeyEvent): Boolean {
        // Only KeyDown counts, so a single press reveals once rather than twice. KeyUp and other
        // event types return false unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        reveal()
        // Play/pause is consumed here. Every other key, including the D-pad, returns false after
        // revealing, so it still reaches focus navigation and the focused button.
        if (event.key == Key.MediaPlayPause) {
            player.togglePlay()
            return true
        }
        return false
    }

    // Back has two levels: while the lineup is open it only closes the panel, and otherwise it
    // stops playback through the model.
    BackHandler { if (showLineup) showLineup = false else player.stop() }

    // Grab focus as soon as the player surface appears, so key events route to
    // onKeyEvent below.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Reveal the controls again whenever the playback phase changes.
    LaunchedEffect(player.phase) {
        // This also runs once on first composition. Every later phase change (for example into
        // PLAYING or EPISODE_ENDED) makes the controls visible and restarts the countdown.
        reveal()
    }

    // Hide the controls while playback is running and no dropdown, scrub or lineup
    // panel is open. revealCount is a key so every reveal restarts a fresh hide
    // countdown. holdMillis is intentionally not a key, so changing it does not
    // reset the timer.
    LaunchedEffect(
        revealCount,
        player.phase,
        showLineup,
        scrubbing,
        menuOpen,
    ) {
        // The conditions are checked only after the wait. If any key changes during the delay,
        // this coroutine is cancelled and a new one starts its own full delay.
        delay(holdMillis)

        // Never auto-hide while touch exploration (TalkBack) is on.
        val a11yActive = a11y?.isTouchExplorationEnabled == true
        // Each condition here is also a key of the effect. Closing the menu, lineup or scrub, or
        // entering PLAYING, therefore starts a fresh countdown rather than leaving the controls up
        // for good.
        if (
            player.phase == Phase.PLAYING &&
            !showLineup &&
            !scrubbing &&
            !menuOpen &&
            !a11yActive
        ) {
            // Only hides and never shows. Showing always goes through reveal(), so the counter and
            // the flag stay paired.
            controlsVisible = false
        }
    }

    // Keep the screen on while the player is shown.
    DisposableEffect(activity) {
        // activity can be null, in which case nothing is added or cleared. Keying on activity
        // means the flag is cleared on the old window and added to the new one if the activity
        // instance changes.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // The key handler sits before focusable in the chain. Key events from this box or from any
    // focused child, such as a control button, bubble up through handleKey, so a press on a button
    // also resets the hide timer.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .onKeyEvent(::handleKey)
            .focusable(),
    ) {
        // Remembered inside this scope so the lineup's current row and the limit button can be
        // handed focus by the showLineup effect further down.
        val lineupFocus = remember { FocusRequester() }
        val menuFocus = remember { FocusRequester() }

        // --- Video ------------------------------------------------------
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false // we draw our own chrome
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Keeps the last frame or artwork visible when the player is reset, so
                    // swapping episodes does not flash black under the overlays.
                    setKeepContentOnPlayerReset(true)
                }
            },
            update = { view ->
                view.player = player.player
                view.resizeMode = if (fillScreen) {
                    // ZOOM fills the screen by cropping the overflow, while FIT letterboxes the
                    // whole frame. update re-runs whenever fillScreen or player.player changes,
                    // and factory runs only once.
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
        )

        // --- "Get ready" buffering state --------------------------------
        AnimatedVisibility(player.phase == Phase.READYING, enter = fadeIn(), exit = fadeOut()) {
            // Shown only in the READYING phase. The 75% black scrim leaves the kept frame faintly
            // visible behind the spinner.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        color = HubPalette.Gold,
                        strokeWidth = 4.dp,
                        modifier = Modifier.size(56.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Get ready…",
                        color = HubPalette.Text,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
                    )
                    Text(
                        "Loading the next episode",
                        color = HubPalette.TextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // --- Episode-end / error overlay --------------------------------
        AnimatedVisibility(
            player.phase == Phase.EPISODE_ENDED || player.phase == Phase.ERROR,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(HubPalette.BgBottom, HubPalette.Bg)))
                    .padding(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A single overlay serves both end states. ERROR takes this branch, and
                    // EPISODE_ENDED takes the else branch.
                    if (player.phase == Phase.ERROR) {
                        Text(
                            "Something went wrong",
                            color = HubPalette.Text,
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
                        )
                        // The detail line and its spacer are omitted entirely when the model has
                        // no error message.
                        player.errorMessage?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = HubPalette.TextMuted, style = MaterialTheme.typography.bodyMedium)
                        }
                    } else {
                        Text(
                            "Episode complete",
                            color = HubPalette.Text,
                            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Black),
                        )
                        // Some tracks of this episode have no recorded trim point.
                        if (
                            player.showId?.let { library.artifacts(it) }
                                ?.trimTailSeconds?.any { it == null } == true
                        ) {
                            // Traced: a null showId or a null artifacts result makes the chain
                            // null, and null == true is false, so no note appears. An empty
                            // trimTailSeconds list gives any() == false. A list like [4, null]
                            // gives true and shows the note.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "We missed the final line of this one — the Cliffhanger card is all we have. " +
                                    "If you could let me know where it was, it helps me stop it happening again.",
                                color = HubPalette.TextMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                    // The button label and its action both read showOver, so the text always
                    // matches what pressing it does.
                    SeasonButton(
                        if (player.showOver) "Back to catalog" else "Next episode",
                        primary = true,
                    ) {
                        // stop() ends playback, which the label presents as going back to the
                        // catalog. next() moves on and is expected to move the phase out of
                        // EPISODE_ENDED, which hides this overlay.
                        if (player.showOver) player.stop() else player.next()
                    }
                }
            }
        }

        // Auto-hiding controls chrome.

        // --- Top bar + transport (auto-hide) ----------------------------
        AnimatedVisibility(controlsVisible, enter = fadeIn(), exit = fadeOut()) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Top gradient + title
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent)))
                        .padding(horizontal = 24.dp, vertical = 20.dp),
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // With nothing playing, the title falls back to an empty string and
                            // the episode line below is skipped, so the bar keeps its gradient
                            // with no text.
                            Text(
                                player.playing?.title ?: "",
                                color = HubPalette.Gold,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black),
                            )
                        }
                        player.playing?.let { ep ->
                            Text(
                                "Episode ${ep.episode}",
                                color = Color.White,
                                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
                            )
                        }
                    }
                }

                // Middle caption subtitle
                AnimatedVisibility(
                    controlsVisible && player.caption != null,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 92.dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    // Appears only while a caption exists. Text beyond two lines is cut off, and
                    // the pill spans 86% of the screen width on a 58% black backing.
                    Text(
                        text = player.caption ?: "",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier
                            .fillMaxWidth(0.86f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.58f))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }

                // Bottom gradient + full transport
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))))
                        .padding(horizontal = 24.dp, vertical = 18.dp),
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ControlBtn(Icons.Filled.SkipPrevious, "Previous") { player.previous() }
                            Spacer(Modifier.width(10.dp))

                            // The description tracks isPlaying alongside the icon, so screen
                            // readers announce the action the button will take.
                            val pausePlayDesc = if (player.isPlaying) "Pause" else "Play"

                            ControlBtn(
                                if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                pausePlayDesc,
                                emphasized = true,
                            ) { player.togglePlay() }
                            Spacer(Modifier.width(10.dp))
                            ControlBtn(Icons.Filled.SkipNext, "Next") { player.next() }
                            Spacer(Modifier.width(18.dp))
                            // highlighted mirrors showLineup, so the button reads as active while
                            // the panel is open. Pressing it again closes the panel.
                            ControlBtn(
                                Icons.Filled.History,
                                "Episodes",
                                highlighted = showLineup,
                            ) { showLineup = !showLineup }
                            // Fill / fit toggle.
                            Spacer(Modifier.width(10.dp))
                            // Only flips fillScreen. The AndroidView's update block picks up the
                            // change and switches the resize mode.
                            ControlBtn(
                                if (fillScreen) Icons.Filled.FitScreen else Icons.Filled.Fullscreen,
                                "Fit to screen",
                                highlighted = fillScreen,
                            ) { fillScreen = !fillScreen }
                            Spacer(Modifier.width(18.dp))
                            // Position and duration come straight from the model on each
                            // recomposition. This row is the only time readout shown.
                            Text(
                                "${fmtMs(player.positionMs)} / ${fmtMs(player.durationMs)}",
                                color = HubPalette.TextMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The weighted spacer takes the leftover width, which pushes the limit
                            // dropdown to the far right end of the row.
                            Spacer(Modifier.weight(1f))
                            // Limit dropdown (D-pad-navigable)
                            Box {
                                // Shows limitLabel only when hasLimit is set, and otherwise "Full
                                // episode". Setting menuOpen also pauses auto-hide, since menuOpen
                                // is a key and a condition of the hide effect.
                                SeasonButton(
                                    "${if (player.hasLimit) player.limitLabel else "Full episode"} ▾",
                                    focusRequester = menuFocus,
                                ) { menuOpen = true }
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    // 0 is the no-limit choice and is labelled "Full episode".
                                    // Other values are passed to setLimit as whole seconds.
                                    // Closing the menu changes a hide key, so a new countdown
                                    // starts.
                                    listOf(0, 1, 3, 5, 30).forEach { seconds ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    if (seconds == 0) "Full episode" else "$seconds seconds",
                                                    fontWeight = FontWeight.SemiBold,
                                                )
                                            },
                                            onClick = {
                                                player.setLimit(seconds)
                                                menuOpen = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // The timeline gets the limit button's requester as openFocus, along with
                        // the lineup size and the current segment length from the model.
                        Spacer(Modifier.height(10.dp))
                        // Timeline is progress-only; the time readout lives in the row above.
                        SeekTimeline(
                            positionMs = player.positionMs,
                            durationMs = player.durationMs,
                            segmentMs = player.currentSegmentMs,
                            entryCount = player.lineup.size,
                            openFocus = menuFocus,
                        )
                    }
                }
            }
        }

        // Move focus into the lineup when it opens and back to the limit button when it closes.
        LaunchedEffect(showLineup) {
            // This also runs on first composition with showLineup false, sending focus to the
            // limit button.
            if (showLineup) {
                // requestFocus throws when the requester has no attached focus target, for example
                // when no row matches currentIndex. runCatching drops that, and focus stays where
                // it was.
                runCatching { lineupFocus.requestFocus() }
            } else {
                runCatching { menuFocus.requestFocus() }
            }
        }

        // --- Episode lineup panel (right) -------------------------------
        AnimatedVisibility(
            showLineup,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            // Slides in from the right edge by its full 320 dp width and fades, overlaying the
            // video rather than resizing it.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .background(HubPalette.Surface)
                    .padding(20.dp),
            ) {
                Text(
                    "EPISODES",
                    color = HubPalette.Text,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Black, letterSpacing = 2.sp),
                )
                Spacer(Modifier.height(14.dp))
                // focusGroup makes the rows one focus group, so D-pad movement across rows is
                // handled as a unit.
                TvLazyColumn(
                    modifier = Modifier.focusGroup(),
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // episodeId is the lazy-list key and must be unique within the lineup, because
                    // duplicate keys make the lazy list throw. Only the row at currentIndex gets
                    // lineupFocus, so opening the panel lands focus on the playing episode.
                    itemsIndexed(player.lineup, key = { _, item -> item.episodeId }) { index, item ->
                        LineupRow(
                            item = item,
                            index = index,
                            playing = index == player.currentIndex,
                            focus = if (index == player.currentIndex) lineupFocus else null,
                        ) {
                            // Closing the panel after choosing also triggers the showLineup
                            // effect, which returns focus to the limit button.
                            player.playItem(index)
                            showLineup = false
                        }
                    }
                }
            }
        }
    }
}
