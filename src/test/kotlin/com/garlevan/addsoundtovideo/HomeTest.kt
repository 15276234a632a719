/*
 * Exercises the home screen: storage-gated buttons with their permission requests and retry
 * dialog, store and share links, the navigation drawer, and the back exit sheet. At xhdpi density
 * it also checks how the app's custom views and text span apply the sizes, attributes and colours
 * given to them. Each test works on its own MainActivity. Drawer moves need frames drawn before
 * their state changes. Started intents are taken one at a time through nextStarted, so each check
 * consumes the intent that its action produced.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.AboutActivity
import com.garlevan.addsoundtovideo.ui.activity.FeedbackActivity
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.SettingsActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoSelectionActivity
import com.garlevan.addsoundtovideo.ui.activity.VideosListActivity
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.HorizontalProgressView
import com.garlevan.addsoundtovideo.view.ScaleCardLayout
import com.garlevan.addsoundtovideo.view.TappableButton
import com.norriro.utils.CustomTypefaceSpan
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.EditMode

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit builds a new test object per test method, so each test starts from a fresh home
     * screen.
     */
    private val main: MainActivity = home()

    /** The device's part: the screen draws frames, which is what moves the drawer. */
    private fun frames() = drawFrames(main.window.decorView, 1000)

    /** The user answers the last permission request; returns its request code. */
    private fun answer(grant: Boolean): Int = main.answerPermissions(grant).requestCode.also { passTime() }

    /**
     * Comparing class names null-safely makes a start that never happened fail the assertion
     * instead of throwing.
     */
    private fun opens(expected: Class<*>) = assertEquals(expected.name, nextStarted()?.component?.className)

    /**
     * If nothing was started, the data string becomes empty and the prefix check fails.
     */
    private fun opensPage(prefix: String) = assertTrue(nextStarted()?.dataString.orEmpty().startsWith(prefix))

    @Test
    fun addAndRemoveSoundAskForStorageThenOpenVideoSelection() {
        main.tap(R.id.add_sound_button)
        // The edit mode is recorded on tap, before storage permission is granted.
        assertEquals(EditMode.ADD, SongToVideoApp.instance.getEditMode())
        assertNull(nextStarted())
        // Add and remove sound request with code 1, and nothing opens until the request is
        // answered.
        assertEquals(1, answer(grant = true))
        opens(VideoSelectionActivity::class.java)

        // With the permission held, no request: straight to the selection.
        main.tap(R.id.remove_sound_button)
        assertEquals(EditMode.REMOVE, SongToVideoApp.instance.getEditMode())
        opens(VideoSelectionActivity::class.java)
    }

    @Test
    fun libraryGrantedAfterADenialAndRetryOpensVideosList() {
        main.tap(R.id.library_button)
        // The first request object is kept so the retry can be shown to make a new one.
        val first = shadowOf(main).lastRequestedPermission
        // The library uses request code 2; a denial opens the retry dialog instead of the list.
        assertEquals(2, answer(grant = false))
        assertNull(nextStarted())
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.permissions_not_granted), retry.findViewById<TextView>(android.R.id.message)!!.text)
        retry.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertNotSame(first, shadowOf(main).lastRequestedPermission)
        assertEquals(2, answer(grant = true))
        opens(VideosListActivity::class.java)
    }

    @Test
    fun homeButtonsOpenSettingsStorePagesAndOurApps() {
        main.tap(R.id.setting_button)
        opens(SettingsActivity::class.java)
        // No Play Store here: the review flow fails and the store page opens instead.
        main.tap(R.id.rate_app_button)
        opensPage("market://details?id=${main.packageName}")
        main.tap(R.id.our_apps_button)
        // Our apps opens a store search for the publisher.
        opensPage("market://search?q=pub:")
    }

    @Test
    fun drawerItemsOpenTheirScreensAndPages() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The drawer's menu button is the toolbar's first ImageButton child.
        val menuButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each pick opens the drawer through the toolbar button, draws frames so it finishes
        // opening, fires the menu item, then draws frames again so it is closed before the next
        // pick.
        fun pick(id: Int) {
            menuButton.tap()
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
        // Share wraps an ACTION_SEND intent in a chooser, and its text ends with the app's store
        // details link.
        val share = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${main.packageName}"))
        pick(R.id.nav_settings); opens(SettingsActivity::class.java)
    }

    @Test
    fun backClosesTheDrawerElseShowsTheExitSheet() {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Returns only a dialog that is still showing, so a dismissed one counts as none.
        fun back(): android.app.Dialog? {
            main.onBackPressedDispatcher.onBackPressed()
            passTime()
            return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }
        drawer.openDrawer(GravityCompat.START)
        frames()
        // With the drawer open, back closes the drawer and shows no sheet.
        assertNull(back())
        frames()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // With the drawer closed, back shows the exit sheet: the negative button dismisses it,
        // rate dismisses it and opens the store page, and the positive button finishes the
        // activity.
        var sheet = back()!!
        sheet.findViewById<View>(R.id.negative_button).tap()
        assertFalse(sheet.isShowing)
        assertFalse(main.isFinishing)

        sheet = back()!!
        sheet.findViewById<View>(R.id.rate_app_button).tap()
        assertFalse(sheet.isShowing)
        opensPage("market://details?id=${main.packageName}")

        back()!!.findViewById<View>(R.id.positive_button).tap()
        assertTrue(main.isFinishing)
    }

    /** The home screen's button and toolbar, and the app's other views and text span, as a caller or layout sets them (density 2). */
    @Test
    @Config(qualifiers = "xhdpi")
    fun viewsAndSpanTakeTheSizesTitleAndColoursTheyAreGiven() {
        val button = main.findViewById<TappableButton>(R.id.add_sound_button).apply { setTextSize(14) }
        // Text size 14 at density 2 becomes 14 × 2 = 28 px on the button's inner TextView.
        assertEquals(28f, button.first(TextView::class.java)!!.textSize)
        fun attrs(vararg set: Pair<Int, String>) =
            Robolectric.buildAttributeSet().apply { set.forEach { addAttribute(it.first, it.second) } }.build()
        // The title attribute ends up as the text of the toolbar's inner TextView.
        val toolbar = CenteredToolbar(main, attrs(R.attr.title to "My Videos"))
        assertEquals("My Videos", toolbar.first(TextView::class.java)!!.text.toString())
        // progressCompatPadding is passed to the CardView that the view holds as its first child.
        val progress = HorizontalProgressView(main, attrs(R.attr.progressCompatPadding to "true"))
        assertTrue((progress.getChildAt(0) as CardView).useCompatPadding)
        val card = ScaleCardLayout(main, attrs())
        // With an exact width of 720 and an unspecified height, the card measures itself 480 tall,
        // a 3:2 ratio.
        card.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(720 to 480, card.measuredWidth to card.measuredHeight)
        val paint = TextPaint().apply { color = Color.BLACK }
        // The span's colour replaces the black already set on the paint.
        CustomTypefaceSpan("sans-serif", Color.RED, 0f, null).updateDrawState(paint)
        assertEquals(Color.RED, paint.color)
    }
}
