/*
 * Compose helpers build a player's dropdown menus. PlayerMenu keeps its own open flag, reports
 * every open and close through onMenu, and gives its content a lambda that closes the menu.
 * SubtitleMenu uses that lambda as close, after calling selectSubtitle on PlayerModel.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Helpers ───

private val dim = Color.White.copy(alpha = 0.7f)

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
