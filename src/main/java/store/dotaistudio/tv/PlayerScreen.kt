package store.dotaistudio.tv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.util.Rational
import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Black
import androidx.compose.ui.graphics.vector.ImageVector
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

/*
 * Picture-in-picture helpers for the player: enterPip checks support through supportsPip, then
 * sizes the window from the player's video dimensions.
 */
private val dim = Color.White.copy(alpha = 0.7f)

/** Whether this device supports picture-in-picture at all. */
fun supportsPip(activity: Activity?): Boolean {
  if (activity == null) return false
  // A missing package manager counts as unsupported.
  return activity.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true
}

/** Enter picture-in-picture, matching the video's aspect ratio (clamped to
 *  0.42..2.38). No-op when unsupported. */
fun enterPip(activity: Activity?, player: PlayerModel) {
  if (activity == null) return
  if (!supportsPip(activity)) return
  val params = PictureInPictureParams.Builder()
  // If either dimension is zero or less, no ratio is set and the system default applies.
  if (player.videoWidth > 0 && player.videoHeight > 0) {
    val ratio = player.videoWidth.toDouble() / player.videoHeight
    // For example, 1920x1080 gives 1777/1000, and 4000x1000 clamps to 2380/1000.
    params.setAspectRatio(Rational((ratio.coerceIn(0.42, 2.38) * 1000).toInt(), 1000))
  }
  // Any exception from the mode switch is discarded, so a failed request leaves the activity
  // unchanged.
  runCatching { activity.enterPictureInPictureMode(params.build()) }
}

/*
 * Draws the full-screen player stage: the video surface, a tap and scroll layer over the whole
 * stage, a fading HUD, a centred status view and a sliding lineup panel. The stage's own state
 * lives in remembered Compose state and is changed by the key, tap, scroll, back and accessibility
 * handlers, then passed down to the overlay as plain values. Every handler that shows the HUD goes
 * through reveal(), which also sets how long the HUD stays up. System bars are hidden while the
 * stage is composed and shown again when it leaves.
 */
// ─── Player stage ───

@Composable fun PlayerScreen(player: PlayerModel, library: Library) {
    // This is null when the context is not an Activity, so the immersive setup does nothing and
    // enterPip receives null.
    val activity = LocalContext.current as? Activity

    // The holders are handed to the overlay and the lineup, which change them through the helpers
    // below; the delegates read and write the same values here.
    val controlsVisibleState = remember { mutableStateOf(true) }
    val showLineupState = remember { mutableStateOf(false) }
    val fillState = remember { mutableStateOf(false) }
    val scrubbingState = remember { mutableStateOf(false) }
    val menuOpenState = remember { mutableStateOf(false) }
    var controlsVisible by controlsVisibleState
    var showLineup by showLineupState
    var fill by fillState
    // This changes on every reveal() call, even when controlsVisible is already true, so
    // ControlsContent still gets a new value when the HUD is revealed again while showing.
    val reveals = remember { mutableIntStateOf(0) }
    // The starting value matches reveal()'s default of 3500 ms.
    val holdMillis = remember { mutableLongStateOf(3500L) }
    // Key focus moves into the stage when it opens, so a remote's first key reaches handleKey
    // rather than the card that opened the player.
    val stageFocus = remember { FocusRequester() }
    LaunchedEffect(stageFocus) { stageFocus.requestFocus() }

    // Shows the HUD and keeps it up for `millis`.
    fun reveal(millis: Long = 3500L) = reveal(holdMillis, controlsVisibleState, reveals, millis)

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
            Key.Escape -> player.isExpanded = false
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
    BackHandler { if (showLineup) showLineup = false else player.isExpanded = false }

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
            .focusRequester(stageFocus).focusable()
            .semantics { showControlsSemantics(controlsVisibleState, holdMillis, reveals) }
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

            // AnimatedVisibility keeps ControlsContent composed until the fade-out ends.
            AnimatedVisibility(
                visible = controlsVisible,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                ControlsContent(
                    player = player,
                    library = library,
                    activity = activity,
                    compact = compact,
                    fill = fillState,
                    holdMillis = holdMillis,
                    controlsVisible = controlsVisibleState,
                    reveals = reveals,
                    showLineup = showLineupState,
                    scrubbing = scrubbingState,
                    menuOpen = menuOpenState,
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
                enter = slideInHorizontally(initialOffsetX = ::enterOffset) + fadeIn(),
                exit = slideOutHorizontally(targetOffsetX = ::exitOffset) + fadeOut(),
            ) { LineupContent(player, panelWidth, showLineupState) }
        }
    }
}

