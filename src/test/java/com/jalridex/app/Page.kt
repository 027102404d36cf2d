/*
 * Shared test helpers: start the activity with an optional VIEW link, reach its WebView shadow,
 * read the page's last update call and build fake requests.
 */
package com.jalridex.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun start(link: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, link?.let { android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

fun web(activity: MainActivity) = shadowOf(activity.webView)

/** The JSON of the app's last window.hekima(name, json) call to the page, checked for its name. */
fun pageCall(activity: MainActivity, name: String): JSONObject {
    val js = web(activity).lastEvaluatedJavascript
    // If the prefix check fails, it prints the whole script. The JSON is taken as everything after
    // the first ', ' up to the closing ')'.
    assertTrue(js, js.startsWith("window.hekima && window.hekima('$name', "))
    return JSONObject(js.substringAfter(", ").removeSuffix(")"))
}

/**
 * A GET request with a gesture and no redirect; only the URL and the main-frame flag vary between
 * tests.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
