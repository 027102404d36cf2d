/*
 * Stand-in for the Google ID library, which no registry here serves: the sign-in option that
 * carries the client ID, and the ID token credential read back from a credential's data.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle

class GetSignInWithGoogleOption private constructor(val serverClientId: String) {
    class Builder(private val serverClientId: String) {
        fun build() = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenCredential(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "google_id_token"
        const val BUNDLE_KEY_ID_TOKEN = "id_token"

        fun createFrom(data: Bundle) = GoogleIdTokenCredential(
            data.getString(BUNDLE_KEY_ID_TOKEN) ?: throw IllegalArgumentException("no ID token"),
        )
    }
}