/*
 * Holds private pieces of the player screen that wire caller-owned Compose state holders to the
 * controls overlay and the lineup panel. Fill, hold time, visibility, reveal count, lineup,
 * scrubbing and menu state are all passed in and changed only through small helper functions, so
 * every callback writes to the same holders the caller reads. The accessibility action and the
 * controls' interaction callbacks both call reveal with the same hold, visibility and reveal-count
 * states.
 */
// While the controls are hidden, exposes a "Show controls" button that reveals them for ten seconds.
private fun SemanticsPropertyReceiver.showControlsSemantics(
    controlsVisible: MutableState<Boolean>,
    holdMillis: MutableLongState,
    reveals: MutableIntState,
) {
    // The button role and click action exist only while the controls are hidden; once they are
    // visible, this node carries neither.
    if (!isControlsVisible(controlsVisible)) {
        contentDescription = "Show controls"
        role = Role.Button
        onClick {
            reveal(holdMillis, controlsVisible, reveals, 10_000L)
            // Returning true reports the accessibility click as handled.
            true
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.ControlsContent(
    player: PlayerModel,
    library: Library,
    activity: Activity?,
    compact: Boolean,
    fill: MutableState<Boolean>,
    holdMillis: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    reveals: MutableIntState,
    showLineup: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    // onFill calls isFill again when it runs instead of reusing the fill value read at
    // composition, so each tap flips the current setting.
    Controls(
        player = player,
        library = library,
        activity = activity,
        compact = compact,
        fill = isFill(fill),
        onFill = {
            setFill(fill, !isFill(fill))
            // Keep the controls up after a resize.
            reveal(holdMillis, controlsVisible, reveals)
        },
        onLineup = { setShowLineup(showLineup, !isShowLineup(showLineup)) },
        onScrub = { setScrubbing(scrubbing, it) },
        onMenu = { setMenuOpen(menuOpen, it) },
        onUse = { reveal(holdMillis, controlsVisible, reveals) },
    )
    // Hides the HUD once the hold has passed while playing; every reveal restarts the wait, and
    // scrubbing or an open menu keeps it up.
    LaunchedEffect(reveals.intValue, player.phase, scrubbing.value, menuOpen.value) {
        if (player.phase != Phase.PLAYING || scrubbing.value || menuOpen.value) return@LaunchedEffect
        delay(holdMillis.longValue)
        controlsVisible.value = false
    }
}

// Shows the HUD and keeps it up for `hold` milliseconds.
private fun reveal(holdMillis: MutableLongState, controlsVisible: MutableState<Boolean>, reveals: MutableIntState, hold: Long = 3500L) {
    holdMillis.longValue = hold
    controlsVisible.value = true
    reveals.intValue++
}

private fun isControlsVisible(controlsVisible: MutableState<Boolean>): Boolean = controlsVisible.value
private fun isFill(fill: MutableState<Boolean>): Boolean = fill.value
private fun setFill(fill: MutableState<Boolean>, value: Boolean) { fill.value = value }
private fun isShowLineup(showLineup: MutableState<Boolean>): Boolean = showLineup.value
private fun setShowLineup(showLineup: MutableState<Boolean>, value: Boolean) { showLineup.value = value }
private fun setScrubbing(scrubbing: MutableState<Boolean>, value: Boolean) { scrubbing.value = value }
private fun setMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) { menuOpen.value = value }

// Slide transition offsets: the full measured size.
private fun enterOffset(fullSize: Int): Int = fullSize
/**
 * Both offsets equal the full measured size, so a 300-pixel panel starts and ends 300 pixels away.
 */
private fun exitOffset(fullSize: Int): Int = fullSize

@Composable
private fun AnimatedVisibilityScope.LineupContent(
    player: PlayerModel,
    panelWidth: Dp,
    showLineup: MutableState<Boolean>,
) {
    // The caller fixes the width and the height fills the parent; onClose only clears showLineup,
    // while onLineup toggles it.
    LineupPanel(
        player = player,
        modifier = Modifier
            .width(panelWidth)
            .fillMaxHeight(),
        onClose = { setShowLineup(showLineup, false) },
    )
}

/*
 * Draws the player's status overlay by branching on the model's phase. Loading and buffering show
 * a small spinner pill, failure shows a card whose buttons call back into the model through retry
 * and switchSource, and every other phase draws nothing. Apart from those two calls, the model's
 * phase, route, lineup and sourceIndex are only read here.
 */

/**
 * Status overlay for the player: a pill while connecting or buffering, and a
 * "not available" card with retry (and, with several sources, a switch) when playback failed.
 */
@Composable
private fun Status(player: PlayerModel, modifier: Modifier) {
    when (player.phase) {
        // Both waiting phases share one pill. The offset moves it 84dp down from wherever the
        // caller's modifier places it.
        Phase.LOADING, Phase.BUFFERING -> Row(
            modifier = modifier
                .offset(y = 84.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp,
            )
            // The order of checks matters. BUFFERING is tested first, so a buffering stream on the
            // PROXY route still reads "Buffering…". The route only changes the label while the
            // phase is LOADING.
            val reason = when {
                player.phase == Phase.BUFFERING -> "Buffering…"
                player.route == Route.PROXY -> "Trying the backup route…"
                else -> "Connecting…"
            }
            Text(reason, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }

        Phase.FAILED -> Column(
            modifier = modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description is null because the headline text below already states the
            // problem.
            Icon(Icons.tv, null, modifier = Modifier.size(48.dp), tint = Theme.accent)
            Text(
                "This channel isn't available right now",
                color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Text(
                "None of its listed sources could be played.",
                color = dim, textAlign = TextAlign.Center,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Retry passes no source, so which source is retried is left to the model.
                Button(
                    onClick = { player.retry() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Theme.accent, contentColor = Theme.background,
                    ),
                ) { Text(
                    "Retry", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    fontWeight = FontWeight.SemiBold,
                ) }
                // Hidden with a single source, since cycling would only reselect it. The next
                // index wraps to the start: with three sources, index 2 goes to 0 and index 0 goes
                // to 1.
                if (player.lineup.size > 1) OutlinedButton(
                    onClick = {
                        player.switchSource(if (player.sourceIndex < player.lineup.size - 1)
                            player.sourceIndex + 1 else 0)
                    },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                    ),
                ) { Text(
                    "Try another source",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                ) }
            }
        }

        else -> Unit
    }
}

/*
 * Draws the player's top bar from the current PlayerModel and Library, with the minimize, favorite
 * and channel-list actions delegated to those objects or to the caller's onLineup callback. The
 * compact flag trims spacing and drops the logo and country so the bar fits narrow layouts.
 */

// Top bar of the player: the minimize action, the channel logo, name and tags,
// and the favorite and channel list actions.
@Composable
private fun TopBar(player: PlayerModel, library: Library, compact: Boolean, onLineup: () -> Unit, modifier: Modifier) {
    // Compact mode tightens the gap from 14 dp to 8 dp.
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), Arrangement.spacedBy(if (compact) 8.dp else 14.dp), Alignment.CenterVertically) {
        IconAction(Icons.down, "Minimize player", Modifier.glass(CircleShape)) { player.minimize() }
        // With no channel, only the minimize button is shown, because the favorite and list
        // actions sit inside this block.
        player.channel?.let { channel ->
            if (!compact) LogoView(channel, Modifier.size(64.dp, 44.dp).clip(RoundedCornerShape(10.dp)), 5.dp)
            // The weight gives the name column all leftover width, pushing the actions to the end
            // and letting long names ellipsize.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(channel.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A live stream loses its LIVE tag once playback has failed.
                    if (player.isLive && player.phase != Phase.FAILED) Tag("LIVE", highlighted = true)
                    // A height of 0 means no resolution is known yet; 720 shows as "720p".
                    if (player.videoHeight > 0) Tag("${player.videoHeight}p")
                    if (!compact) channel.countryName?.let { Text(it, color = dim, fontSize = 12.sp) }
                }
            }
            val favorite = library.isFavorite(channel)
            IconAction(if (favorite) Icons.heart else Icons.heartOutline, if (favorite) "Remove from favorites" else "Add to favorites", tint = if (favorite) Theme.accent else Color.White) { library.toggleFavorite(channel) }
            // A lineup of one channel shows no list button.
            if (player.lineup.size > 1) IconAction(Icons.list, "Channel list", onClick = onLineup)
        }
    }
}

