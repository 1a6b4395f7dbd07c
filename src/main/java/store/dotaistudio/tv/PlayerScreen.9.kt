/*
 * Builds the player's bottom control bar from private composables. BottomBar puts a left group
 * (scrubber, live status, Go Live) inside AnimatedVisibility so it shows and hides with `visible`.
 * The right group stays on screen and changes with `player.os`. Scrubbing and every menu send
 * their open or active state through the same `onMenu` callback. Volume and mute changes also call
 * `onUse`.
 */
package store.dotaistudio.tv

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun BottomBar(player: PlayerModel, visible: Boolean, modifier: Modifier, onUse: () -> Unit, onMenu: (Boolean) -> Unit) {
    // The activity is needed by `enterPip`, so this composable must run under an Activity context
    // or the cast throws.
    val activity = LocalContext.current as Activity
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AnimatedVisibility(visible) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A duration of zero or less hides the scrubber, since there is no range to seek
                // across.
                if (player.duration > 0) {
                    Scrubber(player.duration, player.position, Modifier.width(240.dp), onMenu) { player.seek(it) }
                }
                Spacer(Modifier.width(14.dp))
                Text(player.liveStatus, color = Theme.AccentSoft, fontWeight = FontWeight.SemiBold)
                // Go Live appears only when playback has a known duration and is behind the live
                // edge.
                if (!player.isAtLiveEdge && player.duration > 0) {
                    Spacer(Modifier.width(12.dp)); BottomUtilityButton(true, "Go Live", onClick = {
                        player.goLive()
                    }) { Icon(Icons.Forward, "Go Live") }
                }
            }
        }
        // The weighted spacer pushes the second row to the far end of the bar.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The android player gets no mute button or volume slider.
            if (player.os != PlayerOS.android) {
                BottomUtilityButton(player.isMuted, if (player.isMuted) "Unmute" else "Mute", onClick = {
                    player.toggleMute(); onUse()
                }) {
                    Icon(if (player.isMuted) Icons.VolumeMute else Icons.VolumeUp, "Volume")
                }
                Slider(
                    player.volume,
                    { player.updateVolume(it); onUse() },
                    Modifier.width(124.dp).padding(horizontal = 6.dp).semantics { contentDescription = "Volume" },
                    valueRange = 0f..1f,
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Theme.accent, inactiveTrackColor = Color.White.copy(alpha = 0.22f))
                )
            }
            // The settings menu always shows; the other controls depend on the platform and the
            // stream.
            SettingsMenu(player, onMenu)
            if (player.os != PlayerOS.android && player.isHLS) SubtitleMenu(player, onMenu)
            if (player.os == PlayerOS.android) PhoneQualityBadge(player)
            // On android the live status is also shown here, in a fixed 92 dp width and cut to one
            // line.
            if (player.os == PlayerOS.android) Text(player.liveStatus, color = Theme.AccentSoft, fontWeight = FontWeight.SemiBold, maxLines = 1, textAlign = TextAlign.End, modifier = Modifier.width(92.dp).padding(start = 4.dp))
            if (VLCBackend.supportsPictureInPicture) {
                BottomUtilityButton(false, "Picture in picture", onClick = { enterPip(activity, player) }) { Icon(Icons.Pip, "Picture in picture") }
            }
        }
    }
}

@Composable
private fun Scrubber(
    end: Double,
    value: Double,
    modifier: Modifier,
    onScrub: (Boolean) -> Unit,
    onSeek: (Double) -> Unit
) {
    // `drag` stays null except during a drag, when it holds the thumb fraction so the thumb
    // follows the touch instead of playback.
    var drag by remember { mutableStateOf<Float?>(null) }
    // The floor of 0.1 avoids dividing by zero; for example, value 30 with end 120 gives a
    // fraction of 0.25.
    val max = maxOf(end, 0.1)
    val position = drag ?: (value / max).toFloat().coerceIn(0f, 1f)
    // On release the fraction is multiplied by `end`, not `max`, so 0.5 of 120 seeks to 60. The
    // callback then clears `drag` and reports that scrubbing has ended.
    Slider(
        position,
        { drag = it; onScrub(true) },
        modifier.semantics { contentDescription = "Playback position" },
        onValueChangeFinished = {
            drag?.let { onSeek(it * end) }
            drag = null
            onScrub(false)
        },
        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Theme.accent, inactiveTrackColor = Color.White.copy(alpha = 0.22f))
    )
}

@Composable
private fun SettingsMenu(
    player: PlayerModel,
    onMenu: (Boolean) -> Unit
) {
    PlayerMenu(Icons.Settings, "Playback settings", onMenu) { close ->
        MenuHeader("Maximum quality")
        // Picking a quality applies it and closes the menu; the current quality is marked.
        for (q in Quality.entries) MenuRow(q.label, q == player.quality) { player.updateQuality(q); close() }
        val ch = player.channel
        // The Source section appears only when the channel has more than one stream.
        if (ch != null && ch.streams.size > 1) {
            MenuHeader("Source")
            for ((i, s) in ch.streams.withIndex()) {
                // A stream with a quality gets a " · quality" suffix; one without gets no suffix.
                val info = s.quality?.let { " · $it" }.orEmpty()
                // Choosing a source reopens the same channel with that stream.
                MenuRow("Source ${i + 1}$info", s == player.currentStream) { player.open(ch, stream = s); close() }
            }
        }
        // The Audio section appears only when there is more than one track to choose from.
        if (player.audioTracks.size > 1) {
            MenuHeader("Audio")
            for (a in player.audioTracks) MenuRow(a.label, a.isSelected) { player.selectAudio(a); close() }
        }
    }
}

@Composable
private fun SubtitleMenu(player: PlayerModel, onMenu: (Boolean) -> Unit) {
    // The menu items come from `subtitleMenuContent`, which is given the `close` callback.
    PlayerMenu(Icons.Subtitles, "Subtitles", onMenu) { close -> subtitleMenuContent(player, close) }
}
