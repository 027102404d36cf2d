/*
 * Drives MainActivity through Robolectric and checks what the shell does around its WebView. It
 * covers the view stack and root colour, the page chosen for an incoming link, and link routing.
 * It also covers the offline panel with its retry and network-driven reload, stored visits and
 * keep-screen-on, the back flow, page-driven bar colours, long-press blocking and recovery from a
 * dead renderer. Tests call the WebViewClient and the bridge directly, then read results from
 * ShadowWebView, such as the last loaded URL and the last evaluated script. idle moves the paused
 * main looper by virtual time, so a delayed step can be checked just before and just after it
 * fires.
 */
package com.jalridex.app

import R.JsBridge
import android.content.Context
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://reader.example"
    /**
     * A main-frame host-lookup failure, used wherever a test needs a network error that raises the
     * offline panel.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun client(activity: MainActivity) = web(activity).webViewClient
    private fun rootColor(activity: MainActivity) = (activity.rootLayout.background as ColorDrawable).color
    private fun bridge(activity: MainActivity) = web(activity).getJavascriptInterface("HekimaApp") as JsBridge
    /**
     * Advances the main looper's virtual clock, running only the tasks that fall due within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startStacksTheViewsLoadsTheSiteAndRestoresItsState() {
        val controller = start()
        val activity = controller.get()
        val root = activity.rootLayout
        // The WebView is at the bottom, the offline panel above it and the cover on top, so both
        // can hide the page.
        assertEquals(listOf(activity.webView, activity.offlineLayout, activity.coverView), (0..2).map(root::getChildAt))
        assertEquals(View.VISIBLE, activity.coverView.visibility)
        assertEquals(View.GONE, activity.offlineLayout.visibility)
        assertEquals(Color.parseColor("#f1f3f7"), rootColor(activity))
        assertTrue(bridge(activity).activity === activity)
        assertEquals("$site/", web(activity).lastLoadedUrl)

        // System-bar insets of 1, 2, 3 and 4 must come back as the root's left, top, right and
        // bottom padding.
        root.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build(),
        )
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))

        // recreate goes through state saving and restoring. The new activity must therefore show
        // the pushed entry, not the URL it first loaded.
        web(activity).pushEntryToHistory("$site/salle/2")
        controller.recreate()
        assertNotSame(activity, controller.get())
        assertEquals("$site/salle/2", controller.get().webView.url)
    }

    @Test
    fun nightModeGivesTheDarkRoot() {
        // The night qualifier is set before start, so the activity is built in night mode.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(Color.parseColor("#0e0f13"), rootColor(start().get()))
    }

    @Test
    fun siteLinksLoadAsIsAndOtherIntentsGiveTheDefaultPage() {
        assertEquals("$site/salle/3", web(start("$site/salle/3").get()).lastLoadedUrl)
        // Only https links on the site's own host load as given; another host and plain http both
        // fall back to the home page.
        assertEquals("$site/", web(start("https://other.example/salle/3").get()).lastLoadedUrl)
        assertEquals("$site/", web(start("http://reader.example/salle/3").get()).lastLoadedUrl)

        val controller = start("$site/partie/1")
        // An intent with no data leaves the current page in place. A later VIEW intent for a site
        // link loads that link in the same activity.
        controller.newIntent(android.content.Intent())
        assertEquals("$site/partie/1", web(controller.get()).lastLoadedUrl)
        controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("$site/salle/9")))
        assertEquals("$site/salle/9", web(controller.get()).lastLoadedUrl)
    }

    @Test
    fun siteLinksStayAndOthersOpenOutsideOrToast() {
        val activity = start().get()
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, request("$site/partie/1")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A link off the site goes to another app, and true tells the WebView not to load it.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://news.example/a")))
        assertEquals("https://news.example/a", shadowOf(activity).nextStartedActivity.dataString)

        // With activity checking on, nothing resolves the link, so a toast is shown instead of a
        // start.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://news.example/b")))
        assertEquals("Aucune application ne peut ouvrir ce lien.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVisiblePageHidesThePanelAndCoverUnlessAnErrorWaits() {
        val activity = start().get()
        // The page's error is remembered, so a later commit-visible for that page must not hide
        // the panel.
        client(activity).onReceivedError(activity.webView, request("$site/"), error)
        client(activity).onPageCommitVisible(activity.webView, "$site/")
        assertEquals(View.VISIBLE, activity.offlineLayout.visibility)

        // Clearing lastUrl stands for no pending error. The panel and cover then go away after a
        // delay that 300 ms covers.
        activity.lastUrl = null
        activity.coverView.visibility = View.VISIBLE
        client(activity).onPageCommitVisible(activity.webView, "$site/")
        idle(300)
        assertEquals(View.GONE, activity.offlineLayout.visibility)
        assertEquals(View.GONE, activity.coverView.visibility)
    }

    @Test
    fun errorsShowThePanelAndRetryOrNetworkReloads() {
        val activity = start().get()
        val page = "$site/salle/2"
        // The panel stays hidden for a failed image and for a 404 on the page, while the 429 below
        // shows it with a busy-site message.
        client(activity).onReceivedError(activity.webView, request("$site/img.png", mainFrame = false), error)
        client(activity).onReceivedHttpError(activity.webView, request(page), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(View.GONE, activity.offlineLayout.visibility)

        client(activity).onReceivedHttpError(activity.webView, request(page), WebResourceResponse("text/html", "utf-8", 429, "Too Many", null, null))
        assertEquals(View.VISIBLE, activity.offlineLayout.visibility)
        assertEquals("Le site est très occupé. Réessaie dans une minute.", activity.offlineText.text.toString())

        // The retry button is the panel's third child; a click clears the pending error and
        // reloads the failed page.
        val retry = activity.offlineLayout.getChildAt(2) as Button
        retry.performClick()
        assertNull(activity.lastUrl)
        assertEquals(page, web(activity).lastLoadedUrl)
        // While the retried page starts, the panel text changes to a retry notice.
        client(activity).onPageStarted(activity.webView, page, null)
        assertEquals("Nouvel essai…", activity.offlineText.text.toString())

        // A network error on another page replaces the message and becomes the page the network
        // callback will reload.
        client(activity).onReceivedError(activity.webView, request("$site/partie/5"), error)
        assertEquals("Vérifie tes données mobiles ou ton Wi-Fi. La page revient toute seule dès que le réseau est là.", activity.offlineText.text.toString())
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The single registered network callback is told a network is up. The reload is delayed,
        // so at 799 ms the last loaded page is still the retried one, and at 800 ms the failed
        // page loads and the pending error is cleared.
        shadowOf(cm).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        idle(799)
        assertEquals(page, web(activity).lastLoadedUrl)
        idle(1)
        assertEquals("$site/partie/5", web(activity).lastLoadedUrl)
        assertNull(activity.lastUrl)
    }

    @Test
    fun visitedPagesStoreTheMemberFlagAndKeepTheScreenOnInGames() {
        val activity = start().get()
        fun visit(path: String) = client(activity).doUpdateVisitedHistory(activity.webView, "$site$path", false)
        // Each visit is stored, so a fresh start reopens it; visiting the home page then replaces
        // the stored page.
        visit("/jouer")
        assertEquals("$site/jouer", web(start().get()).lastLoadedUrl)
        visit("/")
        assertEquals("$site/", web(start().get()).lastLoadedUrl)

        // Reports whether the keep-screen-on flag is set after visiting path. A room page sets it,
        // while the room list, whose path starts the same way, does not.
        fun keptOn(path: String): Boolean {
            visit(path)
            return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        assertTrue(keptOn("/salle/7"))
        assertFalse(keptOn("/salles"))
    }

    @Test
    fun backClosesTheDialogThenGoesBackOrToThePlayerPageOrAway() {
        val activity = start("$site/salle/4").get()
        web(activity).pushEntryToHistory("$site/salle/4")
        // onBackPressed first evaluates a script in the page, and answer is fed to its callback.
        // With '1' nothing else happens; with '0' the app takes the back step itself.
        fun back(answer: String) {
            activity.onBackPressed()
            web(activity).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        // '1' keeps the room page. '0' on a room page with nothing to go back to loads /jouer.
        back("1")
        assertEquals("$site/salle/4", web(activity).lastLoadedUrl)
        back("0")
        assertEquals("$site/jouer", web(activity).lastLoadedUrl)
        web(activity).pushEntryToHistory("$site/jouer")
        web(activity).pushEntryToHistory("$site/partie/1")
        // With /jouer and a game page in history, '0' calls goBack once. The next '0' moves the
        // task to the back instead of finishing the activity.
        back("0")
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        back("0")
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // While the offline panel is up, a '0' answer moves the task back rather than navigating.
        val offline = start("$site/partie/2").get()
        offline.showOffline("$site/partie/2", "hors ligne")
        offline.onBackPressed()
        web(offline).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(shadowOf(offline).isTaskMovedToBack)
    }

    @Test
    fun pageBarsSetTheRootColourAndBarLook() {
        val activity = start().get()
        val bridge = bridge(activity)
        assertEquals("1.0", bridge.version())
        assertEquals(1, bridge.code())
        // 24 is the light status-bar bit, 8, plus the light navigation-bar bit, 16, which
        // WindowInsetsHelper sets and clears together.
        val lightBars = 24
        // A dark colour with light false clears both light-bar bits.
        bridge.bars("#102030", false)
        assertEquals(Color.parseColor("#102030"), rootColor(activity))
        assertEquals(0, activity.window.insetsController!!.systemBarsAppearance and lightBars)
        bridge.bars("#fafafa", true)
        // An unparsable colour is ignored as a whole, so both the colour and the light bars set
        // before it remain.
        bridge.bars("pas une couleur", false)
        assertEquals(Color.parseColor("#fafafa"), rootColor(activity))
        assertEquals(lightBars, activity.window.insetsController!!.systemBarsAppearance and lightBars)
    }

    @Test
    fun longPressIsBlockedOutsideTextAndALostRendererRecreates() {
        val controller = start()
        val activity = controller.get()
        val longClick = shadowOf(activity.webView).onLongClickListener
        // A long press on a link is consumed, so nothing else acts on it; one on an editable field
        // is passed through.
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "$site/a"))
        assertTrue(longClick.onLongClick(activity.webView))
        web(activity).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null))
        assertFalse(longClick.onLongClick(activity.webView))

        // Pausing the activity must pause the WebView as well.
        controller.pause()
        assertTrue(web(activity).wasOnPauseCalled())

        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // true tells the WebView the app handled the lost renderer. After the looper runs,
        // MainActivity.current holds a different activity, meaning it was recreated.
        assertTrue(client(activity).onRenderProcessGone(activity.webView, gone))
        idle(0)
        assertNotSame(activity, MainActivity.current.get())
    }
}