/*
 * Builds the transport row of the expanded player overlay, reading and changing one shared
 * PlayerModel. The transport row
 * steps through channels, seeks and toggles playback, and enables its buttons based on the lineup
 * size and canSeek. It keeps no state of its own; everything is read from or written to the model.
 */
// ─── Transport ──────────────────────────────────────────────
// Channel stepping, 10-second seeking and play/pause; onUse is called after each seek.
@Composable
private fun Transport(
    player: PlayerModel,
    compact: Boolean,
    onUse: () -> Unit,
    modifier: Modifier,
) {
    // With a one-entry lineup, both previous and next are disabled, so step(-1) and step(1) can
    // only run when there are at least two entries.
    val many = player.lineup.size > 1
    // Only PAUSED shows the play icon; every other phase shows pause.
    val paused = player.phase == Phase.PAUSED
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconAction(Icons.previous, "Previous channel", enabled = many) { player.step(-1) }
        IconAction(Icons.back10, "Back 10 seconds", size = 52.dp, enabled = player.canSeek) {
            player.skip(-10.0)
            onUse()
        }
        // Play/pause is never disabled and sits in a 76 dp glass circle, larger than the 52 dp
        // seek buttons next to it.
        IconAction(
            if (paused) Icons.play else Icons.pause,
            if (paused) "Play" else "Pause",
            modifier = Modifier.glass(CircleShape),
            size = 76.dp,
        ) { player.togglePlay() }
        // skip takes seconds as a Double, so the back button passes -10.0 and this one passes
        // 10.0.
        IconAction(Icons.forward10, "Forward 10 seconds", size = 52.dp, enabled = player.canSeek) {
            player.skip(10.0)
            onUse()
        }
        IconAction(Icons.next, "Next channel", enabled = many) { player.step(1) }
    }
}

