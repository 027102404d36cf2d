/*
 * Retry button: clears lastUrl before reloading it, so onPageCommitVisible can hide the offline
 * layout.
 */
package R

import android.view.View
import com.jalridex.app.MainActivity

class OfflineRetryListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(it: View) {
        val url = activity.lastUrl ?: return
        activity.lastUrl = null
        activity.webView.loadUrl(url)
    }
}
