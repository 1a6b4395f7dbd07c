/*
 * Draws the player's status overlay by branching on the model's phase. Loading and buffering show
 * a small spinner pill, failure shows a card whose buttons call back into the model through retry
 * and switchSource, and every other phase draws nothing. Apart from those two calls, the model's
 * phase, route, lineup and onSourceIndex are only read here.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Seventy percent white, used for the secondary line on the failure card so it sits below the bold
 * headline.
 */
private val dim = Color.White.copy(alpha = 0.7f)

/**
 * Status overlay for the player: a pill while connecting or buffering, and a
 * "not available" card with retry (and, with several sources, a switch) when playback failed.
 */
@Composable
private fun Status(player: PlayerModel, modifier: Modifier) {
    when (player.phase) {
        // Both waiting phases share one pill. The offset moves it 84dp down from wherever the
        // caller's modifier places it.
        Phase.LOADING, Phase.BUFFERING -> Row(
            modifier = modifier
                .offset(y = 84.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp,
            )
            // The order of checks matters. BUFFERING is tested first, so a buffering stream on the
            // PROXY route still reads "Buffering…". The route only changes the label while the
            // phase is LOADING.
            val reason = when {
                player.phase == Phase.BUFFERING -> "Buffering…"
                player.route == Route.PROXY -> "Trying the backup route…"
                else -> "Connecting…"
            }
            Text(reason, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }

        Phase.FAILED -> Column(
            modifier = modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description is null because the headline text below already states the
            // problem.
            Icon(Icons.tv, null, modifier = Modifier.size(48.dp), tint = Theme.accent)
            Text(
                "This channel isn't available right now",
                color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Text(
                "None of its listed sources could be played.",
                color = dim, textAlign = TextAlign.Center,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Retry passes no source, so which source is retried is left to the model.
                Button(
                    onClick = { player.retry() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Theme.accent, contentColor = Theme.background,
                    ),
                ) { Text(
                    "Retry", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    fontWeight = FontWeight.SemiBold,
                ) }
                // Hidden with a single source, since cycling would only reselect it. The next
                // index wraps to the start: with three sources, index 2 goes to 0 and index 0 goes
                // to 1.
                if (player.lineup.size > 1) OutlinedButton(
                    onClick = {
                        player.switchSource(if (player.onSourceIndex < player.lineup.size - 1)
                            player.onSourceIndex + 1 else 0)
                    },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                    ),
                ) { Text(
                    "Try another source",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                ) }
            }
        }

        else -> Unit
    }
}