/*
 * Draws the player's bottom control bar in Compose and drives playback through a PlayerModel,
 * reading its state and writing back through its methods (updateVolume, toggleMute, seek,
 * goLive) and enterPip. A seek row appears only when the player reports a duration and can seek.
 * The action row is always drawn. The parent owns the fill state and receives scrubbing, menu and
 * user-activity events through the callbacks.
 */
// Bottom control bar of the player screen: a seek row (when seekable) and an action row.
@Composable
private fun BottomBar(
    player: PlayerModel,
    activity: Activity?,
    compact: Boolean,
    fill: Boolean,
    onFill: () -> Unit,
    onScrub: (Boolean) -> Unit,
    onMenu: (Boolean) -> Unit,
    onUse: () -> Unit,
    modifier: Modifier) {
    // The compact layout narrows the side padding from 24dp to 14dp. The 12dp bottom padding
    // applies in both layouts.
    Column(
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = if (compact) 14.dp else 24.dp).padding(bottom = 12.dp),
    ) {
        // A null duration hides the whole seek row, even when canSeek is true.
        player.duration?.let { duration ->
            if (player.canSeek) {
                // On a live stream the left label is the distance from the live edge: a duration
                // of 600 and a current time of 540 give "-" followed by clock(60).
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Live shows how far behind the live edge playback is;
                    // anything else shows the current position.
                    Text(
                        if (player.isLive) "-" + clock(duration - player.currentTime)
                        else clock(player.currentTime),
                        color = Color.White, fontSize = 12.sp)
                    // Weight 1f lets the scrubber take all the space between the two labels. Its
                    // seek requests go straight to player.seek, and its Boolean scrubbing state is
                    // passed through to onScrub.
                    Scrubber(duration, player.currentTime, Modifier.weight(1f), onScrub) { player.seek(it) }
                    if (player.isLive) {
                        // Read once, so the tag text and its live flag always agree within one
                        // composition.
                        val atLiveEdge = player.isAtLiveEdge
                        // The padding sits inside the pressable, so it makes the tap area taller
                        // than the tag, and the circle clip shapes the press feedback.
                        Box(modifier = Modifier
                            .clip(CircleShape)
                            .pressable(label = "Go to live") { player.goLive() }
                            .padding(vertical = 12.dp)) {
                            Tag(text = if (atLiveEdge) "LIVE" else "GO LIVE", highlighted = atLiveEdge)
                        }
                    } else {
                        // A seekable stream that is not live shows its total length here.
                        Text(
                            clock(duration),
                            color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
        // Each control that reports use calls onUse before changing player state.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // Mute icon reflects muted or a zero volume.
            IconAction(
                icon = if (player.isMuted || player.volume == 0f) Icons.mute else Icons.volume,
                label = if (player.isMuted) "Unmute" else "Mute",
                onClick = {
                    onUse()
                    player.toggleMute()
                })
            // The volume slider is shown only on the wide layout.
            if (!compact) {
                // Each drag step reports use and writes the new volume to the player at once.
                Slider(
                    value = player.volume,
                    onValueChange = {
                        onUse()
                        player.updateVolume(it)
                    },
                    modifier = Modifier.width(120.dp)
                        .semantics { contentDescription = "Volume" },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.White.copy(alpha = 0.22f)))
            }
            // Takes up the leftover width, pushing the menus and buttons after it to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // The settings and subtitle menus share onMenu, so the parent cannot tell which one
            // opened.
            SettingsMenu(player, onMenu)
            // The subtitle menu appears only when there are subtitle tracks.
            if (player.subtitles.isNotEmpty()) SubtitleMenu(player, onMenu)
            // Hidden where there's no way to use it.
            if (supportsPip(activity)) {
                // Unlike the mute and volume controls, this button does not call onUse.
                IconAction(
                    icon = Icons.pip,
                    label = "Picture in picture",
                    onClick = { enterPip(activity, player) })
            }
            // The icon and label show the mode a tap would switch to, so fill shows the fit icon.
            // The mode itself changes only when the parent updates fill.
            IconAction(
                icon = if (fill) Icons.fit else Icons.fill,
                label = if (fill) "Fit video" else "Fill screen",
                onClick = onFill)
        }
    }
}

/*
 * Builds the bottom bar's scrubber and its two menus: playback settings (quality, source, audio)
 * and subtitles. The scrubber reports dragging through onScrub, and both menus send
 * their open or active state through the same `onMenu` callback.
 */
@Composable
private fun Scrubber(
    end: Double,
    value: Double,
    modifier: Modifier,
    onScrub: (Boolean) -> Unit,
    onSeek: (Double) -> Unit
) {
    // `drag` stays null except during a drag, when it holds the thumb fraction so the thumb
    // follows the touch instead of playback.
    var drag by remember { mutableStateOf<Float?>(null) }
    // The floor of 0.1 avoids dividing by zero; for example, value 30 with end 120 gives a
    // fraction of 0.25.
    val max = maxOf(end, 0.1)
    val position = drag ?: (value / max).toFloat().coerceIn(0f, 1f)
    // On release the fraction is multiplied by `end`, not `max`, so 0.5 of 120 seeks to 60. The
    // callback then clears `drag` and reports that scrubbing has ended.
    Slider(
        position,
        { drag = it; onScrub(true) },
        modifier.semantics { contentDescription = "Playback position" },
        onValueChangeFinished = {
            drag?.let { onSeek(it * end) }
            drag = null
            onScrub(false)
        },
        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Theme.accent, inactiveTrackColor = Color.White.copy(alpha = 0.22f))
    )
}

