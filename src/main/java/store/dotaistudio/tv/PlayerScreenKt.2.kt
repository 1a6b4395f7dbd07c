/*
 * Builds the player's channel-lineup side panel and a dropdown menu row that shows a check when
 * selected. The panel reads the lineup and current channel from PlayerModel to set its first
 * scroll position, then fills the list through lineupContent and leaves closing to the caller via
 * onClose.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LineupPanel(player: PlayerModel, modifier: Modifier, onClose: () -> Unit) {
    // Start the list a few rows above the channel that is playing now
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = kotlin.math.max(0, player.lineup.indexOfFirst { it.id == player.channel?.id } - 3))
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
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) { lineupContent(player, this) }
    }
}

@Composable
private fun MenuRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The trailing slot stays empty unless selected is true.
    DropdownMenuItem(text = { Text(text, color = Color.White) }, onClick = onClick, trailingIcon = {
        if (selected) Icon(Icons.check, "Selected", Modifier.size(18.dp), tint = Theme.accent)
    })
}
