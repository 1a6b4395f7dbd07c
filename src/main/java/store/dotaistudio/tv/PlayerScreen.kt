/*
 * Picture-in-picture helpers for the player: enterPip checks support through supportsPip, then
 * sizes the window from the player's video dimensions.
 */
package store.dotaistudio.tv

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.util.Rational
import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

private val dim = Color.White.copy(alpha = 0.7f)

/** Whether this device supports picture-in-picture at all. */
fun supportsPip(activity: Activity?): Boolean {
  if (activity == null) return false
  // A missing package manager counts as unsupported.
  return activity.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true
}

/** Enter picture-in-picture, matching the video's aspect ratio (clamped to
 *  0.42..2.38). No-op when unsupported. */
fun enterPip(activity: Activity?, player: PlayerModel) {
  if (activity == null) return
  if (!supportsPip(activity)) return
  val params = PictureInPictureParams.Builder()
  // If either dimension is zero or less, no ratio is set and the system default applies.
  if (player.videoWidth > 0 && player.videoHeight > 0) {
    val ratio = player.videoWidth.toDouble() / player.videoHeight
    // For example, 1920x1080 gives 1777/1000, and 4000x1000 clamps to 2380/1000.
    params.setAspectRatio(Rational((ratio.coerceIn(0.42, 2.38) * 1000).toInt(), 1000))
  }
  // Any exception from the mode switch is discarded, so a failed request leaves the activity
  // unchanged.
  runCatching { activity.enterPictureInPictureMode(params.build()) }
}
