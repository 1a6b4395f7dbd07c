/*
 * Draws a compact player bar for a TV screen and formats playback times. MiniPlayer reads the
 * channel and title from a shared PlayerModel and writes back to it: clicking the bar sets
 * expanded, and its two buttons call togglePlay and close. Both buttons are FocusIconButton
 * instances, each keeping its own focus state to recolor its icon. The clock helper turns a
 * seconds count into a zero-padded time string.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.max

@Composable
private fun FocusIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    prominent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Each button keeps its own focus flag. onFocusChanged comes before focusable in the chain so
    // that it reports this node's focus.
    var hasFocus by remember { mutableStateOf(false) }
    Box(
        modifier
            .size(if (prominent) 52.dp else 40.dp)
            .clip(CircleShape)
            .background(if (prominent) Cyan else Ink)
            .onFocusChanged { hasFocus = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Prominent buttons always get a black icon on Cyan. Other buttons switch from Silver to
        // black only while focused.
        Icon(
            icon,
            contentDescription,
            tint = if (prominent) Color.Black else if (hasFocus) Color.Black else Silver,
            modifier = Modifier.size(20.dp),
        )
    }
}


@Composable
fun MiniPlayer(player: PlayerModel, modifier: Modifier = Modifier) {
    // The whole bar is one focus target, so selecting it anywhere outside the buttons sets
    // expanded on the shared model.
    Row(
        modifier
            .fillMaxWidth()
            .height(66.dp)
            .background(Graphite, RoundedCornerShape(34.dp))
            .focusable()
            .clickable { player.expanded = true }
            .padding(start = 10.dp, end = 36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FocusIconButton(
            Icons.Rounded.PlayArrow,
            "Play",
            onClick = { player.togglePlay() },
            prominent = true,
            modifier = Modifier.padding(end = 12.dp),
        )
        // weight(1f) gives the text column all the width left between the two fixed-size buttons.
        Column(Modifier.weight(1f)) {
            Text(FeedScope.channelName(player.channel), color = Fog, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // The title falls back to "No signal" when there is no channel or no nowTitle. A
            // single line keeps the bar at its fixed 66dp height.
            Text(player.channel?.nowTitle ?: "No signal", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        FocusIconButton(
            Icons.Rounded.Close,
            "Stop",
            onClick = { player.close() },
        )
    }
}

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
