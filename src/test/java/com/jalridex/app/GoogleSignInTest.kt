package com.jalridex.app

import R.GoogleSignInCallback
import R.JsBridge
import android.accounts.Account
import android.accounts.AccountManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    private fun signIn(activity: MainActivity) =
        (web(activity).getJavascriptInterface("HekimaApp") as JsBridge).google("client-42.apps.example")

    @Test
    fun aGoogleAccountOnTheDeviceGivesTheSiteAToken() {
        val activity = start().get()
        shadowOf(AccountManager.get(activity)).addAccount(Account("joueur@example.com", "com.google"))
        signIn(activity)
        val reply = pageCall(activity, "google")
        assertTrue(reply.getString("token").isNotEmpty())
        assertEquals("", reply.getString("message"))
    }

    @Test
    fun noAccountAnotherCredentialOrACancelGiveAnEmptyToken() {
        val activity = start().get()
        signIn(activity)
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("Google n'est pas disponible sur ce téléphone. Continue avec ton numéro.", pageCall(activity, "google").getString("message"))

        GoogleSignInCallback(activity).b(f.r_2(f.p_2("password", Bundle())))
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("Ce compte n'a pas été reconnu.", pageCall(activity, "google").getString("message"))

        GoogleSignInCallback(activity).a(g.c_2())
        assertEquals("", pageCall(activity, "google").getString("token"))
        assertEquals("", pageCall(activity, "google").getString("message"))
    }
}
