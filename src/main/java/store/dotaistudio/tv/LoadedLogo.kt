package store.dotaistudio.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

// A decoded logo together with its tile colours and its size in kilobytes.
class LoadedLogo(
    val image: ImageBitmap,
    val tile: List<Color>,
    val kilobytes: Int,
)
