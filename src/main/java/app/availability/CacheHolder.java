/*
 * Keeps one process-wide FrameworkProviderFactory, created on first request and reused by every
 * later caller.
 */
package app.availability;

import android.content.Context;

public final class CacheHolder {
    public static final CacheHolder instance;
    public FrameworkProviderFactory cache;

    static {
        instance = new CacheHolder();
    }

    public static FrameworkProviderFactory getCache(Context context) {
        // Locking on the shared instance ensures only one factory is ever created, even when
        // threads race.
        synchronized (instance) {
            if (instance.cache == null) {
                // Prefers the application context so the cached factory outlives any short-lived
                // context passed in.
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance.cache = new FrameworkProviderFactory(applicationContext, 0);
            }
            return instance.cache;
        }
    }
}
