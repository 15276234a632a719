package com.garlevan.addsoundtovideo

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.AboutActivity
import com.garlevan.addsoundtovideo.ui.activity.FeedbackActivity
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.SettingsActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoSelectionActivity
import com.garlevan.addsoundtovideo.ui.activity.VideosListActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.EditMode
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeTest : ScreenSteps() {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        main = home()
    }

    /** The device's part: the screen draws frames, which is what moves the drawer. */
    private fun frames() = repeat(20) {
        main.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun click(id: Int) = main.click(id)

    /** The next screen or page the app starts, past the system's permission request screens. */
    private fun next(): Intent? = generateSequence { shadowOf(main).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** The device's part: the user answers the last permission request. */
    private fun answer(grant: Boolean): Int {
        val request = shadowOf(main).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        main.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        idle()
        return request.requestCode
    }

    private fun opens(expected: Class<*>) = assertEquals(expected.name, next()?.component?.className)

    private fun opensPage(prefix: String) = assertTrue(next()?.dataString.orEmpty().startsWith(prefix))

    @Test
    fun addAndRemoveSoundAskForStorageThenOpenVideoSelection() {
        click(R.id.add_sound_button)
        assertEquals(EditMode.ADD, SongToVideoApp.instance.getEditMode())
        assertNull(next())
        assertEquals(1, answer(grant = true))
        opens(VideoSelectionActivity::class.java)

        // With the permission held, no request: straight to the selection.
        click(R.id.remove_sound_button)
        assertEquals(EditMode.REMOVE, SongToVideoApp.instance.getEditMode())
        opens(VideoSelectionActivity::class.java)
    }

    @Test
    fun libraryGrantedAfterADenialAndRetryOpensVideosList() {
        click(R.id.library_button)
        val first = shadowOf(main).lastRequestedPermission
        assertEquals(2, answer(grant = false))
        assertNull(next())
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.permissions_not_granted), retry.findViewById<TextView>(android.R.id.message)!!.text)
        retry.getButton(AlertDialog.BUTTON_POSITIVE).click()
        assertNotSame(first, shadowOf(main).lastRequestedPermission)
        assertEquals(2, answer(grant = true))
        opens(VideosListActivity::class.java)
    }

    @Test
    fun homeButtonsOpenSettingsStorePagesAndOurApps() {
        click(R.id.setting_button)
        opens(SettingsActivity::class.java)
        // No Play Store here: the review flow fails and the store page opens instead.
        click(R.id.rate_app_button)
        opensPage("market://details?id=${main.packageName}")
        click(R.id.our_apps_button)
        opensPage("market://search?q=pub:")
    }

    @Test
    fun drawerItemsOpenTheirScreensAndPages() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val menuButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        fun pick(id: Int) {
            menuButton.click()
            frames()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            menu.performIdentifierAction(id, 0)
            frames()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        }
        pick(R.id.nav_about); opens(AboutActivity::class.java)
        pick(R.id.nav_issues); opens(FeedbackActivity::class.java)
        pick(R.id.nav_moreApps); opensPage("market://search?q=pub:")
        pick(R.id.nav_rateIt); opensPage("market://details?id=${main.packageName}")
        pick(R.id.nav_share)
        val share = next()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${main.packageName}"))
        pick(R.id.nav_settings); opens(SettingsActivity::class.java)
    }

    @Test
    fun backClosesTheDrawerElseShowsTheExitSheet() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        fun back(): android.app.Dialog? {
            main.onBackPressedDispatcher.onBackPressed()
            idle()
            return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }
        drawer.openDrawer(GravityCompat.START)
        frames()
        assertNull(back())
        frames()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        var sheet = back()!!
        sheet.findViewById<View>(R.id.negative_button).click()
        assertFalse(sheet.isShowing)
        assertFalse(main.isFinishing)

        sheet = back()!!
        sheet.findViewById<View>(R.id.rate_app_button).click()
        assertFalse(sheet.isShowing)
        opensPage("market://details?id=${main.packageName}")

        back()!!.findViewById<View>(R.id.positive_button).click()
        assertTrue(main.isFinishing)
    }
}
