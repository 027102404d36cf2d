/*
 * Gives the credential provider that BackgroundTask falls back to: the device's provider while it
 * is available, else null. kind tells who asks (0 the process cache, 1 a sign-in).
 */
package app.availability

import android.content.Context

class FrameworkProviderFactory(private val context: Context, kind: Int) {
    fun createProvider(): f.l_2? = f.o_2(context).takeIf { it.isAvailableOnDevice() }
}
