/*
 * Runs the self-update against a local HTTPS server standing in for the site. The tests cover
 * download, resume after a cut, the hash check, reuse of a cached file, the detour for the install
 * right, and how installer statuses reach the user or the page. Every request goes to the server
 * through a proxy selector, and its certificate for reader.example is trusted. The dispatcher
 * records each Range header and can cut one response partway. Most tests call BackgroundTask.run
 * on the test thread; one goes through the bridge and waits for UpdateHelper.updating to clear.
 * The process-wide UpdateHelper fields are reset before each test.
 */
package com.jalridex.app

import R.BackgroundTask
import R.JsBridge
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import app.availability.UpdateHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * The site is a MockWebServer on loopback: the JVM's proxy setting sends https://reader.example
 * to it through a CONNECT tunnel, and its certificate for reader.example is trusted.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A fixed 60,000-byte body served as the APK. Its SHA-256 is written in uppercase hex, whereas
     * UpdateHelper.fileSha256 writes lowercase.
     */
    private val apk = ByteArray(60_000) { (it * 31 % 251).toByte() }
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    private val server = MockWebServer()
    /**
     * Each request's Range header, in arrival order, with null for a request that has none.
     */
    private val ranges = mutableListOf<String?>()
    /**
     * When set, the next response is cut during its body, and the flag is then cleared.
     */
    private var cutNext = false
    private val defaultProxy = ProxySelector.getDefault()
    /**
     * JUnit builds a new instance for each test, so every test starts a fresh activity before
     * serveTheSite runs.
     */
    private val controller = start()
    private val activity = controller.get()
    private val installer = activity.packageManager.packageInstaller
    private val target get() = File(activity.cacheDir, "maj/2.apk")

    /**
     * The update data as the page passes it: address, hash, version code 2 and the size in bytes.
     */
    private fun meta(url: String = "https://reader.example/maj/2.apk", sha: String = sha256) =
        JSONObject().put("url", url).put("sha256", sha).put("code", 2).put("size", apk.size).toString()

    private fun error() = pageCall(activity, "update").getString("message")

    @Before
    fun serveTheSite() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("reader.example").build()
        // true makes the server expect a CONNECT before TLS, as a tunnelling proxy would.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // Every connection opens with a CONNECT, answered by switching to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return peek()
                val range = request.getHeader("Range")
                ranges += range
                // A header of bytes=1000- gives from = 1000, so the 206 carries the last 59,000
                // bytes; with no header, a 200 carries the whole body.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                return MockResponse().setResponseCode(if (range == null) 200 else 206)
                    .setBody(Buffer().write(apk, from, apk.size - from))
                    .apply { if (cutNext) setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
                    .also { cutNext = false }
            }
        }
        server.start()
        // HttpsURLConnection's default socket factory, which downloadApk's connection uses, trusts
        // the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
        // Every URI is routed to the server as its proxy; the previous selector is restored after
        // each test.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(server.toProxyAddress())
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        UpdateHelper.pendingFile = null
        UpdateHelper.pendingInstall = null
        UpdateHelper.updating = false
    }

    @After
    fun stopTheSite() {
        ProxySelector.setDefault(defaultProxy)
        server.shutdown()
    }

    @Test
    fun anUpdateFromTheSiteIsDownloadedCheckedAndInstalled() {
        // With the right to install granted, the flow opens an installer session instead of the
        // settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        (web(activity).getJavascriptInterface("HekimaApp") as JsBridge).update(meta())
        // The bridge runs the update away from the test thread. The test polls updating for up to
        // 20 seconds, then runs what was posted to the main looper.
        val deadline = System.currentTimeMillis() + 20_000
        while (UpdateHelper.updating && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()

        // A single request without a Range header means one full download.
        assertEquals(listOf(null), ranges)
        assertArrayEquals(apk, target.readBytes())
        assertEquals(target, UpdateHelper.pendingFile)
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun anAddressOffTheSiteOrADamagedFileIsRefused() {
        // An address off the site is refused before any request reaches the server.
        BackgroundTask(activity, meta(url = "https://other.example/maj/2.apk")).run()
        assertEquals("Adresse refusée.", error())
        assertTrue(ranges.isEmpty())

        // A hash that differs from the body's makes the downloaded file be deleted and leaves
        // nothing pending.
        BackgroundTask(activity, meta(sha = "00".repeat(32))).run()
        assertEquals("Le fichier reçu est abîmé. Réessaie.", error())
        assertFalse(target.exists())
        assertNull(UpdateHelper.pendingFile)
    }

    @Test
    fun aMatchingFileInTheCacheSkipsTheDownload() {
        // A cached file that already matches is used with no request, and the older APK beside it
        // is removed.
        target.parentFile!!.mkdirs()
        target.writeBytes(apk)
        File(target.parentFile, "1.apk").writeBytes(apk)
        BackgroundTask(activity, meta()).run()
        assertTrue(ranges.isEmpty())
        assertEquals(target, UpdateHelper.pendingFile)
        assertEquals(listOf("2.apk"), target.parentFile!!.list()!!.toList())
    }

    @Test
    fun aCutDownloadResumesWhereItStopped() {
        // The first response is cut, leaving a part file between 1 and 59,999 bytes long.
        cutNext = true
        BackgroundTask(activity, meta()).run()
        assertEquals("Connexion coupée. Réessaie : ça reprend où ça s'est arrêté.", error())
        val part = File(activity.cacheDir, "maj/2.apk.part")
        val received = part.length()
        assertTrue(received in 1 until apk.size)

        // The second request asks for the bytes from the received length onward. Progress reaches
        // 100 because downloadApk starts done at the part file's length and counts against the
        // full size from the update data.
        BackgroundTask(activity, meta()).run()
        assertEquals(listOf(null, "bytes=$received-"), ranges)
        assertEquals(100, pageCall(activity, "update").getInt("progress"))
        assertArrayEquals(apk, target.readBytes())
        assertEquals(target, UpdateHelper.pendingFile)
    }

    @Test
    fun withoutTheInstallRightTheSettingOpensAndResumeInstalls() {
        // Without the right to install, the settings screen opens and the checked file waits in
        // pendingInstall, with no session yet.
        BackgroundTask(activity, meta()).run()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(target, UpdateHelper.pendingInstall)
        assertTrue(installer.allSessions.isEmpty())

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming runs onResume, which now installs the waiting file.
        controller.pause().resume()
        assertNull(UpdateHelper.pendingInstall)
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun installStatusesReachTheUserOrThePage() {
        // A pending-user-action status starts the nested confirm intent as a new task.
        val receiver = UpdateReceiver()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // An aborted install reaches the page as a cancellation with a hint to try again.
        receiver.onReceive(activity, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("Installation annulée. Touche « Installer » quand tu veux.", error())

        // Robolectric's session answers its commit with a status broadcast that has no status.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The whole flow runs to the commit, and the page then reports that the phone refused the
        // install.
        BackgroundTask(activity, meta()).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Installation refusée par le téléphone. Réessaie.", error())
    }
}
