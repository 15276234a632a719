/*
 * Checks, in order, the feedback form's refusals and then the mail intent it sends. The screen is
 * reached from the home drawer's issues item.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.widget.EditText
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.FeedbackActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own fresh
     * feedback screen.
     */
    private val feedback = homeDrawer(R.id.nav_issues, FeedbackActivity::class.java)

    private fun submit(subject: String, description: String): String? {
        feedback.findViewById<EditText>(R.id.subject_edittext).setText(subject)
        feedback.findViewById<EditText>(R.id.description_edittext).setText(description)
        // The reset means that a null return shows no toast was raised by this tap.
        ShadowToast.reset()
        feedback.tap(R.id.submit_button)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun missingFieldsAndUncheckedLogsGiveTheirToasts() {
        // Blank and whitespace-only fields count as empty, so " " and "" together give the
        // both-fields message.
        assertEquals(feedback.getString(R.string.enter_valid_fields_required_text), submit(" ", ""))
        assertEquals(feedback.getString(R.string.enter_valid_subject_field_required_text), submit("", "It stops"))
        assertEquals(feedback.getString(R.string.enter_valid_describe_field_required_text), submit("Crash", " "))
        // Valid fields still raise a toast and start nothing while the logs box is unchecked.
        assertEquals(feedback.getString(R.string.send_logs_msg), submit("Crash", "It stops"))
        assertNull(shadowOf(feedback).nextStartedActivity)
    }

    @Test
    fun checkedLogsSendTheMail() {
        // Once the logs box is checked, submitting raises no toast and starts a mailto SENDTO
        // intent that carries the subject and description unchanged.
        feedback.tap(R.id.log_checkbox)
        assertNull(submit("Crash", "It stops on export"))
        val mail = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("feedback@support.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("It stops on export", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
