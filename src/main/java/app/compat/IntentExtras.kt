/*
 * API 33+ read of the Intent nested under Intent.EXTRA_INTENT.
 */
package app.compat

import android.content.Intent

object IntentExtras {
    fun getIntentExtra(intent: Intent): Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
}
