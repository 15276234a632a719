package com.garlevan.addsoundtovideo

import android.content.pm.PackageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.launch
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.Onboard.started
import com.garlevan.addsoundtovideo.Onboard.stored
import com.garlevan.addsoundtovideo.Onboard.tap
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Splash: routing by the stored preferences, and the offline screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val languages = LanguagesActivity::class.java.name
    private val welcome = WelcomeActivity::class.java.name
    private val permissions = PermissionsActivity::class.java.name
    private val main = MainActivity::class.java.name

    @Test
    fun freshInstallGoesFromSplashToLanguages() {
        launch()
        pass(100)
        assertEquals(listOf(languages), started())
    }

    /** Done-when path: what Languages and Welcome store is what Splash reads on the next start. */
    @Test
    fun freshInstallChoosesLanguageAcceptsWelcomeAndAllowsItsWayToMain() {
        launch().apply { pass(100) }.destroy(); started()
        val languageScreen = Robolectric.buildActivity(LanguagesActivity::class.java).setup()
        val rows = languageScreen.get().findViewById<RecyclerView>(R.id.recycler_view)
        tap(rows.getChildAt(0))
        tap(languageScreen.get().findViewById(R.id.continue_button))
        assertEquals(listOf(welcome), started())
        val welcomeScreen = Onboard.open(WelcomeActivity::class.java)
        tap(welcomeScreen.findViewById(R.id.accept_button))
        pass(1000)
        assertEquals(listOf(permissions), started())
        val permissionScreen = Onboard.open(PermissionsActivity::class.java)
        tap(permissionScreen.findViewById(R.id.allow_access_button))
        val request = shadowOf(permissionScreen).lastRequestedPermission
        shadowOf(Onboard.app).grantPermissions(*request.requestedPermissions)
        permissionScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        pass(2000)
        assertEquals(listOf(main), started())

        launch(); pass(3000)
        assertEquals(listOf(main), started())
    }

    @Test
    fun splashRoutesByLanguageThenWelcomeThenPermission() {
        stored(language = true)
        launch().apply { pass(100) }.destroy()
        assertEquals(listOf(welcome), started())

        stored(welcome = true)
        launch().apply { pass(900); assertEquals(emptyList<String>(), started()); pass(100) }.destroy()
        assertEquals(listOf(permissions), started())

        stored(permission = true)
        launch().apply { pass(2900); assertEquals(emptyList<String>(), started()); pass(100) }.destroy()
        assertEquals(listOf(main), started())
    }

    @Test
    fun offlineSplashShowsNoConnectionAndTryAgainGoesOnOnceOnline() {
        Onboard.connected(false)
        val splash = launch().get()
        pass(100)
        val noConnection = splash.findViewById<View>(R.id.no_connection_container)
        assertEquals(View.VISIBLE, noConnection.visibility)
        tap(splash.findViewById(R.id.try_again_button))
        assertEquals(splash.getString(R.string.no_network_found_txt), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), started())

        Onboard.connected(true)
        tap(splash.findViewById(R.id.try_again_button))
        assertEquals(View.GONE, noConnection.visibility)
        assertEquals(listOf(languages), started())
        assertTrue(splash.isFinishing)
    }
}
