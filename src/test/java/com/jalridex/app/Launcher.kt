package com.jalridex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, and prints the page MainActivity loaded:
 * mvn -q test -Dtest=Launcher [-Dlink=https://reader.example/salle/3]
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = start(System.getProperty("link")?.takeIf { it.isNotEmpty() }).get()
        println("MainActivity loaded ${web(activity).lastLoadedUrl}")
    }
}
