/*
 * Builds the video player's control overlay from the caller's player, library and activity,
 * passing fill and the callbacks straight through. The composable keeps no state of its own.
 * Layers draw in declaration order: edge gradients first, then the top bar, the centred transport
 * and the bottom bar on top.
 */
@file:JvmName("PlayerScreenKt")

package store.dotaistudio.tv

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Player overlay: top and bottom gradients, then the top bar, the transport
// (hidden when playback failed) and the bottom bar inside the safe drawing area.
@Composable
private fun Controls(
    player: PlayerModel,
    library: Library,
    activity: Activity,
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
