/*
 * The executor BackgroundTask hands to the credential provider: runs its answer on the activity's
 * UI thread.
 */
package R

import com.jalridex.app.MainActivity
import java.util.concurrent.Executor

class CredentialResultCallback(private val activity: MainActivity) : Executor {
    override fun execute(command: Runnable) = activity.runOnUiThread(command)
}
