/*
 * Robolectric test of the About screen. It checks the row titles in order, then taps the contact
 * and privacy rows and inspects the intent each one starts.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.AboutActivity
import com.garlevan.addsoundtovideo.ui.activity.WebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun rowsContactMailAndPrivacyPage() {
        // homeDrawer gives the AboutActivity reached through the nav_about item.
        val about = homeDrawer(R.id.nav_about, AboutActivity::class.java)
        val list = about.findViewById<RecyclerView>(R.id.recycler_view)
        // Every adapter position must already have a laid-out holder; a row off screen would make
        // findViewHolderForAdapterPosition return null and fail the test.
        val titles = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.about_title_text).text.toString()
        }
        assertEquals(
            listOf(R.string.version_label, R.string.contact_email_label, R.string.privacy_policy_label, R.string.about_label)
                .map(about::getString),
            titles
        )

        // The second row starts a mail composer: ACTION_SENDTO with a bare mailto: URI, and the
        // address only in EXTRA_EMAIL.
        list.getChildAt(1).tap()
        val mail = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("contact@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        // nextStartedActivity takes each intent off the queue, so this tap's intent is read on its
        // own; the privacy row opens WebViewActivity with a relative server path in
        // WEB_VIEW_URL_KEY rather than a full URL.
        list.getChildAt(2).tap()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("android/privacy/addsoundtovideo/1", page.getStringExtra("WEB_VIEW_URL_KEY"))
    }
}
