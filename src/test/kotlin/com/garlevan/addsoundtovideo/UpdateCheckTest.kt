package com.garlevan.addsoundtovideo

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.app
import com.garlevan.addsoundtovideo.Onboard.await
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.Onboard.tap
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity's update check against the maker's server (stand-in), and the Play in-app update. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Before @After
    fun serverUp() = MakerServer.start()

    private fun versions(vararg entries: Pair<String, Int>) = MakerServer.serve("android/version.json",
        entries.joinToString(",", "[", "]") { (target, code) -> """{"versionCode":$code,"versionName":"v$code","targeted":"$target"}""" })

    private fun updateDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.upgrade_button) != null }

    @Test
    fun aNewerVersionOfThisAppShowsTheUpdateDialogWhoseUpgradeOpensTheStorePage() {
        versions("com.other.app" to 99, app.packageName to 12)
        Onboard.stored(language = true, welcome = true, permission = true)
        Onboard.launch(); pass(3000)
        val main = Onboard.open(MainActivity::class.java, shadowOf(app).nextStartedActivity)
        val dialog = await { updateDialog() }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.upgrade_button) != null })
        tap(dialog.findViewById(R.id.upgrade_button))
        assertFalse(dialog.isShowing)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
    }

    @Test
    fun noThanksClosesTheDialog() {
        versions(app.packageName to 12)
        Onboard.open(MainActivity::class.java)
        val dialog = await { updateDialog() }
        tap(dialog.findViewById(R.id.no_thanks_button))
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noNewerVersionForThisAppOrNoServerOrNoPlayStoreShowsNothing() {
        versions(app.packageName to 11, "com.other.app" to 12)
        Onboard.open(MainActivity::class.java)
        Onboard.settle()
        MakerServer.stop()
        val main = Onboard.open(MainActivity::class.java)
        Onboard.settle()
        assertNull(updateDialog())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertFalse(app.getString(R.string.new_version_ready_msg) in Onboard.texts(main.window.decorView))
        assertFalse(main.isFinishing)
    }
}
