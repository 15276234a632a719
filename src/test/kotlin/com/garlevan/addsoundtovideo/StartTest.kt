/*
 * Checks where the splash screen goes, and after what delay, depending on which of language,
 * welcome and permission are stored. It also checks the splash's no-connection screen.
 */
package com.garlevan.addsoundtovideo

import android.view.View
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Splash: routing by the stored preferences, and the offline screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val languages = LanguagesActivity::class.java.name
    private val welcome = WelcomeActivity::class.java.name
    private val permissions = PermissionsActivity::class.java.name
    private val main = MainActivity::class.java.name

    /** A fresh install goes from Splash to Languages; later starts follow what is stored. */
    @Test
    fun splashRoutesByLanguageThenWelcomeThenPermission() {
        // With nothing stored, the splash starts LanguagesActivity within 100 ms; each launch is
        // destroyed before the next.
        launch().apply { passTime(100) }.destroy()
        assertEquals(listOf(languages), started())

        // With the language stored, WelcomeActivity starts after 100 ms.
        stored(language = true)
        launch().apply { passTime(100) }.destroy()
        assertEquals(listOf(welcome), started())

        stored(welcome = true)
        // With welcome stored, nothing has started at 900 ms and PermissionsActivity starts at
        // 1000 ms.
        launch().apply { passTime(900); assertEquals(emptyList<String>(), started()); passTime(100) }.destroy()
        assertEquals(listOf(permissions), started())

        stored(permission = true)
        // With the permission stored, nothing has started at 2900 ms and MainActivity starts at
        // 3000 ms.
        launch().apply { passTime(2900); assertEquals(emptyList<String>(), started()); passTime(100) }.destroy()
        assertEquals(listOf(main), started())
    }

    @Test
    fun offlineSplashShowsNoConnectionAndTryAgainGoesOnOnceOnline() {
        connected(false)
        val splash = launch().get()
        passTime(100)
        val noConnection = splash.findViewById<View>(R.id.no_connection_container)
        assertEquals(View.VISIBLE, noConnection.visibility)
        // Try again while offline only shows the no-network toast and starts nothing.
        splash.tap(R.id.try_again_button)
        assertEquals(splash.getString(R.string.no_network_found_txt), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), started())

        connected(true)
        // Once online, Try again hides the offline view, goes to Languages because nothing is
        // stored, and finishes the splash.
        splash.tap(R.id.try_again_button)
        assertEquals(View.GONE, noConnection.visibility)
        assertEquals(listOf(languages), started())
        assertTrue(splash.isFinishing)
    }
}
