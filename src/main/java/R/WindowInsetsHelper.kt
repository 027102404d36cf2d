/*
 * API 30+ window calls: content drawn behind the system bars, and the light-bar appearance bits.
 */
package R

import android.view.Window
import android.view.WindowInsetsController

object WindowInsetsHelper {
    fun enableEdgeToEdge(window: Window) = window.setDecorFitsSystemWindows(false)

    // appearance holds both light-bar bits to set them, or 0 to clear them.
    fun setBarsAppearance(controller: WindowInsetsController, appearance: Int) =
        controller.setSystemBarsAppearance(
            appearance,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
}
