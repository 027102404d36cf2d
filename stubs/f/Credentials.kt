/*
 * Stand-in for the credential library, which no registry here serves: the request (q_2), the
 * provider (l_2), its callback (i_2), a credential (p_2), the response (r_2), and the device's
 * provider (o_2), which stands in for the device's sign-in service. Only what the app calls.
 */
package f

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class q_2(val a: List<Any>)

interface i_2 {
    fun b(result: Any)
    fun a(error: Any)
}

interface l_2 {
    fun isAvailableOnDevice(): Boolean
    fun onGetCredential(context: Context, request: q_2, cancellationSignal: CancellationSignal, executor: Executor, callback: i_2)
}

class p_2(val type: String, val data: Bundle)

class r_2(val a: Any)

// Answers from the Google account on the device: an unsigned ID token naming the account and the
// client ID it is meant for.
class o_2(context: Context) : l_2 {
    private val accounts = AccountManager.get(context)

    override fun isAvailableOnDevice() = accounts.getAccountsByType("com.google").isNotEmpty()

    override fun onGetCredential(context: Context, request: q_2, cancellationSignal: CancellationSignal, executor: Executor, callback: i_2) {
        val account = accounts.getAccountsByType("com.google").firstOrNull()
        val option = request.a.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (account == null || option == null) {
            executor.execute { callback.a(g.f_2("no_credential", "No Google account on this device")) }
            return
        }
        val claims = JSONObject().put("aud", option.serverClientId).put("email", account.name)
            .put("iat", System.currentTimeMillis() / 1000)
        val token = listOf("{\"alg\":\"none\"}", claims.toString()).joinToString(".", postfix = ".") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, token) }
        executor.execute { callback.b(r_2(p_2(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }
}
