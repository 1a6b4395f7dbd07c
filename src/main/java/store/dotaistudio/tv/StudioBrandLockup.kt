/*
 * Draws the brand lockup: a 42dp logomark followed by a stacked two-line name, in one row centred
 * on the vertical axis. The row replaces its children's semantics with one spoken label and a
 * heading role. Screen readers therefore announce the lockup once instead of reading the image and
 * each line separately.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Logomark beside a two-line wordmark, exposed to accessibility as a single heading. */
@Composable
fun StudioBrandLockup(modifier: Modifier = Modifier) {
    Row(
        modifier.clearAndSetSemantics {
            // clearAndSetSemantics hides the Text nodes' own content, so this label must be edited
            // by hand whenever the visible text changes.
            contentDescription = "KITELABWORKS, KITEWORKSVIEW"
            heading()
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The image has no description because the row's label already covers it.
        Image(
            painter = painterResource(R.drawable.studio_mark),
            contentDescription = null,
            modifier = Modifier.size(42.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                buildAnnotatedString {
                    append("KITE")
                    // Only this middle segment gets Theme.accent; the segments around it keep the
                    // Text's white.
                    withStyle(SpanStyle(color = Theme.accent)) { append("LAB") }
                    append("WORKS")
                },
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.6.sp,
                maxLines = 1,
            )
            // The subtitle is smaller and drawn at 55% alpha, so it reads as secondary to the
            // name.
            Text(
                "KITEWORKSVIEW",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
