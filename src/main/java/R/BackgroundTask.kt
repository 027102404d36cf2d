/*
 * Runs one of two jobs picked by the constructor. One is a Google credential request, which
 * JsBridge.google posts to the UI thread. The other is an update APK download, which
 * JsBridge.update runs on its own thread after setting UpdateHelper.updating. A verified APK is
 * stored in UpdateHelper.pendingFile, and UiAction 4 then calls UpdateHelper.promptInstall.
 */
package R

import android.os.CancellationSignal
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import app.availability.UpdateHelper
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.jalridex.app.MainActivity
import org.json.JSONObject
import java.io.File

// Runnable à deux variantes : connexion Google (0) ou téléchargement de la mise à jour (1).
class BackgroundTask private constructor(private val kind: Int, private val owner: Any, private val payload: String) : Runnable {
    /**
     * kind 0 takes the sign-in branch; every other value, including the 1 set by the second
     * constructor, takes the download branch.
     */
    constructor(bridge: JsBridge, clientId: String) : this(0, bridge, clientId)
    constructor(activity: MainActivity, json: String) : this(1, activity, json)

    override fun run() {
        when (kind) {
            0 -> {
                val win = (owner as JsBridge).activity
                val option = GetSignInWithGoogleOption.Builder(payload).build()
                val request = GetCredentialRequest(listOf(option))
                val cancel = CancellationSignal()
                val resultRelay = CredentialResultCallback(win)
                val onDone = GoogleSignInCallback(win)
                // Android 14+ : fournisseur de l'appareil s'il est disponible, sinon repli.
                // Android 13 et antérieur : repli direct.
                // When no provider is found on any path, the configuration error goes to
                // GoogleSignInCallback.onError, so the page still gets a google reply with an empty
                // token.
                CredentialManager.create(win).getCredentialAsync(win, request, cancel, resultRelay, onDone)
            }
            else -> {
                val win = owner as MainActivity
                try {
                    // url, sha256 and code are required, and a missing key throws JSONException,
                    // which the generic catch reports as a lost connection; optLong gives 0 when
                    // size is absent.
                    val meta = JSONObject(payload)
                    val url = meta.getString("url")
                    // A URL outside the game site's HTTPS prefix throws IllegalStateException,
                    // whose message the first catch shows as is.
                    if (!url.startsWith("https://${MainActivity.HOST}/"))
                        throw IllegalStateException("Adresse refusée.")
                    val expected = meta.getString("sha256").lowercase()
                    val dir = File(win.cacheDir, "maj").apply { mkdirs() }
                    // A version code of 42 gives maj/42.apk in the cache directory.
                    val target = File(dir, "${meta.getInt("code")}.apk")
                    // Files whose names start with the target's name, such as 42.apk itself, are
                    // kept; every other file in the folder is deleted.
                    dir.listFiles()?.forEach { if (!it.name.startsWith(target.name)) it.delete() }
                    // The expected hash is lowercased, and an existing file that already matches
                    // it skips the download.
                    if (!target.exists() || UpdateHelper.fileSha256(target) != expected) {
                        UpdateHelper.downloadApk(win, url, target, meta.optLong("size"))
                    }
                    // The hash is checked again after downloading; a mismatch deletes the file so
                    // the next try does not reuse it.
                    if (UpdateHelper.fileSha256(target) != expected) {
                        target.delete()
                        throw IllegalStateException("Le fichier reçu est abîmé. Réessaie.")
                    }
                    // Once this is set, later JsBridge.update calls go straight to the install
                    // prompt instead of downloading.
                    UpdateHelper.pendingFile = target
                    win.runOnUiThread(UiAction(win, 4))
                } catch (e: IllegalStateException) {
                    UpdateHelper.showError(win, e.message)
                } catch (e: Exception) {
                    UpdateHelper.showError(win, "Connexion coupée. Réessaie : ça reprend où ça s'est arrêté.")
                } finally {
                    // This runs on success and on every failure, so the flag never blocks a later
                    // update request.
                    UpdateHelper.updating = false
                }
            }
        }
    }
}
