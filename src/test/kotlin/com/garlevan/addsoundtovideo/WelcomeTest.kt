/*
 * Follows the welcome screen's Accept button through its delayed navigation. stored, connected and
 * AppPreferences set what Accept reads: a stored language, stored permissions, network state and
 * whether the welcome was seen. No language leads to Languages, and a language alone leads to
 * Permissions. A language plus permissions leads to Main after a longer wait. Offline, Accept
 * shows a toast, goes nowhere and leaves the welcome unseen. Each test's passTime amounts show how
 * long a route waits before starting its screen.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    /** Opens Welcome and clicks Accept (its timers not yet run). */
    private fun accept(): WelcomeActivity =
        open(WelcomeActivity::class.java).also { it.findViewById<View>(R.id.accept_button).performClick() }

    @Test
    fun acceptStoresTheWelcomeAndGoesOnToPermissions() {
        // With a language stored, Accept leads to Permissions.
        stored(language = true)
        launch(); passTime(100)
        follow(WelcomeActivity::class.java).tap(R.id.accept_button)
        assertTrue(AppPreferences.getInstance().hasSeenWelcome())
        assertEquals(listOf(PermissionsActivity::class.java.name), started())
        // The next start reads the stored welcome: on to Permissions.
        launch(); passTime(1000)
        assertEquals(listOf(PermissionsActivity::class.java.name), started())
    }

    @Test
    fun acceptGoesToLanguagesFirstThenMainWhenAllowedAndNowhereOffline() {
        // No language is stored, so Languages starts within 300 ms.
        accept(); passTime(300)
        assertEquals(listOf(LanguagesActivity::class.java.name), started())

        stored(language = true, permission = true)
        // Main has not started by 1300 ms but has by 3300 ms, so this route waits longer than the
        // Languages one.
        accept(); passTime(1300)
        assertEquals(emptyList<String>(), started())
        passTime(2000)
        assertEquals(listOf(MainActivity::class.java.name), started())

        // The welcome flag is cleared so the offline Accept starts from an unseen welcome.
        AppPreferences.getInstance().setWelcomeShown(false)
        connected(false)
        accept(); passTime(3300)
        assertEquals(app.getString(R.string.no_network_found_txt), ShadowToast.getTextOfLatestToast())
        // Offline, Accept neither stores the welcome nor moves on.
        assertFalse(AppPreferences.getInstance().hasSeenWelcome())
        assertEquals(emptyList<String>(), started())
    }

    /** The screen's privacy link: WebViewTest. */
    @Test
    fun termsLinkOpensTheAgreementWhosePrivacyLinkOpensThePrivacyPage() {
        val welcome = open(WelcomeActivity::class.java)
        val privacy = welcome.getString(R.string.privacy_policy_label)
        clickLink(welcome.findViewById(R.id.accept_check_text), welcome.getString(R.string.terms_label))
        val agreement = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.agreement_msg_text)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The agreement text has the privacy label formatted into it, and that label is the link
        // clicked next.
        assertEquals(welcome.getString(R.string.dialog_agreement_msg, privacy), agreement.text.toString())
        clickLink(agreement, privacy)
        val page = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals(privacy, page.getStringExtra("WEB_VIEW_TITLE_KEY"))
        assertEquals("android/privacy/addsoundtovideo/1", page.getStringExtra("WEB_VIEW_URL_KEY"))
        // The page starts in a new task with the same title and relative path the web view tests
        // use.
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
