/*
 * Drives the video player screen opened from a My Videos row. It checks three things: playback
 * controls on a prepared VideoView, the share and open-with icons that build intents for the saved
 * file's content URI, and a back press whose target depends on the app-wide export flag. Every
 * player is reached the same way: a fresh My Videos list, a tap on the "clip" row, then follow to
 * the started player. Intents the icons start are read back through nextStarted. Seek, completion
 * and the saved path are checked through the VideoView's Robolectric shadow.
 */
package com.garlevan.addsoundtovideo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoPlayerActivity
import com.garlevan.addsoundtovideo.ui.activity.VideosListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    /**
     * A getter, so app.packageName is read on each use, when the test application exists. Share
     * and view intents are expected to carry this provider URI, not the file path.
     */
    private val contentUri get() = Uri.parse("content://${app.packageName}.provider/videos/clip.mp4")

    @Before
    fun setUp() = TestMedia.install()

    /** Plays the saved video "clip" from My Videos (exported first unless given). */
    private fun openPlayer(list: VideosListActivity = openVideosList("clip")): VideoPlayerActivity {
        // The default list argument is built anew on each call without one. The back test instead
        // passes one list so it can open two players from it.
        list.row("clip").tap()
        return follow(VideoPlayerActivity::class.java)
    }

    /** Taps the icon; returns what it started. */
    private fun VideoPlayerActivity.tapForIntent(id: Int): Intent? {
        tap(id)
        // Null when the tap started nothing, which the uninstalled-app case below relies on.
        return nextStarted()
    }

    @Test
    fun playsTheVideoWithItsControls() {
        val player = openPlayer()
        val video = player.findViewById<VideoView>(R.id.video_view)
        val playPause = player.findViewById<View>(R.id.play_pause_imageview)
        val seekBar = player.findViewById<SeekBar>(R.id.sb_video_control)
        assertEquals(saved("clip").absolutePath, shadowOf(video).videoPath)
        // The end time, the START state and the hidden play/pause icon are checked only after
        // TestMedia.prepare, so the player starts playing as soon as the video is prepared.
        TestMedia.prepare(video)
        assertEquals("00:02", player.findViewById<TextView>(R.id.end_time_textview).text)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertEquals(View.INVISIBLE, playPause.visibility)
        // A tap on the picture pauses, a drag of the bar seeks.
        player.findViewById<View>(R.id.video_container).performClick()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        assertEquals(View.VISIBLE, playPause.visibility)
        // Progress works out of 100, as completion below sets it to 100. With the two-second clip,
        // 50 seeks to duration / 2, and the current time reads "00:01".
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
        assertEquals(video.duration / 2, video.currentPosition)
        assertEquals("00:01", player.findViewById<TextView>(R.id.current_time_textview).text)
        playPause.performClick()
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        // Completion is reported with a null player, so the listener must not use its argument. It
        // fills the bar and shows the play icon again.
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertEquals(100, seekBar.progress)
        assertEquals(View.VISIBLE, playPause.visibility)
    }

    @Test
    fun shareIconsSendTheVideoToTheirAppsAndThePlayIconToAnExternalPlayer() {
        val player = openPlayer()
        // WhatsApp is installed, Facebook is not.
        shadowOf(app).checkActivities(true)
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.ShareActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("video/*") })
        val sent = player.tapForIntent(R.id.whatsapp_imageview)!!
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("video/mp4", sent.type)
        assertEquals(contentUri, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertNull(player.tapForIntent(R.id.facebook_imageview))
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast())
        // Checking is turned off so the chooser and the view intent start without a matching
        // activity.
        shadowOf(app).checkActivities(false)
        val chooser = player.tapForIntent(R.id.share_imageview)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(contentUri, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        val view = player.tapForIntent(R.id.play_imageview)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(contentUri, view.data)
        assertEquals("video/mp4", view.type)
        // The read grant lets the external player open the provider URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun backGoesToTheMainScreenAfterAnExportOtherwiseCloses() {
        val list = openVideosList("clip")
        val player = openPlayer(list)
        // With no export finished, back only finishes the player and starts nothing.
        player.onBackPressedDispatcher.onBackPressed()
        assertTrue(player.isFinishing)
        assertNull(nextStarted())
        // An export sets the app's flag (ExportVideoActivity.ExportFinishedRunnable).
        val exported = openPlayer(list)
        // The flag is set after the player opened, so back reads it when pressed, not when the
        // screen starts.
        SongToVideoApp.instance.setExportFinished(true)
        exported.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(exported.isFinishing)
    }
}
