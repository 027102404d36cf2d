/*
 * Runs one small UI step picked by number. NetworkWatcher sends 1, which waits 800 ms and then
 * reloads the pending URL through step 2.
 */
package R

import android.view.View
import app.availability.UpdateHelper
import com.jalridex.app.MainActivity

// 0 : masque la couverture ; 1 : recharge plus tard si une page attend ; 2 : recharge la page en attente ;
// 3 et plus : propose l'installation de la mise à jour.
class UiAction(private val activity: MainActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> activity.coverView.visibility = View.GONE
            1 -> if (activity.lastUrl != null) activity.rootLayout.postDelayed(UiAction(activity, 2), 800)
            // Does nothing if the retry button has already cleared lastUrl during the wait.
            2 -> activity.lastUrl?.let { activity.lastUrl = null; activity.webView.loadUrl(it) }
            3 -> UpdateHelper.promptInstall(activity)
            else -> UpdateHelper.promptInstall(activity)
        }
    }
}
