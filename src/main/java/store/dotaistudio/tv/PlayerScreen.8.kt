/*
 * Draws the player's bottom control bar in Compose and drives playback through a PlayerModel,
 * reading its state and writing back through its properties (volume, isMuted) and methods (seek,
 * seekLive, enterPip). A seek row appears only when the player reports a duration and can seek.
 * The action row is always drawn. The parent owns the fill state and receives scrubbing, menu and
 * user-activity events through the callbacks.
 */
package store.dotaistudio.tv

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom control bar of the player screen: a seek row (when seekable) and an action row.
@Composable
private fun BottomBar(
    player: PlayerModel,
    activity: Activity,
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
                        if (player.isLive) "-" + store.dotaistudio.tv.clock(duration - player.currentTime)
                        else store.dotaistudio.tv.clock(player.currentTime),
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
                            .pressable(onClickLabel = "Go to live") { player.seekLive() }
                            .padding(vertical = 12.dp)) {
                            Tag(text = if (atLiveEdge) "LIVE" else "GO LIVE", live = atLiveEdge)
                        }
                    } else {
                        // A seekable stream that is not live shows its total length here.
                        Text(
                            store.dotaistudio.tv.clock(duration),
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
                contentDescription = if (player.isMuted) "Unmute" else "Mute",
                onClick = {
                    onUse()
                    player.isMuted = !player.isMuted
                })
            // The volume slider is shown only on the wide layout.
            if (!compact) {
                // Each drag step reports use and writes the new volume to the player at once.
                Slider(
                    value = player.volume,
                    onValueChange = {
                        onUse()
                        player.volume = it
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
                    contentDescription = "Picture in picture",
                    onClick = { player.enterPip(activity) })
            }
            // The icon and label show the mode a tap would switch to, so fill shows the fit icon.
            // The mode itself changes only when the parent updates fill.
            IconAction(
                icon = if (fill) Icons.fit else Icons.fill,
                contentDescription = if (fill) "Fit video" else "Fill screen",
                onClick = onFill)
        }
    }
}
