/*
 * Robolectric tests of the storage permission screen. Granting shows the animated success state,
 * scans the registered video and moves on to the home screen. Denying explains why and keeps the
 * allow button enabled. The deny button and back both close the screen. The screen is opened
 * lazily on first use, so a test that launches the app first can set up stored state and
 * permissions before the screen exists.
 */
package com.garlevan.addsoundtovideo

import android.graphics.drawable.Animatable
import android.widget.ImageView
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.*
import com.garlevan.addsoundtovideo.view.TappableButton
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.MediaStoreFetcher

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val screen by lazy { open(PermissionsActivity::class.java) }

    /** Allow, then the user's answer to the system's request. */
    private fun allow(grant: Boolean) {
        screen.tap(R.id.allow_access_button)
        // The request must name exactly the storage permissions, in their array order.
        assertEquals(storagePermissions.toList(), screen.answerPermissions(grant).requestedPermissions.toList())
    }

    @Test
    fun grantedShowsTheCheckScansTheVideosAndOpensMainOnce() {
        TestMedia.install()
        val video = TestMedia.video("a.mp4", 1).also { TestMedia.register(it) }
        // Denied explicitly, so the app's start goes through the permission screen even though
        // language and welcome are already stored.
        shadowOf(app).denyPermissions(*storagePermissions)
        stored(language = true, welcome = true)
        launch(); passTime(1000)
        assertEquals(listOf(PermissionsActivity::class.java.name), started())
        allow(grant = true)
        assertTrue(screen.findViewById<ImageView>(R.id.permission_logo).drawable is Animatable)
        assertEquals(screen.getString(R.string.alert_title_success_label), screen.findViewById<TextView>(R.id.permission_label_text).text)
        passTime(2000)
        // The scan runs off the main thread; await keeps polling while the fetcher's folders hold
        // no video or more than one.
        assertEquals(video.path, await { MediaStoreFetcher.folderMap.values.flatten().singleOrNull() }.path)
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedShowsWhyAndAllowsAgain() {
        allow(grant = false)
        passTime(10)
        assertTrue(screen.getString(R.string.permission_access_msg) in texts(screen.window.decorView))
        assertTrue(screen.findViewById<TappableButton>(R.id.allow_access_button).isEnabled)
        passTime(3000)
        // Three more seconds pass, and a denial still starts no other screen.
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun denyAndBackLeaveTheApp() {
        screen.tap(R.id.deny_access_button)
        assertTrue(screen.isFinishing)

        val again = open(PermissionsActivity::class.java)
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
