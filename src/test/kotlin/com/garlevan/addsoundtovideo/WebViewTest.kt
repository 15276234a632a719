/*
 * Tests the in-app web page screen against MakerServer, a local server on MakerServer.PORT serving
 * files from MakerServer.data. WebViewActivity gets a title and a relative page path in its
 * extras. The page's HTML is fetched from the server and shown through loadDataWithBaseURL. When
 * the fetch fails, the screen loads base plus path as a URL, and onPageError then picks a bundled
 * error page. The server is started before and after every test, so a test that stops it leaves
 * the next one a running server.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.garlevan.add.music.to.video.R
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
    /**
     * The path has no extension, and the server's file for it is path plus ".html".
     */
    private val path = "android/privacy/addsoundtovideo/1"

    @Before @After
    fun serverUp() = MakerServer.start()

    private fun page(): WebViewActivity = open(WebViewActivity::class.java,
        Intent(app, WebViewActivity::class.java).putExtra("WEB_VIEW_TITLE_KEY", "Privacy").putExtra("WEB_VIEW_URL_KEY", path))

    private val WebViewActivity.web get() = findViewById<WebView>(R.id.web_view)

    @Test
    fun privacyLinkShowsTheServersPage() {
        MakerServer.serve("$path.html", "<h1>Privacy, as served</h1>")
        val welcome = open(WelcomeActivity::class.java)
        clickLink(welcome.findViewById<TextView>(R.id.accept_check_text), welcome.getString(R.string.privacy_policy_label))
        val screen = follow(WebViewActivity::class.java)
        val shown = await { shadowOf(screen.web).lastLoadDataWithBaseURL }
        assertEquals("<h1>Privacy, as served</h1>", shown.data)
        // The base URL is the server root, so relative links in the page resolve there.
        assertEquals(base, shown.baseUrl)
        assertTrue(app.getString(R.string.privacy_policy_label) in texts(screen.findViewById(R.id.toolbar)))
    }

    @Test
    fun aMissingPageOrAStoppedServerLoadsThePageUrlWhoseFailureShowsTheErrorPage() {
        // With the page file gone, the fetch fails and the screen falls back to loading the URL.
        java.io.File(MakerServer.data, "$path.html").delete()
        assertEquals(base + path, await { shadowOf(page().web).lastLoadedUrl })

        MakerServer.stop()
        val screen = page()
        assertEquals(base + path, await { shadowOf(screen.web).lastLoadedUrl })
        // A refused connection, code -6, maps to the 404 page.
        screen.onPageError(-6, "net::ERR_CONNECTION_REFUSED", base + path)
        assertEquals("file:///android_asset/error_404.html", shadowOf(screen.web).lastLoadedUrl)
    }

    @Test
    fun pageErrorsMapToTheirErrorPages() {
        val screen = page()
        // Both errors share code -2, so the page is chosen by the description: a lost connection
        // shows the internet page, an unresolved name the 404 page.
        screen.onPageError(-2, "net::ERR_INTERNET_DISCONNECTED", base + path)
        assertEquals("file:///android_asset/error_internet.html", shadowOf(screen.web).lastLoadedUrl)
        screen.onPageError(-2, "net::ERR_NAME_NOT_RESOLVED", base + path)
        assertEquals("file:///android_asset/error_404.html", shadowOf(screen.web).lastLoadedUrl)

        // A fresh screen, so earlier error pages don't show in lastLoadedUrl. A timeout, code -8,
        // loads nothing by URL.
        val other = page()
        other.onPageError(-8, "net::ERR_TIMED_OUT", base + path)
        assertNull(shadowOf(other.web).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInThePageHistoryBeforeLeaving() {
        val screen = page()
        // While the page can go back, back steps through its history instead of closing.
        shadowOf(screen.web).setCanGoBack(true)
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(screen.web).goBackInvocations)
        assertFalse(screen.isFinishing)

        shadowOf(screen.web).setCanGoBack(false)
        // The time lets the finish run after the press.
        screen.onBackPressedDispatcher.onBackPressed(); passTime(100)
        assertTrue(screen.isFinishing)
    }
}
