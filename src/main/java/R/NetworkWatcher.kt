/*
 * When a network becomes available, posts UiAction 1 to the UI thread, which reloads a page that
 * was left waiting after an error.
 */
package R

import android.net.ConnectivityManager
import android.net.Network
import com.jalridex.app.MainActivity

class NetworkWatcher(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(net: Network) {
        activity.runOnUiThread(UiAction(activity, 1))
    }
}
