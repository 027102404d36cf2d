/*
 * Calls the page's window.hekima with a name and a JSON object, and does nothing when the page has
 * not defined that function.
 */
package R

import com.jalridex.app.MainActivity
import org.json.JSONObject

// Appel du jeu (page web) depuis l'application, via la fonction publiée par le site.
class JsCallTask(private val activity: MainActivity, private val fn: String, private val arg: JSONObject) : Runnable {
    override fun run() {
        activity.webView.evaluateJavascript("window.hekima && window.hekima('$fn', $arg)", null)
    }
}
