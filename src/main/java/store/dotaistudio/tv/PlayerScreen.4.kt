/*
 * Holds private pieces of the player screen that wire caller-owned Compose state holders to the
 * controls overlay and the lineup panel. Fill, hold time, visibility, reveal count, lineup,
 * scrubbing and menu state are all passed in and changed only through small helper functions, so
 * every callback writes to the same holders the caller reads. The accessibility action and the
 * controls' interaction callbacks both call reveal with the same hold, visibility and reveal-count
 * states.
 */
package store.dotaistudio.tv

import android.app.Activity
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp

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
    activity: Activity,
    compact: Boolean,
    fill: MutableState<Boolean>,
    holdMillis: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    reveals: MutableIntState,
    showLineup: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    // onToggleFill calls isFill again when it runs instead of reusing the fillScreen value read at
    // composition, so each tap flips the current setting.
    Controls(
        player = player,
        library = library,
        activity = activity,
        compact = compact,
        fillScreen = isFill(fill),
        onToggleFill = {
            setFill(fill, !isFill(fill))
            // Keep the controls up after a resize.
            reveal(holdMillis, controlsVisible, reveals)
        },
        onOpenLineup = { setShowLineup(showLineup, !isShowLineup(showLineup)) },
        onScrubbing = { setScrubbing(scrubbing, it) },
        onMenuOpen = { setMenuOpen(menuOpen, it) },
        onInteract = { reveal(holdMillis, controlsVisible, reveals) },
    )
}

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
    // while onOpenLineup toggles it.
    LineupPanel(
        player = player,
        modifier = Modifier
            .width(panelWidth)
            .fillMaxHeight(),
        onClose = { setShowLineup(showLineup, false) },
    )
}
