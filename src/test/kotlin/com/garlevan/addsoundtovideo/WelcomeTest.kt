package com.garlevan.addsoundtovideo

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.app
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.Onboard.started
import com.garlevan.addsoundtovideo.Onboard.stored
import com.garlevan.addsoundtovideo.Onboard.tap
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private fun accept(): WelcomeActivity =
        Onboard.open(WelcomeActivity::class.java).also { tap(it.findViewById(R.id.accept_button)) }

    /** Clicks the link over [label] in [text]. */
    private fun link(text: TextView, label: String) = (text.text as Spanned).let { s ->
        s.getSpans(0, s.length, ClickableSpan::class.java).single { s.getSpanStart(it) == s.indexOf(label) }.onClick(text)
    }

    private fun assertPrivacyPageOpened() {
        val page = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals(app.getString(R.string.privacy_policy_label), page.getStringExtra("WEB_VIEW_TITLE_KEY"))
        assertEquals("android/privacy/addsoundtovideo/1", page.getStringExtra("WEB_VIEW_URL_KEY"))
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun acceptStoresTheWelcomeAndGoesOnToPermissions() {
        stored(language = true)
        Onboard.launch(); pass(100)
        assertEquals(listOf(WelcomeActivity::class.java.name), started())
        accept()
        assertTrue(AppPreferences.getInstance().hasSeenWelcome())
        pass(1000)
        assertEquals(listOf(PermissionsActivity::class.java.name), started())
    }

    @Test
    fun acceptGoesToLanguagesFirstThenMainWhenAllowedAndNowhereOffline() {
        accept()
        assertEquals(listOf(LanguagesActivity::class.java.name), started())

        stored(language = true, permission = true)
        accept(); pass(1000)
        assertEquals(emptyList<String>(), started())
        pass(2000)
        assertEquals(listOf(MainActivity::class.java.name), started())

        AppPreferences.getInstance().setWelcomeShown(false)
        Onboard.connected(false)
        accept(); pass(3000)
        assertEquals(app.getString(R.string.no_network_found_txt), ShadowToast.getTextOfLatestToast())
        assertFalse(AppPreferences.getInstance().hasSeenWelcome())
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun termsLinkOpensTheAgreementWhosePrivacyLinkLikeTheScreensOpensThePrivacyPage() {
        val welcome = Onboard.open(WelcomeActivity::class.java)
        val acceptText = welcome.findViewById<TextView>(R.id.accept_check_text)
        val privacy = welcome.getString(R.string.privacy_policy_label)
        link(acceptText, welcome.getString(R.string.terms_label))
        val agreement = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.agreement_msg_text)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(welcome.getString(R.string.dialog_agreement_msg, privacy), agreement.text.toString())
        link(agreement, privacy)
        assertPrivacyPageOpened()

        link(acceptText, privacy)
        assertPrivacyPageOpened()
    }
}
