/*
 * Pads the root layout by the combined system bar, display cutout and keyboard insets, so the web
 * content stays clear of them.
 */
package R

import android.os.Build
import android.view.View
import android.view.WindowInsets
import com.jalridex.app.MainActivity

class InsetsListener(private val activity: MainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        // Below API 30 the padding is left as it was, and the insets are returned unchanged either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime(),
            )
            activity.rootLayout.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        }
        return insets
    }
}