@Composable
private fun SettingsMenu(
    player: PlayerModel,
    onMenu: (Boolean) -> Unit
) {
    PlayerMenu(Icons.settings, "Playback settings", onMenu) { close ->
        MenuHeader("Maximum quality")
        // Picking a quality applies it and closes the menu; the current quality is marked.
        for (q in Quality.entries) MenuRow(q.label, q == player.quality) { player.updateQuality(q); close() }
        val ch = player.channel
        // The Source section appears only when the channel has more than one stream.
        if (ch != null && ch.streams.size > 1) {
            MenuHeader("Source")
            for ((i, s) in ch.streams.withIndex()) {
                // A stream with a quality gets a " · quality" suffix; one without gets no suffix.
                val info = s.quality?.let { " · $it" }.orEmpty()
                // Choosing a source reopens the same channel with that stream.
                MenuRow("Source ${i + 1}$info", s == player.currentStream) { player.open(ch, preferring = s); close() }
            }
        }
        // The Audio section appears only when there is more than one track to choose from.
        if (player.audioTracks.size > 1) {
            MenuHeader("Audio")
            for (a in player.audioTracks) MenuRow(a.label, a.isSelected) { player.selectAudio(a); close() }
        }
    }
}

@Composable
private fun SubtitleMenu(player: PlayerModel, onMenu: (Boolean) -> Unit) {
    // The menu items come from the other `SubtitleMenu`, which is given the `close` callback.
    PlayerMenu(Icons.subtitles, "Subtitles", onMenu) { close -> SubtitleMenu(player, close) }
}

