/*
 * Acts on the status broadcast of a package install session. A missing EXTRA_STATUS counts as
 * STATUS_FAILURE. When user action is pending, it launches the confirmation intent carried in the
 * broadcast. Success does nothing. An abort or any other failure sends an "update" payload with
 * step "error" and a message to the page, and only when a live MainActivity is reachable.
 */
package com.jalridex.app

import app.compat.IntentExtras
import R.JsCallTask

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import org.json.JSONObject

// BroadcastReceiver du PackageInstaller: capte le resultat de la session de
// mise a jour et pousse les erreurs vers la page web.
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // On API 33+ the nested intent is read through IntentExtras; older versions use
                // the deprecated getParcelableExtra. A null result launches nothing.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    IntentExtras.getIntentExtra(intent)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                confirmation?.let {
                    // Starting an activity from a receiver context, which is not an activity,
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(it)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // If no activity is alive, the error is silently dropped.
                MainActivity.current.get()?.let { activity ->
                    val payload = JSONObject()
                        .put("step", "error")
                        .put("message", "Installation annulée. Touche « Installer » quand tu veux.")
                    // runOnUiThread runs the task at once when already on the UI thread, and
                    // otherwise posts it there.
                    activity.runOnUiThread(JsCallTask(activity, "update", payload))
                }
            }
            else -> {
                // Covers STATUS_FAILURE, a missing status and every other code, with a retry
                // message instead of the cancel message.
                MainActivity.current.get()?.let { activity ->
                    val payload = JSONObject()
                        .put("step", "error")
                        .put("message", "Installation refusée par le téléphone. Réessaie.")
                    activity.runOnUiThread(JsCallTask(activity, "update", payload))
                }
            }
        }
    }
}
