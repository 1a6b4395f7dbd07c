/*
 * Holds the shared colours used across the UI, plus a linear gradient from accent to accentAlt.
 */
package store.dotaistudio.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Theme {
    val accent = Color(0xFFFFC47E)
    val accentAlt = Color(0xFFD78A51)
    val background = Color(0xFF17130F)
    val surface = Color(0.13f, 0.11f, 0.09f)
    val gradient = Brush.linearGradient(listOf(accent, accentAlt))
}

/*
 * Shared Compose styling helpers: modifiers for a translucent panel, a painted backdrop and a
 * press-animated click target, plus two small composables built on them. IconAction chains size,
 * circular clip and pressable, so the press effect and ripple follow the circle. Tag and the
 * backdrop take their colors from Theme. pressable is itself composable, so it can only be applied
 * from inside a composition.
 */
/**
 * Clips before the background and border so both follow the shape; the fill is a dark warm tone at
 * 82% opacity, so content behind shows through faintly.
 */
fun Modifier.glass(shape: Shape): Modifier = this
    .clip(shape)
    .background(Color(0.12f, 0.10f, 0.08f, 0.82f))
    .border(1.dp, Color.White.copy(alpha = 0.12f), shape)

// Solid background with two soft radial glows: top-right and bottom-left.
fun Modifier.backdrop(): Modifier = drawBehind {
    // Painted first as an opaque base, because each later drawRect paints over the previous one.
    drawRect(Theme.background)
    // Centered on the top-right corner, so only a quarter of this 700dp glow falls inside the
    // bounds.
    drawRect(
        Brush.radialGradient(
            listOf(Theme.accentAlt.copy(alpha = 0.12f), Color.Transparent),
            center = Offset(size.width, 0f),
            radius = 700.dp.toPx(),
        ),
    )
    drawRect(
        Brush.radialGradient(
            listOf(Theme.accent.copy(alpha = 0.07f), Color.Transparent),
            center = Offset(0f, size.height),
            radius = 620.dp.toPx(),
        ),
    )
}

// Clickable with a shrink-and-dim effect while pressed.
@Composable
fun Modifier.pressable(
    enabled: Boolean = true,
    label: String? = null,
    onClick: () -> Unit,
): Modifier {
    // Remembered so the same source survives recomposition and the pressed state is not lost.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Animates between 1 and 0.94, so a 48dp button shrinks to about 45dp while held; the alpha
    // below switches instantly instead.
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "press")
    // Scale and alpha are read inside the layer block, so changes update the layer without
    // recomposing the content.
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
        alpha = if (pressed) 0.80f else 1f
    }.clickable(
        interactionSource = source,
        indication = LocalIndication.current,
        enabled = enabled,
        onClickLabel = label,
        role = Role.Button,
        onClick = onClick,
    )
}

@Composable
fun IconAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    tint: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clipping before pressable keeps the ripple inside the circle; the icon is half the box, so
    // 48dp gives 24dp.
    Box(modifier.size(size).clip(CircleShape).pressable(enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        // When disabled, the tint keeps its color but its alpha drops to 0.3.
        Icon(icon, contentDescription = label, modifier = Modifier.size(size * 0.5f), tint = tint.copy(alpha = if (enabled) tint.alpha else 0.3f))
    }
}

/**
 * Single-line pill label. Padding comes after the background, so it sits inside the pill;
 * highlighted tags use background-colored text on the accent fill.
 */
@Composable
fun Tag(text: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    Text(
        text = text,
        modifier = modifier
            .background(if (highlighted) Theme.accent else Color.White.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = if (highlighted) Theme.background else Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp,
        maxLines = 1,
    )
}
