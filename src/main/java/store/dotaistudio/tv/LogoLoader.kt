/*
 * Fetches channel logos, decodes them, picks tile colours from each and keeps the results in a
 * memory cache sized in kilobytes, so a logo seen once draws on the first frame afterwards.
 */
package store.dotaistudio.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LogoLoader {
    /** The tile behind a monogram, and behind a logo with no opaque colour of its own. */
    val darkTile = listOf(Color(0xFF2C251F), Theme.background)

    // About 16 MB of decoded logos.
    private val cache = object : LruCache<String, LoadedLogo>(16 * 1024) {
        override fun sizeOf(key: String, value: LoadedLogo) = value.kilobytes
    }

    fun cached(url: String): LoadedLogo? = cache.get(url)

    /** The logo at [url], fetched and decoded, or null when it can't be fetched or decoded. */
    suspend fun load(url: String): LoadedLogo? = attempt {
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection().apply { connectTimeout = 15_000; readTimeout = 15_000 }
            val bytes = connection.getInputStream().use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
            LoadedLogo(bitmap.asImageBitmap(), tileFor(bitmap), bitmap.allocationByteCount / 1024 + 1)
                .also { cache.put(url, it) }
        }
    }

    /**
     * Two shades of the logo's average opaque colour: light for a dark logo and dark for a light
     * one, so the mark stands out from its tile.
     */
    private fun tileFor(bitmap: Bitmap): List<Color> {
        var red = 0f; var green = 0f; var blue = 0f; var count = 0
        for (y in 0 until 16) for (x in 0 until 16) {
            val pixel = bitmap.getPixel(x * bitmap.width / 16, y * bitmap.height / 16)
            if (android.graphics.Color.alpha(pixel) < 128) continue
            red += android.graphics.Color.red(pixel); green += android.graphics.Color.green(pixel)
            blue += android.graphics.Color.blue(pixel); count++
        }
        if (count == 0) return darkTile
        val average = Color(red / count / 255f, green / count / 255f, blue / count / 255f)
        val base = if (average.luminance() < 0.3f) lerp(average, Color.White, 0.75f) else lerp(average, Color.Black, 0.6f)
        return listOf(base, lerp(base, Color.Black, 0.3f))
    }
}
