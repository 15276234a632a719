package com.garlevan.addsoundtovideo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView
import com.garlevan.addsoundtovideo.trimmer.view.TimeLineView
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditVideoTest {
    @Before
    fun setUp() {
        TestMedia.install()
    }

    @Test
    fun explore() {
        val video = TestMedia.video("clip.mp4", 10)
        TestMedia.register(video)
        val intent = Intent(RuntimeEnvironment.getApplication(), EditVideoActivity::class.java).putExtra("video_file_uri", Uri.fromFile(video))
        val act = Robolectric.buildActivity(EditVideoActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        fun t(id: Int) = act.findViewById<TextView>(id).text
        println("size=" + t(R.id.video_size_textview) + " file=" + video.length())
        val vv = act.findViewById<VideoView>(R.id.videoView)
        val player = TestMedia.prepare(vv)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("range=" + t(R.id.trim_time_range_textview) + " pos=" + t(R.id.playback_time_textview) + " size=" + t(R.id.video_size_textview))
        println("vv lp=" + vv.layoutParams.width + "x" + vv.layoutParams.height + " container=" + act.findViewById<View>(R.id.videoViewContainer).width)
        val tl = act.findViewById<TimeLineView>(R.id.time_line_view)
        TestMedia.await { false.also { Thread.sleep(500) } || true }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val bmp = Bitmap.createBitmap(tl.width, tl.height, Bitmap.Config.ARGB_8888)
        tl.draw(Canvas(bmp))
        println("timeline " + tl.width + "x" + tl.height + " desc=" + shadowOf(bmp).description)
        val frames = org.robolectric.util.ReflectionHelpers.getField<List<Bitmap>>(tl, "frames")
        frames.forEach { println("frame: " + shadowOf(it).description.replace("\n", " | ")) }
        val bar = act.findViewById<RangeSeekBarView>(R.id.range_seekbar_view)
        println("bar " + bar.width + "x" + bar.height + " thumb=" + bar.getThumbWidth())
        fun touch(v: View, action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.height / 2f, 0))
        }
        val tw = bar.getThumbWidth()
        val track = bar.width - 2 * tw
        touch(bar, MotionEvent.ACTION_DOWN, tw / 2f)
        touch(bar, MotionEvent.ACTION_MOVE, tw / 2f + track * 0.2f)
        touch(bar, MotionEvent.ACTION_UP, tw / 2f + track * 0.2f)
        touch(bar, MotionEvent.ACTION_DOWN, bar.width - tw / 2f)
        touch(bar, MotionEvent.ACTION_MOVE, bar.width - tw / 2f - track * 0.3f)
        touch(bar, MotionEvent.ACTION_UP, bar.width - tw / 2f - track * 0.3f)
        println("range2=" + t(R.id.trim_time_range_textview) + " size=" + t(R.id.video_size_textview))
        touch(vv, MotionEvent.ACTION_DOWN, 10f)
        touch(vv, MotionEvent.ACTION_UP, 10f)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("playing=" + vv.isPlaying + " pos=" + vv.currentPosition + " playIcon=" + act.findViewById<View>(R.id.playIndicatorView).visibility)
        touch(vv, MotionEvent.ACTION_DOWN, 10f)
        touch(vv, MotionEvent.ACTION_UP, 10f)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("playing=" + vv.isPlaying)
        act.findViewById<View>(R.id.watermark_view).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog())
        val shadowActivity = shadowOf(act)
        shadowActivity.clickMenuItem(R.id.menu_done)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next = shadowActivity.nextStartedActivity
        println("next=" + next + " extras=" + next?.extras?.keySet()?.map { it + "=" + next.extras!!.get(it) })
        println("volume=" + shadowOf(player).leftVolume)
        act.findViewById<View>(R.id.no_thanks_button)
        val dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dlg.findViewById<View>(R.id.watch_ad_button).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("watermark=" + act.findViewById<View>(R.id.watermark_view).visibility + " pref=" + unnamed.AppPreferences.getInstance().isWatermarkRemoved() + " dialogShowing=" + dlg.isShowing)
        // volume
        val seek = act.findViewById<android.widget.SeekBar>(R.id.volume_seekbar)
        seek.progress = 90
        println("vol90=" + shadowOf(player).leftVolume + " pct=" + t(R.id.volume_percentage_textview))
        act.findViewById<View>(R.id.sound_volume_icon).performClick()
        println("muted=" + shadowOf(player).leftVolume + " pct=" + t(R.id.volume_percentage_textview) + " seek=" + seek.progress)
        act.findViewById<View>(R.id.sound_volume_icon).performClick()
        println("unmuted=" + shadowOf(player).leftVolume + " pct=" + t(R.id.volume_percentage_textview) + " seek=" + seek.progress)
        // song
        val song = TestMedia.song("tune.mp3", 40)
        TestMedia.register(song, music = true)
        act.findViewById<View>(R.id.add_song_button).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("next2=" + shadowActivity.nextStartedActivity)
        val app = SongToVideoApp.instance
        app.setSelectedMusic(com.garlevan.addsoundtovideo.ui.model.MusicData().apply { title = "tune"; path = song.path })
        app.getSelectedFolder()?.onMusicSelected(null)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("music=" + t(R.id.music_name_text) + " icon=" + shadowOf(act.findViewById<android.widget.ImageView>(R.id.music_icon).drawable).createdFromResId + " ic_music=" + R.drawable.ic_music + " removeEnabled=" + act.findViewById<View>(R.id.remove_song_button).isEnabled + " audioRadio=" + act.findViewById<View>(R.id.audio_volume_radiobutton).visibility)
        act.findViewById<View>(R.id.audio_volume_radiobutton).performClick()
        seek.progress = 50
        act.findViewById<View>(R.id.remove_song_button).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("confirm=" + shadowOf(confirm).toString())
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val c = app.contentResolver.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", arrayOf(song.path), null)!!
        println("after remove: exists=" + song.exists() + " rows=" + c.count + " sel=" + app.getSelectedMusic() + " music=" + t(R.id.music_name_text) + " removeEnabled=" + act.findViewById<View>(R.id.remove_song_button).isEnabled)
        shadowActivity.clickMenuItem(R.id.menu_done)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val n3 = shadowActivity.nextStartedActivity
        println("next3 extras=" + n3?.extras?.keySet()?.map { it + "=" + n3.extras!!.get(it) })
    }
}
