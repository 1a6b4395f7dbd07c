/*
 * Holds the shared colours used across the UI, plus a linear gradient from accent to accentAlt.
 */
package store.dotaistudio.tv

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Theme {
    val accent = Color(0xFFFFC47E)
    val accentAlt = Color(0.84313726f, 0.5411765f, 0.31764707f)
    val background = Color(0.09019608f, 0.07450981f, 0.05882353f)
    val surface = Color(0.13f, 0.11f, 0.09f)
    val gradient = Brush.linearGradient(listOf(accent, accentAlt))
}
