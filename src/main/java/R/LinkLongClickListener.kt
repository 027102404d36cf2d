/*
 * Consumes every long press on the WebView except on an editable field, where returning false lets
 * the default handling run.
 */
package R

import android.view.View
import android.webkit.WebView
import com.jalridex.app.MainActivity

// Bloque l'appui long, sauf dans un champ de saisie.
class LinkLongClickListener(private val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return activity.webView.hitTestResult.type != WebView.HitTestResult.EDIT_TEXT_TYPE
    }
}
