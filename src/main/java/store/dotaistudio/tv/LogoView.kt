/*
 * Draws a channel's logo tile: state starts from the logo loader's cache for the channel's logo
 * URL, a launched effect fetches the logo only when that cache gave nothing, and setting the state
 * recomposes the box from monogram to image. The tile gradient and the content both follow that
 * one state value, with the initials function supplying the monogram text.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Channel logo. Shows the loaded image over the logo's tile gradient, or a gradient
 * monogram of the channel's initials over the dark tile while loading or when no
 * logo is available.
 *
 * The view clears its own semantics, so it adds nothing to the accessibility tree.
 */
@Composable
fun LogoView(channel: Channel, modifier: Modifier = Modifier, padding: Dp = 18.dp) {
    val url = channel.logo
    // Keyed on the URL, so a changed logo URL drops the old channel's image and rereads the cache;
    // a cached logo draws on the first frame.
    var logo by remember(url) { mutableStateOf(url?.let(LogoLoader::cached)) }
    // Restarts when the URL changes; a null URL or a cache hit skips the load.
    LaunchedEffect(url) { if (url != null && logo == null) logo = LogoLoader.load(url) }

    val tile = logo?.tile ?: LogoLoader.darkTile

    Box(
        modifier = modifier
            .background(Brush.linearGradient(tile))
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the delegated state can be smart-cast to non-null.
        val loaded = logo
        if (loaded != null) {
            // Fit keeps the whole mark visible.
            Image(
                bitmap = loaded.image,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentScale = ContentScale.Fit,
            )
        } else {
            // No logo: gradient monogram, 2 letters max, on one line, autosized to fit.
            BasicText(
                text = initials(channel.name),
                modifier = Modifier.padding(4.dp),
                style = TextStyle(
                    brush = Theme.gradient,
                    fontWeight = FontWeight.Black,
                ),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 30.sp),
            )
        }
    }
}

/**
 * Splits on runs of anything but Unicode letters and digits, drops the empty piece a leading
 * separator leaves, and takes the first character of up to two words: "-news 24 hd" gives "N2"; an
 * empty name gives "".
 */
fun initials(name: String): String =
    name.split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.take(1) }
        .uppercase()
