/*
 * Builds the app-wide objects lazily on first access, sharing one main-thread coroutine scope and
 * one preferences file between them.
 */
package store.dotaistudio.tv

import android.app.Application
import kotlinx.coroutines.MainScope

/** Holds the catalog store, fixtures, library and the player shared by every screen. */
class DotStudioTvApp : Application() {
    /**
     * Nothing here cancels this scope, so it lives as long as the process.
     */
    private val scope = MainScope()

    private val prefs by lazy { getSharedPreferences("dotstudiotv", MODE_PRIVATE) }

    val store: CatalogStore by lazy { CatalogStore(scope) }

    val fixtures: FixtureStore by lazy { FixtureStore(prefs) }

    /** Favorites and recents, persisted in shared preferences. */
    val library: Library by lazy { Library(prefs) }

    /** One player for the whole app. */
    val player: PlayerModel by lazy {
        // The hook reads library only when a channel opens, so the library is created no later
        // than the first playback.
        PlayerModel(this, scope).also { model ->
            // Every channel the player opens is recorded in the library.
            model.onOpen = { channel -> library.record(channel) }
        }
    }
}
