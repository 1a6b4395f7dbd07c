/*
 * Starts the app as its host does, under Robolectric: the stand-in servers, PlaybackService bound,
 * then MainActivity. It runs the app for -Dseconds (of the looper's clock, 30 by default), prints
 * the text the screen shows and writes target/screen.png. Run: see README.md.
 */
package store.dotaistudio.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h2000dp-mdpi")
class Launcher {
    @Test
    fun launch() {
        val activity = Host.launch()
        Host.runUntil(System.getProperty("seconds", "30").toLong() * 1000) { false }
        val root = activity.window.decorView
        // Drawing lays out what changed since the last frame, so the text is read after it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        println(Host.screenText().joinToString("\n"))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }
}
