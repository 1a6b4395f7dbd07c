/*
 * Draws the player's top bar from the current PlayerModel and Library, with the minimize, favorite
 * and channel-list actions delegated to those objects or to the caller's onLineup callback. The
 * compact flag trims spacing and drops the logo and country so the bar fits narrow layouts.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White at 70% opacity, used for secondary text such as the country name.
 */
private val dim = Color.White.copy(alpha = 0.7f)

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
                    if (player.isLive && player.phase != Phase.FAILED) Tag("LIVE", live = true)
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
