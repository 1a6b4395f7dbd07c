/*
 * The app's start: shows RootView over the app-wide objects, makes the first catalog load, runs the
 * fixtures refresh loop while the screen is up, and tells the player when picture-in-picture
 * begins and ends.
 */
package store.dotaistudio.tv

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val app get() = application as DotStudioTvApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Loads once per process; afterwards pull-to-refresh and Try Again load again.
        if (app.store.rails.all { it.channels.isEmpty() }) app.store.load()
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { app.fixtures.run() } }
        setContent { RootView(app) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        app.player.inPip = isInPictureInPictureMode
    }
}
