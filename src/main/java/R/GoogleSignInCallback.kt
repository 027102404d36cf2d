/*
 * Turns the sign-in outcome into a single google call to the page, carrying a token and a message,
 * whichever method runs. onResult sends a token only for a Google ID token credential, and onError
 * always sends an empty token.
 */
package R

import android.util.Log
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.jalridex.app.MainActivity
import org.json.JSONObject

// Réponse de la connexion Google → jeton transmis à la page.
class GoogleSignInCallback(private val activity: MainActivity) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Any other credential type leaves the token null, which sends an empty token along with
        // the not-recognised message.
        val token = if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } else null
        activity.runOnUiThread(JsCallTask(activity, "google", JSONObject().put("token", token ?: "").put("message", if (token == null) "Ce compte n'a pas été reconnu." else "")))
    }

    override fun onError(failure: GetCredentialException) {
        Log.w("GameApp", "Google : ${failure.type} ${failure.message}")
        // A cancelled sign-in gets an empty message, and every other failure gets the suggestion to
        // continue with a phone number.
        activity.runOnUiThread(
            JsCallTask(
                activity,
                "google",
                JSONObject().put("token", "").put(
                    "message",
                    if (failure is GetCredentialCancellationException) "" else "Google n'est pas disponible sur ce téléphone. Continue avec ton numéro.",
                ),
            ),
        )
    }
}
