/*
 * Builds two parts of the expanded player overlay for Compose on TV: a top bar and a transport
 * row, both reading and changing one shared PlayerModel. The top bar closes the player, shows the
 * current channel's logo, number and name, and sends its tool buttons either to
 * PlayerModel.setSheet with a ChannelSheet value or to the Library favorites. The transport row
 * steps through channels, seeks and toggles playback, and enables its buttons based on the lineup
 * size and canSeek. Neither composable keeps its own state; everything is read from or written to
 * the model and library passed in.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Text

// ─── Top bar ────────────────────────────────────────────────
@Composable
@OptIn(ExperimentalTvMaterial3Api::class)
private fun TopBar(
    player: PlayerModel,
    library: Library,
    onOpenEpg: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Setting expanded to false on the model is how this button closes the overlay; the
        // chevron icon is turned 180 degrees so it points back.
        IconButton(onClick = { player.expanded = false }) {
            Icon(Icons.chevron, null, tint = TvText, modifier = Modifier.size(26.dp).rotate(180f))
        }
        Spacer(Modifier.width(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo(channel = player.current, size = 34.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                // currentIndex is zero-based, so index 0 is shown as "CH 1".
                Text("CH ${player.currentIndex + 1}", color = TvTextTertiary,
                     fontFamily = DSFonts.Mono, fontSize = 10.sp,
                     letterSpacing = 1.5.sp, fontWeight = FontWeight.Bold)
                Text(player.current.name, color = TvText, fontFamily = DSFonts.Sans,
                     fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.width(14.dp))
        LiveRecordingButton(player.current)

        // The weighted spacer takes all leftover width, which pushes the tool pill to the right
        // edge.
        Spacer(Modifier.weight(1f))

        GlassPill {
            ToolButton(Icons.grid, "Show all channels") { player.setSheet(ChannelSheet.LIST) }
            Divider()
            ToolButton(Icons.guide, "Program guide") { onOpenEpg() }
            Divider()
            // The source button is highlighted only when the lineup holds more than one entry.
            ToolButton(Icons.factor, "Stream source", active = player.lineup.size > 1) {
                player.setSheet(ChannelSheet.SOURCE)
            }
            Divider()
            // The caption button is highlighted whenever a subtitle is selected, meaning
            // subtitleID is non-null.
            ToolButton(Icons.cc, "Caption language", active = player.subtitleID != null) {
                player.setSheet(ChannelSheet.SUBTITLE)
            }
            Divider()
            // Both the label and the highlight come from isFavorite, so a favorite channel shows
            // "Remove from favorites" with the button highlighted.
            ToolButton(
                Icons.bookmark,
                if (library.isFavorite(player.current)) "Remove from favorites" else "Add to favorites",
                active = library.isFavorite(player.current),
            ) {
                library.toggleFavorite(player.current)
            }
        }
    }
}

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
