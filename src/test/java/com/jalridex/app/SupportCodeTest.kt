/*
 * Checks the app's small support code: the list and map helpers, SynchronizedLazy, two string
 * helpers, the per-process cache holder and the notification channel helpers.
 */
package com.jalridex.app

import android.app.NotificationManager
import android.content.Context
import app.availability.CacheHolder
import app.availability.NotificationChannels
import app.collections.mapCapacity
import app.collections.toList
import app.collections.toMap
import app.lazy.SynchronizedLazy
import app.text.isSyncAccountError
import app.text.substringAfterLastDot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportCodeTest {
    @Test
    fun collectionsCopyListsAndKeepTheLastValueOfADuplicateKey() {
        val source = mutableListOf(1, 2, 3)
        // The copy must not follow a later write to the source.
        val copy = source.toList()
        source[0] = 9
        assertEquals(listOf(1, 2, 3), copy)
        assertEquals(listOf(5), listOf(5).toList())

        // A negative size comes back unchanged, 2 and 6 grow to 3 and 9, and 1 shl 30 already
        // gives Int.MAX_VALUE.
        assertEquals(listOf(-1, 3, 9, Int.MAX_VALUE), listOf(-1, 2, 6, 1 shl 30).map(::mapCapacity))
        // A duplicate key keeps the position of its first pair but the value of its last one.
        val map = arrayListOf("a" to 1, "b" to 2, "a" to 3).toMap()
        assertEquals(listOf("a", "b"), map.keys.toList())
        assertEquals(3, map["a"])
    }

    @Test
    fun lazyComputesOnceAndRetriesAfterAFailure() {
        var calls = 0
        val lazy = SynchronizedLazy {
            calls++
            if (calls == 1) throw IllegalStateException("first")
            "value"
        }
        // Before any success, toString reports that the value is not set, and it does not run the
        // initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        // A failed computation is not kept: the next read runs the initializer again, and later
        // reads reuse the value, so there are two calls in all.
        assertTrue(runCatching { lazy.value }.isFailure)
        assertEquals("value", lazy.value)
        assertEquals("value", lazy.value)
        assertEquals(2, calls)
    }

    @Test
    fun textHelpers() {
        assertEquals("c", "a.b.c".substringAfterLastDot())
        // A string without a dot comes back whole.
        assertEquals("abc", "abc".substringAfterLastDot())
        assertTrue("java.io.IOException: Unable to get sync account".isSyncAccountError())
        assertFalse("timeout".isSyncAccountError())
    }

    @Test
    fun cacheHolderKeepsOneFactoryAndChannelsShareOneId() {
        val context = RuntimeEnvironment.getApplication()
        // Both calls return the same instance.
        assertSame(CacheHolder.getCache(context), CacheHolder.getCache(context))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel has high importance. getChannel finds it once the manager has registered it,
        // so both helpers use the same id.
        val channel = NotificationChannels.createChannel("Mises à jour")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        manager.createNotificationChannel(channel)
        assertEquals("Mises à jour", NotificationChannels.getChannel(manager).name)
    }
}
