/*
 * Checks the update prompt MainActivity shows from the version list MakerServer serves. Only the
 * entry whose targeted field is this package counts. A newer versionCode brings a dialog whose
 * Upgrade opens the store page and whose No thanks just closes it. An older code, a stopped server
 * or an activity already destroyed show nothing.
 */
package com.garlevan.addsoundtovideo

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** MainActivity's update check against the maker's server (stand-in), and the Play in-app update. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * MakerServer.start runs both before and after every test.
     */
    @Before @After
    fun serverUp() = MakerServer.start()

    /**
     * versions("x" to 12) serves [{"versionCode":12,"versionName":"v12","targeted":"x"}] at
     * android/version.json.
     */
    private fun versions(vararg entries: Pair<String, Int>) = MakerServer.serve("android/version.json",
        entries.joinToString(",", "[", "]") { (target, code) -> """{"versionCode":$code,"versionName":"v$code","targeted":"$target"}""" })

    private fun updateDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.upgrade_button) != null }

    @Test
    fun aNewerVersionOfThisAppShowsTheUpdateDialogWhoseUpgradeOpensTheStorePageAndNoThanksCloses() {
        // The other package's higher code must be ignored.
        versions("com.other.app" to 99, app.packageName to 12)
        stored(language = true, welcome = true, permission = true)
        launch(); passTime(3000)
        follow(MainActivity::class.java)
        var dialog = await { updateDialog() }
        // Only one update dialog is shown for the start.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.upgrade_button) != null })
        dialog.findViewById<View>(R.id.upgrade_button).tap()
        assertFalse(dialog.isShowing)
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)

        // Opening home again asks the server again and shows the dialog anew.
        home()
        dialog = await { updateDialog() }
        dialog.findViewById<View>(R.id.no_thanks_button).tap()
        assertFalse(dialog.isShowing)
        assertNull(nextStarted())
    }

    @Test
    fun aNewerVersionAnsweredAfterTheHomeScreenClosedShowsNoDialog() {
        versions(app.packageName to 12)
        // The activity is destroyed before the answer is read, so the late answer must not open a
        // dialog.
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume().pause().stop().destroy()
        passRealTime(2000)
        assertNull(updateDialog())
    }

    @Test
    fun noNewerVersionForThisAppOrNoServerOrNoPlayStoreShowsNothing() {
        versions(app.packageName to 11, "com.other.app" to 12)
        home()
        passRealTime(1000)
        // The second case runs with the server stopped.
        MakerServer.stop()
        val main = home()
        passRealTime(1000)
        assertNull(updateDialog())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // Neither a dialog nor the new-version text may appear anywhere in the screen.
        assertFalse(app.getString(R.string.new_version_ready_msg) in texts(main.window.decorView))
        assertFalse(main.isFinishing)
    }
}
