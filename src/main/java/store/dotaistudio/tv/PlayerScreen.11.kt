/*
 * Shows the channel lineup as lazy list rows that can be tapped, and marks the channel that is
 * playing. lineupItems turns player.lineup into list items and flags a row as current when its id
 * matches player.playing's id. A tap on a row calls player.play with that channel. LineupRow draws
 * the logo, name and country, and adds a tinted background and a play icon when the row is
 * current.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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

// Secondary text color used for the country line.
private val dim = Color.White.copy(alpha = 0.7f)

// Lineup entries keyed by channel id.
private fun LazyListScope.lineupItems(player: PlayerModel) {
    // Compose lazy lists need unique keys, so channel ids in the lineup must not repeat; when
    // playing is null, no row is marked current.
    items(
        items = player.lineup,
        key = { c -> c.id },
    ) { item ->
        LineupRow(item, item.id == player.playing?.id) { player.play(item) }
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
        LogoView(channel, Modifier.size(72.dp, 44.dp).clip(RoundedCornerShape(9.dp)), logoPadding = 5.dp)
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
