/*
 * Hosts the site in a full-screen WebView inside one FrameLayout, stacked under an offline panel
 * and a cover splash. The page loaded is either an incoming https link to HOST or a default path
 * chosen from a stored flag. onCreate builds every view before anything else can touch the
 * lateinit fields. After that, the public methods applyTheme, showOffline, hideCover and
 * loadIntentUrl let other classes change what is shown. The static weak reference current lets a
 * broadcast receiver reach the live instance without keeping it alive, and onDestroy undoes the
 * network registration made in onCreate.
 */
package com.jalridex.app

import app.availability.UpdateHelper
import app.lazy.SynchronizedLazy
import R.AppWebViewClient
import R.BackPressHandler
import R.InsetsListener
import R.JsBridge
import R.LinkLongClickListener
import R.NetworkWatcher
import R.OfflineRetryListener
import R.PrefsProvider
import R.WindowInsetsHelper

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {

    /**
     * These views are assigned only in onCreate, so calling showOffline, hideCover or applyTheme
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    lateinit var offlineText: TextView
    private lateinit var offline: LinearLayout
    private lateinit var cover: FrameLayout
    val webView: WebView get() = web
    val rootLayout: FrameLayout get() = root
    val offlineLayout: LinearLayout get() = offline
    val coverView: FrameLayout get() = cover

    /**
     * Set by showOffline and read by the retry button; while it is null, the button does nothing
     * and the panel stays up.
     */
    var lastUrl: String? = null
    /**
     * The initializer object is built with the activity, but SharedPreferences are only obtained
     * on the first prefs.value, which happens in the fallback branch of loadIntentUrl or when
     * AppWebViewClient stores the member flag.
     */
    val prefs: SynchronizedLazy<SharedPreferences> = SynchronizedLazy(PrefsProvider(this))
    // Network callback is unregistered under onDestroy().
    private val networkCallback = NetworkWatcher(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new instance replaces the reference, so the receiver always sees the newest
        // activity; being weak, it lets a destroyed activity be collected.
        current = java.lang.ref.WeakReference(this)
        // Makes the hardware volume keys adjust media volume while this activity is in front.
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC

        root = FrameLayout(this)
        web = WebView(this)
        cover = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            // Converts 120 dp to pixels; at density 2.0 the centered image is 240 x 240 px.
            val size = (120 * resources.displayMetrics.density).toInt()
            addView(
                ImageView(context).apply { setImageResource(R.drawable.cover) },
                FrameLayout.LayoutParams(size, size, Gravity.CENTER),
            )
        }
        offline = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Starts hidden; only showOffline makes it visible.
            visibility = View.GONE
            setBackgroundColor(getColor(R.color.bg))
            val pad = (28 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)

            addView(TextView(context).apply {
                text = "Pas de connexion"
                textSize = 26f
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.fg))
                typeface = Typeface.DEFAULT_BOLD
            })
            // Kept in a field so showOffline can replace the message without rebuilding the panel.
            offlineText = TextView(context).apply {
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.muted))
                setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0,
                    (28 * resources.displayMetrics.density).toInt())
            }
            addView(offlineText)
            addView(Button(context).apply {
                text = "Réessayer"
                textSize = 18f
                isAllCaps = false
                setTextColor(Color.parseColor("#17130A"))
                typeface = Typeface.DEFAULT_BOLD
                setBackgroundResource(R.drawable.btn_primary)
                stateListAnimator = null
                // Clears lastUrl and reloads the URL that failed; the panel shows the retry
                // notice until the page is visible again.
                setOnClickListener(OfflineRetryListener(this@MainActivity))
            }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (56 * resources.displayMetrics.density).toInt()
                ))
        }

        // Stacking follows the order of addView, so the cover draws above the offline panel, which
        // draws above the WebView.
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        root.addView(offline, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        root.addView(cover, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setContentView(root)

        // On API 30+ content is drawn edge to edge, and the insets listener set next receives this
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowInsetsHelper.enableEdgeToEdge(window)
        root.setOnApplyWindowInsetsListener(InsetsListener(this))
        // Example: when the night bits of uiMode equal UI_MODE_NIGHT_YES, the dark root color is
        // used and light is false.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        applyTheme(if (dark) "#0e0f13" else "#f1f3f7", !dark)

        web.setBackgroundColor(getColor(R.color.bg))
        // JavaScript must stay on for the dialog script in onBackPressed and the bridge below;
        // textZoom 100 keeps the page from scaling with the system font size.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
            // Appends a suffix to the default user agent instead of replacing it.
            userAgentString = "$userAgentString ReaderApp/1.0"
        }
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.isHapticFeedbackEnabled = false
        web.setOnLongClickListener(LinkLongClickListener(this))
        web.webViewClient = AppWebViewClient(this)
        web.webChromeClient = WebChromeClient()
        // Exposes the bridge to page scripts as the global object HekimaApp.
        web.addJavascriptInterface(JsBridge(this), "HekimaApp")

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // This registration is balanced by the unregister in onDestroy; because the callback is a
        // per-instance field, each activity registers it once.
        cm.registerDefaultNetworkCallback(networkCallback)

        // restoreState is called only when a bundle exists; if it returns null, the page is loaded
        // from the intent instead.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            loadIntentUrl(intent)
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        web.saveState(out)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data leave the current page as it is.
        if (intent.data != null) loadIntentUrl(intent)
    }

    fun loadIntentUrl(intent: Intent?) {
        val data = intent?.data
        val url = if (data != null && data.scheme == "https" && data.host == HOST) {
            data.toString()
        } else {
            "https://$HOST" + if (prefs.value.getBoolean("member", false)) "/jouer" else "/"
        }
        web.loadUrl(url)
    }

    // Back: close an open dialog in the page first; otherwise BackPressHandler goes back.
    override fun onBackPressed() {
        // The script closes an open dialog with the value 'no' and returns 1; the callback
        // receives the result as a string, and BackPressHandler acts on any result other than "1".
        web.evaluateJavascript(
            "(()=>{const d=document.querySelector('dialog[open]');if(!d)return 0;d.close('no');return 1})()",
            BackPressHandler(this),
        )
    }

    /**
     * An unparsable color returns at once and leaves root and the bars unchanged.
     */
    fun applyTheme(color: String, light: Boolean) {
        val parsed = try { Color.parseColor(color) } catch (e: IllegalArgumentException) { return }
        root.setBackgroundColor(parsed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            window.insetsController?.let {
                // On API 30+ both bars stay transparent, and only the appearance value passed here
                // changes: both light-bar bits when light, 0 otherwise.
                WindowInsetsHelper.setBarsAppearance(
                    it,
                    if (light) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                )
            }
        } else {
            @Suppress("DEPRECATION")
            run {
                window.statusBarColor = parsed
                // Flags are rebuilt from zero on every call and assigned whole, so switching from
                // light to dark clears the earlier light-bar flags.
                var flags = 0
                if (light) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                // The navigation bar color and its light flag are applied only on API 26+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = parsed
                    if (light) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
                window.decorView.systemUiVisibility = flags
            }
        }
    }

    /**
     * Records the URL for retry and reveals the panel before fading the cover, so the panel is
     * what appears underneath.
     */
    fun showOffline(url: String, text: String) {
        lastUrl = url
        offlineText.text = text
        offline.visibility = View.VISIBLE
        hideCover()
    }

    fun hideCover() {
        // Does nothing once the cover is hidden.
        if (cover.visibility != View.VISIBLE) return
        // Fades over 220 ms, then removes the cover from layout and restores alpha to 1, so a
        // later show would appear fully opaque.
        cover.animate().alpha(0f).setDuration(220).withEndAction {
            cover.visibility = View.GONE
            cover.alpha = 1f
        }.start()
    }

    override fun onPause() {
        super.onPause()
        web.onPause()
        // Writes pending cookies to persistent storage whenever the activity leaves the
        // foreground.
        android.webkit.CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Reprend l'installation mise en attente si la permission est accordee.
        if (UpdateHelper.pendingInstall != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
            UpdateHelper.resumeInstall(this)
        }
    }

    override fun onDestroy() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregisters before the views are torn down.
        cm.unregisterNetworkCallback(networkCallback)
        // Detaches the WebView from the hierarchy before destroy() is called on it.
        root.removeAllViews()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Parsed from a base URL so that only the bare host is kept for the comparison in
         * loadIntentUrl and for building default URLs.
         */
        @JvmField
        val HOST: String? = Uri.parse("https://reader.example").host

        // Reference vers l'instance live, pour que UpdateReceiver puisse pousser
        // l'etat d'installation (resultat de PackageInstaller) a la page web.
        @JvmField
        var current: java.lang.ref.WeakReference<MainActivity?> = java.lang.ref.WeakReference(null)
    }

}
