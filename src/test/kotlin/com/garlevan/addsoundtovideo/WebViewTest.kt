package com.garlevan.addsoundtovideo

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.app
import com.garlevan.addsoundtovideo.Onboard.await
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val base = "http://localhost:${MakerServer.PORT}/"
    private val path = "android/privacy/addsoundtovideo/1"

    @Before @After
    fun serverUp() = MakerServer.start()

    private fun page(): WebViewActivity = Onboard.open(WebViewActivity::class.java,
        Intent(app, WebViewActivity::class.java).putExtra("WEB_VIEW_TITLE_KEY", "Privacy").putExtra("WEB_VIEW_URL_KEY", path))

    private val WebViewActivity.web get() = findViewById<WebView>(R.id.web_view)

    @Test
    fun privacyLinkShowsTheServersPage() {
        MakerServer.serve("$path.html", "<h1>Privacy, as served</h1>")
        val welcome = Onboard.open(WelcomeActivity::class.java)
        val text = welcome.findViewById<TextView>(R.id.accept_check_text)
        (text.text as Spanned).run { getSpans(indexOf("Privacy"), indexOf("Privacy") + 1, ClickableSpan::class.java).single().onClick(text) }
        val screen = Onboard.open(WebViewActivity::class.java, shadowOf(app).nextStartedActivity)
        val shown = await { shadowOf(screen.web).lastLoadDataWithBaseURL }
        assertEquals("<h1>Privacy, as served</h1>", shown.data)
        assertEquals(base, shown.baseUrl)
        assertTrue(app.getString(R.string.privacy_policy_label) in Onboard.texts(screen.findViewById(R.id.toolbar)))
    }

    @Test
    fun aMissingPageOrAStoppedServerLoadsThePageUrlWhoseFailureShowsTheErrorPage() {
        java.io.File(MakerServer.data, "$path.html").delete()
        assertEquals(base + path, await { shadowOf(page().web).lastLoadedUrl })

        MakerServer.stop()
        val screen = page()
        assertEquals(base + path, await { shadowOf(screen.web).lastLoadedUrl })
        screen.onPageError(-6, "net::ERR_CONNECTION_REFUSED", base + path)
        assertEquals("file:///android_asset/error_404.html", shadowOf(screen.web).lastLoadedUrl)
    }

    @Test
    fun pageErrorsMapToTheirErrorPages() {
        val screen = page()
        screen.onPageError(-2, "net::ERR_INTERNET_DISCONNECTED", base + path)
        assertEquals("file:///android_asset/error_internet.html", shadowOf(screen.web).lastLoadedUrl)
        screen.onPageError(-2, "net::ERR_NAME_NOT_RESOLVED", base + path)
        assertEquals("file:///android_asset/error_404.html", shadowOf(screen.web).lastLoadedUrl)

        val other = page()
        other.onPageError(-8, "net::ERR_TIMED_OUT", base + path)
        assertNull(shadowOf(other.web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInThePageHistoryBeforeLeaving() {
        val screen = page()
        shadowOf(screen.web).setCanGoBack(true)
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(screen.web).goBackInvocations)
        assertFalse(screen.isFinishing)

        shadowOf(screen.web).setCanGoBack(false)
        screen.onBackPressedDispatcher.onBackPressed(); pass(100)
        assertTrue(screen.isFinishing)
    }
}
