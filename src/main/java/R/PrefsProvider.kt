/*
 * Initializer of MainActivity.prefs: gives the app's private SharedPreferences on first read.
 */
package R

import android.content.Context
import android.content.SharedPreferences
import com.jalridex.app.MainActivity

class PrefsProvider(private val activity: MainActivity) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = activity.getSharedPreferences("app", Context.MODE_PRIVATE)
}