/*
 * Compose helpers build a player's dropdown menus. PlayerMenu keeps its own open flag, reports
 * every open and close through onMenu, and gives its content a lambda that closes the menu.
 * SubtitleMenu uses that lambda as close, after calling selectSubtitle on PlayerModel.
 */
// ─── Helpers ───


/** "Off" + one row per subtitle track; tapping selects it and closes the menu. */
@Composable
private fun SubtitleMenu(player: PlayerModel, close: () -> Unit) {
    // "Off" is marked selected exactly when no track is selected, so with an empty subtitle list
    // it is the only row and is marked.
    val noneOn = player.subtitles.none { it.isSelected }
    // Passing null to selectSubtitle stands for no subtitle track.
    MenuRow(text = "Off", selected = noneOn, onClick = { player.selectSubtitle(null); close() })
    player.subtitles.forEach { s ->
        MenuRow(text = s.label, selected = s.isSelected, onClick = { player.selectSubtitle(s); close() })
    }
}

/** A small control-row button that opens a dropdown menu. */
@Composable
private fun PlayerMenu(
    icon: ImageVector,
    label: String,
    onMenu: (Boolean) -> Unit, // reports open/closed
    content: @Composable (() -> Unit) -> Unit, // receives a "close the menu" callback
) {
    // The flag survives recomposition but starts false again if the menu leaves composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconAction(icon, label) { open = true; onMenu(true) }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false; onMenu(false) },
            containerColor = Theme.surface,
        ) { content { open = false; onMenu(false) } }
    }
    // Keyed on Unit, so it is set up once; a menu removed while still open still sends a final
    // false to onMenu, and a closed one sends false again.
    DisposableEffect(Unit) { onDispose { onMenu(false) } }
}

@Composable
private fun MenuHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = dim,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/*
 * Shows the channel lineup as lazy list rows that can be tapped, and marks the channel that is
 * playing. lineupItems turns player.lineup into list items and flags a row as current when its id
 * matches player.channel's id. A tap on a row calls player.open with that channel. LineupRow draws
 * the logo, name and country, and adds a tinted background and a play icon when the row is
 * current.
 */

// Lineup entries keyed by channel id.
private fun LazyListScope.lineupItems(player: PlayerModel) {
    // Compose lazy lists need unique keys, so channel ids in the lineup must not repeat; when
    // channel is null, no row is marked current.
    items(
        items = player.lineup,
        key = { c -> c.id },
    ) { item ->
        LineupRow(item, item.id == player.channel?.id) { player.open(item) }
    }
}

@Composable
private fun LineupRow(channel: Channel, isCurrent: Boolean, onClick: () -> Unit) {
    // Clipping comes before background, so the highlight gets rounded corners; padding comes last,
    // so the whole row responds to a press.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = if (isCurrent) 0.14f else 0f))
            .pressable(onClick = onClick)
            .padding(8.dp),
    ) {
        LogoView(channel, Modifier.size(72.dp, 44.dp).clip(RoundedCornerShape(9.dp)), padding = 5.dp)
        // Weight 1f gives the text column the width left after the logo and icon, so long names
        // are cut off with an ellipsis and never push the icon out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                channel.name,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null country shows as empty text instead of dropping the second line.
            Text(channel.countryName ?: "", color = dim, fontSize = 12.sp, maxLines = 1)
        }
        if (isCurrent) {
            Icon(Icons.play, contentDescription = "Now playing", modifier = Modifier.size(20.dp), tint = Theme.accent)
        }
    }
}

