/*
 * Keeps the WebView on the game host and hands every other link to outside apps. It shows the
 * offline layout on main-frame failures and hides it when a page becomes visible. It also stores a
 * preference and sets the keep-screen-on flag according to the path. A non-null lastUrl marks a
 * page still waiting after an error, and several callbacks check it.
 */
package R

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.jalridex.app.MainActivity
import java.util.regex.Pattern

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Only HTTPS links on MainActivity.HOST load in place; any other link opens outside, and
        // true is returned even when no app can open it.
        if (request.url.scheme == "https" && request.url.host == MainActivity.HOST) return false
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, request.url)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
            Toast.makeText(activity, "Aucune application ne peut ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // A retry is in progress when the offline layout is still shown but lastUrl is already
        // cleared, so the text switches to the retry notice.
        if (activity.lastUrl == null && activity.offlineLayout.visibility == View.VISIBLE) {
            activity.offlineText.text = "Nouvel essai…"
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        // While a URL is waiting after an error, a committed page must not hide the offline layout
        // or the cover.
        if (activity.lastUrl != null) return
        activity.offlineLayout.visibility = View.GONE
        activity.hideCover()
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        val path = Uri.parse(url).path ?: ""
        // Sur la page joueur (/jouer) ou l'accueil (/), mémorise si l'utilisateur est membre.
        if (path == "/jouer" || path == "/") {
            activity.prefs.value.edit()
                .putBoolean("member", path == "/jouer")
                .apply()
        }
        // The first path segment must match exactly, so /partie/7 and /salle keep the screen on
        // while /salles does not.
        if (Pattern.compile("^/(salle|partie|entrainement)(/|\$)").matcher(path).find()) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            activity.showOffline(request.url.toString(), "Vérifie tes données mobiles ou ton Wi-Fi. La page revient toute seule dès que le réseau est là.")
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // Only 429 and status codes from 500 up count on the main frame; other error pages render
        // normally.
        if (request.isForMainFrame && ((response.statusCode == 429) || (response.statusCode >= 500))) {
            activity.showOffline(request.url.toString(), "Le site est très occupé. Réessaie dans une minute.")
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true reports the renderer loss as handled, and recreate rebuilds the activity.
        activity.recreate()
        return true
    }
}
