/*
 * Draws a compact player bar from a single PlayerModel: a tappable info block with a live
 * thumbnail, channel name and status line, followed by play/pause and close buttons. Every label
 * and icon is derived from the model's phase, channel and isLive. Each control passes that same
 * model to its own action function.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White at 70% opacity, used only for the secondary status line.
 */
private val dim = Color.White.copy(alpha = 0.7f)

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
            imageVector = if (needsAction) Icons.play else Icons.pause,
            contentDescription = if (needsAction) "Play" else "Pause",
            onClick = { playPauseAction(player) },
        )
        // Placed outside the weighted info row, so it stays visible at full size however long the
        // channel name is.
        IconAction(
            imageVector = Icons.close,
            contentDescription = "Close player",
            onClick = { closeAction(player) },
        )
    }
}
