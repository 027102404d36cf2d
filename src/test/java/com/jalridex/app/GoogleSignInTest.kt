/*
 * Checks Google sign-in from the bridge call to the JSON the app sends back to the page. One test
 * puts a fake credential service into Robolectric's service manager so the framework call is
 * answered with a Google ID token. The other turns the service off, then drives
 * GoogleSignInCallback directly with a password credential and with a cancellation. Each outcome
 * is read back through pageCall as the token and message of the 'google' call.
 */
package com.jalridex.app

import R.GoogleSignInCallback
import R.JsBridge
import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.ICancellationSignal
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    /**
     * Finds the bridge under the name the page uses and asks it to sign in with a client id; the
     * tests read the outcome from the page call, not from a return value.
     */
    private fun signIn(activity: MainActivity) =
        (web(activity).getJavascriptInterface("HekimaApp") as JsBridge).google("client-42.apps.example")

    @Test
    fun theDeviceCredentialServiceGivesTheSiteAToken() {
        // The device's credential service, which answers with a Google ID token.
        val token = GoogleIdTokenCredential.Builder().setId("joueur@example.com").setIdToken("id-token-42").build()
        // The stub answers every request at once with the token's type and data, and returns no
        // cancellation signal.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, object : ICredentialManager.Default() {
            override fun executeGetCredential(request: GetCredentialRequest, callback: IGetCredentialCallback, callingPackage: String): ICancellationSignal? {
                callback.onResponse(GetCredentialResponse(Credential(token.type, token.data)))
                return null
            }
        })
        val activity = start().get()
        signIn(activity)
        assertEquals("id-token-42", pageCall(activity, "google").getString("token"))
        // An accepted token comes with an empty message.
        assertEquals("", pageCall(activity, "google").getString("message"))
    }

    @Test
    fun noServiceAnotherCredentialOrACancelGiveAnEmptyToken() {
        // With no credential service, the page gets an empty token and a message that points to
        // the phone-number route.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val activity = start().get()
        signIn(activity)
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("Google n'est pas disponible sur ce téléphone. Continue avec ton numéro.", pageCall(activity, "google").getString("message"))

        // The callback takes the androidx response type. A password credential is not a Google ID
        // token, so it is reported as an unrecognised account.
        GoogleSignInCallback(activity).onResult(androidx.credentials.GetCredentialResponse(PasswordCredential("joueur", "secret")))
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("Ce compte n'a pas été reconnu.", pageCall(activity, "google").getString("message"))

        // A cancellation leaves both fields empty, so the page can tell it apart from a failure by
        // the empty message.
        GoogleSignInCallback(activity).onError(GetCredentialCancellationException())
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("", pageCall(activity, "google").getString("message"))
    }
}
