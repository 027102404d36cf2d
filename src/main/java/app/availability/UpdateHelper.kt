/*
 * Process-wide state and steps of the self-update: the download (resumed after a cut), the
 * SHA-256 check, the install through a PackageInstaller session whose status goes to
 * UpdateReceiver, and the error sent to the page.
 */
package app.availability

import R.JsCallTask
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.jalridex.app.MainActivity
import com.jalridex.app.UpdateReceiver
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

object UpdateHelper {
    @Volatile var updating = false
    @Volatile var pendingFile: File? = null
    // The checked APK kept while the app waits for the right to install packages.
    @Volatile var pendingInstall: File? = null

    fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buf, n -> digest.update(buf, 0, n) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * What comes in is kept in target.part until the whole file is there, so the next call asks
     * only for the rest; a server that sends the whole file again starts it over. size (0 when
     * unknown) lets the page follow the share done.
     */
    fun downloadApk(activity: MainActivity, url: String, target: File, size: Long) {
        val part = File(target.path + ".part")
        val conn = URL(url).openConnection() as HttpsURLConnection
        try {
            if (part.length() > 0) conn.setRequestProperty("Range", "bytes=${part.length()}-")
            val resumed = conn.responseCode == HttpsURLConnection.HTTP_PARTIAL
            if (!resumed && conn.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            var done = if (resumed) part.length() else 0L
            val end = done + conn.contentLengthLong
            var shown = -1L
            conn.inputStream.use { input ->
                FileOutputStream(part, resumed).use { out ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (size > 0 && done * 100 / size != shown) {
                            shown = done * 100 / size
                            activity.runOnUiThread(JsCallTask(activity, "update", JSONObject().put("step", "download").put("progress", shown)))
                        }
                    }
                }
            }
            // A connection cut before the announced length leaves the part file for the next call.
            if (end > done) throw IOException("cut at $done of $end")
            if (!part.renameTo(target)) throw IOException("rename failed")
        } finally {
            conn.disconnect()
        }
    }

    fun showError(activity: MainActivity, message: String?) {
        activity.runOnUiThread(JsCallTask(activity, "update", JSONObject().put("step", "error").put("message", message)))
    }

    fun promptInstall(activity: MainActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // MainActivity.onResume installs it once the right is granted.
            pendingInstall = pendingFile
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
        } else {
            pendingFile?.let { install(activity, it) }
        }
    }

    fun resumeInstall(activity: MainActivity) {
        val file = pendingInstall ?: return
        pendingInstall = null
        install(activity, file)
    }

    private fun install(activity: MainActivity, file: File) {
        val installer = activity.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = PendingIntent.getBroadcast(
                activity, id, Intent(activity, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }
}
