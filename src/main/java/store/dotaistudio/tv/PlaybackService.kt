/*
 * The media session service: controllers (PlayerModel's own, the system's media controls, a TV
 * remote) reach the app's one player through it, as PlayerModel.sessionPlayer, whose next and
 * previous step through the lineup.
 */
package store.dotaistudio.tv

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, (application as DotStudioTvApp).player.sessionPlayer).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player belongs to the app and outlives the session, so only the session is released.
        session?.release()
        session = null
        super.onDestroy()
    }
}