/*
 * Draws a compact player bar from a single PlayerModel: a tappable info block with a live
 * thumbnail, channel name and status line, followed by play/pause and close buttons. Every label
 * and icon is derived from the model's phase, channel and isLive. Each control passes that same
 * model to its own action function.
 */

@Composable
fun MiniPlayer(
    player: PlayerModel,
    modifier: Modifier = Modifier,
) {
    // Shared by the shadow and glass modifiers so that both follow the same 22dp corners.
    val shape = RoundedCornerShape(22.dp)
    // LOADING and BUFFERING are not counted here, so the button shows Pause while a stream is
    // still starting.
    val needsAction = player.phase == Phase.PAUSED || player.phase == Phase.FAILED
    // Because widthIn comes before fillMaxWidth, the bar fills its parent but never exceeds 520dp.
    // For example, a 960dp parent gives a 520dp bar, and a 400dp parent gives a 400dp bar. The
    // padding comes after glass, so the 10dp inset sits inside the rounded background.
    Row(
        modifier = modifier
            .widthIn(max = 520.dp)       // bounded width
            .fillMaxWidth()
            .shadow(24.dp, shape)
            .glass(shape)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Whole info block takes the remaining width; opens the full player.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .pressable(onClick = { openPlayerAction(player) }, label = "Open player"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Thumbnail preview: pinned 16:9.
            PlayerSurface(
                player = player,
                modifier = Modifier
                    .size(112.dp, 63.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black),
                showBadges = true,
            )
            // Takes whatever width is left after the 112dp thumbnail and the 14dp gap, which lets
            // long names ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                // A null channel shows an empty name instead of removing the text.
                Text(
                    player.channel?.name ?: "",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Any phase not listed falls to the else branch, which uses isLive to choose
                // between Live and Playing.
                Text(
                    when (player.phase) {
                        Phase.LOADING -> "Connecting…"
                        Phase.BUFFERING -> "Buffering…"
                        Phase.FAILED -> "Not available"
                        Phase.PAUSED -> "Paused"
                        else -> if (player.isLive) "Live" else "Playing"
                    },
                    color = dim,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
        // Play/Pause; a paused or failed stream offers Play.
        IconAction(
            icon = if (needsAction) Icons.play else Icons.pause,
            label = if (needsAction) "Play" else "Pause",
            onClick = { playPauseAction(player) },
        )
        // Placed outside the weighted info row, so it stays visible at full size however long the
        // channel name is.
        IconAction(
            icon = Icons.close,
            label = "Close player",
            onClick = { closeAction(player) },
        )
    }
}

// The mini player's actions: the info block expands the player, the buttons toggle playback or
// close it.
private fun openPlayerAction(player: PlayerModel) { player.isExpanded = true }
private fun playPauseAction(player: PlayerModel) = player.togglePlay()
private fun closeAction(player: PlayerModel) = player.close()

/**
 * The video of the model's player in a media3 PlayerView. fill crops the video to the bounds
 * instead of fitting it, nativeControls turns on the view's own controller, and showBadges (the
 * mini player's thumbnail) shows its buffering spinner and inflates mini_video, whose TextureView
 * follows a rounded clip.
 */
@Composable
fun PlayerSurface(
    player: PlayerModel,
    modifier: Modifier,
    fill: Boolean = false,
    nativeControls: Boolean = false,
    showBadges: Boolean = false,
) {
    AndroidView(
        factory = { context ->
            if (showBadges) LayoutInflater.from(context).inflate(R.layout.mini_video, null) as PlayerView
            else PlayerView(context).apply { controllerAutoShow = false }
        },
        modifier = modifier,
        update = { view ->
            view.player = player.player
            view.useController = nativeControls
            view.resizeMode = if (fill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            view.setShowBuffering(if (showBadges) PlayerView.SHOW_BUFFERING_WHEN_PLAYING else PlayerView.SHOW_BUFFERING_NEVER)
        },
        onRelease = { it.player = null },
    )
}

/*
 * Formats playback times. The clock helper turns a
 * seconds count into a zero-padded time string.
 */
// Formats a position in seconds as mm:ss, prefixed with the hours once an hour is reached.
private fun clock(seconds: Double): String {
    // Negative input is clamped, so -5.0 gives "00:00". Fractions are truncated, not rounded.
    val total = max(0, seconds.toInt())
    val minutes = total / 60 % 60
    val rest = total % 60
    val time = "%02d:%02d".format(Locale.ROOT, minutes, rest)
    // For 3725.9 seconds: total 3725, hours 1, minutes 2, rest 5, giving "1:02:05". Hours are not
    // zero-padded.
    return if (total >= 3600) "${total / 3600}:$time" else time
}

/*
 * Builds the video player's control overlay from the caller's player, library and activity,
 * passing fill and the callbacks straight through. The composable keeps no state of its own.
 * Layers draw in declaration order: edge gradients first, then the top bar, the centred transport
 * and the bottom bar on top.
 */
// Player overlay: top and bottom gradients, then the top bar, the transport
// (hidden when playback failed) and the bottom bar inside the safe drawing area.
@Composable
private fun Controls(
    player: PlayerModel,
    library: Library,
    activity: Activity?,
    compact: Boolean,
    fill: Boolean,
    onFill: () -> Unit,
    onLineup: () -> Unit,
    onScrub: (Boolean) -> Unit,
    onMenu: (Boolean) -> Unit,
    onUse: () -> Unit,
) {
    // Box paints later children over earlier ones, so the gradients declared first stay beneath
    // the bars.
    Box(Modifier.fillMaxSize()) {
        // Dark gradients at the top and bottom so the bars stay readable over the video.
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(150.dp)
            .background(Brush.verticalGradient(listOf(Color.Black.copy(0.75f), Color.Transparent))))
        // Fades from transparent at 220dp above the bottom edge to 0.85 black at the edge.
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(220.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.85f)))))

        // Only the bars get safe-drawing padding, so the gradients still reach the screen edges.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            TopBar(
                player = player, library = library, compact = compact,
                onLineup = onLineup, modifier = Modifier.align(Alignment.TopCenter),
            )
            // In the FAILED phase the transport is not composed at all, so its onUse cannot fire
            // from there.
            if (player.phase != Phase.FAILED) {
                Transport(player, compact, onUse, Modifier.align(Alignment.Center))
            }
            // The bottom bar only reports scrub and menu changes as Booleans.
            BottomBar(
                player = player, activity = activity, compact = compact, fill = fill,
                onFill = onFill, onScrub = onScrub, onMenu = onMenu, onUse = onUse,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/*
 * Builds the player's channel-lineup side panel and a dropdown menu row that shows a check when
 * selected. The panel reads the lineup and current channel from PlayerModel to set its first
 * scroll position, then fills the list through lineupItems and leaves closing to the caller via
 * onClose.
 */
@Composable
private fun LineupPanel(player: PlayerModel, modifier: Modifier, onClose: () -> Unit) {
    // Start the list a few rows above the channel that is playing now
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = max(0, player.lineup.indexOfFirst { it.id == player.channel?.id } - 3))
    // Events whose first pointer lies past 62% of the panel's width are consumed, e.g. x 700 on
    // width 1000; events further left stay unconsumed.
    Column(
        modifier = modifier.background(Theme.surface.copy(alpha = .96f)).pointerInput(Unit) { awaitPointerEventScope { while (true) { val e = awaitPointerEvent(); val pos = e.changes.firstOrNull()?.position; if (pos != null && runCatching { pos.x / this.size.width > .62f }.getOrElse { false }) e.changes.forEach { it.consume() } } } }.windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.padding(start = 18.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Channels", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            IconAction(Icons.close, "Close channel list", onClick = onClose)
        }
        // weight(1f) gives the list the height left below the header, so it scrolls within the
        // panel.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) { lineupItems(player) }
    }
}

@Composable
private fun MenuRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The trailing slot stays empty unless selected is true.
    DropdownMenuItem(text = { Text(text, color = Color.White) }, onClick = onClick, trailingIcon = {
        if (selected) Icon(Icons.check, "Selected", Modifier.size(18.dp), tint = Theme.accent)
    })
}
