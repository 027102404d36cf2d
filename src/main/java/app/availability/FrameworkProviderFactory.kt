/*
 * The factory CacheHolder keeps one of per process, built on the application context. Nothing
 * calls a member of it, so it has none; kind tells who asks (0 the process cache).
 */
package app.availability

import android.content.Context

class FrameworkProviderFactory(context: Context, kind: Int)
