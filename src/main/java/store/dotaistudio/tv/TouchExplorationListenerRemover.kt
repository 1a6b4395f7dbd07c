/*
 * Unregisters a touch exploration listener when a Compose DisposableEffect leaves composition;
 * with a null manager, disposal does nothing.
 */
package store.dotaistudio.tv

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationListenerRemover(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
