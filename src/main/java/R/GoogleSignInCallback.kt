/*
 * Turns the sign-in outcome into a single google call to the page, carrying a token and a message,
 * whichever method runs. b sends a token only for a Google ID token credential, and a always sends
 * an empty token.
 */
package R

import android.util.Log
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.jalridex.app.MainActivity
import org.json.JSONObject

// Réponse de la connexion Google → jeton transmis à la page.
class GoogleSignInCallback(private val activity: MainActivity) : f.i_2 {
    override fun b(result: Any) {
        val parsed = result as f.r_2
        val credential = parsed.a
        // Any other credential type leaves the token null, which sends an empty token along with
        // the not-recognised message.
        val token = if (credential is f.p_2 && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else null
        val win = activity
        win.runOnUiThread(JsCallTask(win, "google", JSONObject().put("token", token ?: "").put("message", if (token == null) "Ce compte n'a pas été reconnu." else "")))
    }

    override fun a(error: Any) {
        val failure = error as g.e_2
        Log.w("GameApp", "Google : ${failure.a()} ${failure.message}")
        // A g.c_2 failure gets an empty message, and every other failure gets the suggestion to
        // continue with a phone number.
        activity.runOnUiThread(
            JsCallTask(
                activity,
                "google",
                JSONObject().put("token", "").put(
                    "message",
                    if (failure is g.c_2) "" else "Google n'est pas disponible sur ce téléphone. Continue avec ton numéro.",
                ),
            ),
        )
    }
}
