/*
 * Handles the page's answer to a back press. Unless the page returned exactly the string 1, the
 * app goes to the background when offline or on the home or player page. Otherwise the WebView
 * goes back in its history or loads the player page.
 */
package R

import android.net.Uri
import android.webkit.ValueCallback
import com.jalridex.app.MainActivity

class BackPressHandler(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(handledByPage: String?) {
        val path = Uri.parse(activity.webView.url ?: "").path ?: ""
        if (handledByPage != "1") {
            if (activity.lastUrl != null || path == "/" || path == "/jouer") activity.moveTaskToBack(true)
            else if (activity.webView.canGoBack()) activity.webView.goBack() else activity.webView.loadUrl("https://${MainActivity.HOST}/jouer")
        }
    }
}
