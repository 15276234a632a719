/*
 * Robolectric tests of the settings screen, reached through the home screen's button. The two
 * switches persist in AppPreferences and are read back on a fresh screen. Choosing another
 * language stores its code and position and offers a restart in a snackbar. Clearing the cache
 * asks first and deletes files under the cache folder only on OK. snackbar reads the text and
 * action of the snackbar inside the screen's snack_view layout, with null for an action that is
 * not shown.
 */
package com.garlevan.addsoundtovideo

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.SettingsActivity
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.AppPreferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The tests expect a fresh store in each test: push on, dark mode off, no language stored.
     */
    private val prefs = AppPreferences.getInstance()

    private fun openSettings() = homeButton(R.id.setting_button, SettingsActivity::class.java)

    private fun SettingsActivity.snackbar(): Pair<String, String?> {
        val bar = findViewById<LinearLayout>(R.id.snack_view)
        // The action view exists even without an action, so whether its text is reported depends
        // on its being shown.
        val action = bar.findViewById<TextView>(MaterialR.id.snackbar_action)
        return bar.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString() to
            action.text?.toString()?.takeIf { action.isShown }
    }

    @Test
    fun switchesAreStoredAndReadBack() {
        val settings = openSettings()
        val push = settings.findViewById<SwitchCompat>(R.id.switch_push_notification)
        val dark = settings.findViewById<SwitchCompat>(R.id.switch_dark_mode)
        assertTrue(push.isChecked)
        assertFalse(dark.isChecked)
        // tap() also runs the looper two seconds, so any write the switch posts has finished
        // before the asserts.
        push.tap()
        dark.tap()
        assertFalse(prefs.isPushNotificationEnabled())
        assertTrue(prefs.isDarkModeEnabled())

        val again = openSettings()
        assertFalse(again.findViewById<SwitchCompat>(R.id.switch_push_notification).isChecked)
        assertTrue(again.findViewById<SwitchCompat>(R.id.switch_dark_mode).isChecked)
    }

    @Test
    fun aDifferentLanguageIsStoredAndOffersTheRestart() {
        val settings = openSettings()
        val names = settings.resources.getStringArray(R.array.app_language_names)
        val codes = settings.resources.getStringArray(R.array.app_language_codes)
        settings.tap(R.id.layout_change_language)
        val dialog = ShadowDialog.getLatestDialog()
        // The language list is the first ListView in the dialog's view tree.
        val list = dialog.window!!.decorView.first(ListView::class.java)!!

        // The language already chosen: nothing is stored, the list stays open.
        list.getChildAt(0).tap()
        assertTrue(dialog.isShowing)
        assertNull(prefs.getLanguage())

        // Row 1 pairs with codes[1] and names[1]: the two arrays are indexed together with the
        // list rows.
        list.getChildAt(1).tap()
        assertFalse(dialog.isShowing)
        assertEquals(codes[1], prefs.getLanguage())
        assertEquals(1, prefs.getLanguagePosition())
        assertEquals(names[1], settings.findViewById<TextView>(R.id.language_text).text.toString())
        assertEquals(
            settings.getString(R.string.restart_to_apply_change_label) to settings.getString(R.string.restart_label),
            settings.snackbar()
        )
    }

    @Test
    fun clearCacheAsksThenOkDeletesTheCache() {
        val settings = openSettings()
        // A file in a subfolder shows that clearing removes nested files, not just top-level ones.
        val cached = File(settings.cacheDir, "parts/clip.tmp").apply { parentFile!!.mkdirs(); writeText("x") }
        settings.tap(R.id.layout_clear_cache)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Opening the dialog deletes nothing; only its OK does.
        assertTrue(cached.exists())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertFalse(dialog.isShowing)
        assertFalse(cached.exists())
        // The success snackbar has no action, so the pair's second half is null.
        assertEquals(settings.getString(R.string.clear_cache_success_msg) to null, settings.snackbar())
    }
}
