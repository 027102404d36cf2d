/*
 * Exposes methods the game page calls from JavaScript. These calls arrive off the UI thread, so
 * every view change is posted with runOnUiThread, while the update download gets a thread of its
 * own.
 */
package R

import android.webkit.JavascriptInterface
import app.availability.UpdateHelper
import com.jalridex.app.MainActivity

// Point d'entrée JavaScript : la page du jeu peut demander à l'application ce qu'elle sait faire.
class JsBridge(val activity: MainActivity) {
    @JavascriptInterface fun version(): String = "1.0"
    @JavascriptInterface fun code(): Int = 1

    @JavascriptInterface
    fun update(json: String) {
        // The flag is set before the thread starts and cleared in BackgroundTask's finally block,
        // so a call made while a download runs is ignored.
        if (UpdateHelper.updating) return
        if (UpdateHelper.pendingFile != null) {
            activity.runOnUiThread(UiAction(activity, 3)); return
        }
        UpdateHelper.updating = true
        Thread(BackgroundTask(activity, json)).start()
    }

    /** Couleurs de la barre d'état et de la barre de navigation, selon la page du jeu. */
    @JavascriptInterface
    fun bars(color: String, light: Boolean) {
        activity.runOnUiThread(ThemeBarsTask(this, color, light))
    }
    @JavascriptInterface
    fun google(clientId: String) {
        activity.runOnUiThread(BackgroundTask(this, clientId))
    }
}
