/*
 * Robolectric tests of EditVideoActivity. Each test opens the editor on a ten-second clip
 * registered in the media store. It then drives the editor through taps, range-bar drags and menu
 * clicks, and checks views, MediaPlayer shadows and the intent handed to ExportVideoActivity.
 * setUp installs TestMedia and records every MediaPlayer before any activity exists, so a test can
 * pick out the music player later. openEditor must run before the view helpers, which read the
 * activity it sets. chooseSong imitates the trip through the song library by pausing the editor,
 * setting the app's selected music and resuming.
 */
package com.garlevan.addsoundtovideo

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView
import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView.Thumb
import com.garlevan.addsoundtovideo.trimmer.view.TimeLineView
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.ExportVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.SongsLibraryActivity
import com.garlevan.addsoundtovideo.ui.model.MusicData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import unnamed.EditMode
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class EditVideoTest {
    private lateinit var video: File
    private lateinit var controller: ActivityController<EditVideoActivity>
    private lateinit var activity: EditVideoActivity
    private lateinit var videoPlayer: MediaPlayer
    /**
     * Every player the shadows create, in creation order; tests find the video's and the music's
     * players here.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        TestMedia.install()
        // The listener both applies TestMedia.noLengthYet to each new player and records it;
        // replacing it later would stop the recording.
        ShadowMediaPlayer.setCreateListener { player, shadow -> TestMedia.noLengthYet.onCreate(player, shadow); players += player }
        video = TestMedia.video("clip.mp4", 10)
        TestMedia.register(video)
    }

    /** Opens the editor on the video as the selection screen does; the device's player prepares it. */
    private fun openEditor() {
        val intent = Intent(app, EditVideoActivity::class.java).putExtra("video_file_uri", Uri.fromFile(video))
        controller = openController(EditVideoActivity::class.java, intent)
        activity = controller.get()
        // The returned MediaPlayer is the one behind videoView, and the volume checks read it
        // through its shadow.
        videoPlayer = TestMedia.prepare(view(R.id.videoView))
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Builds the range label: with a seconds label "s" it gives "00:02 s - 00:07 s".
     */
    private fun range(start: String, end: String) = activity.getString(R.string.short_seconds).let { "$start $it - $end $it" }

    /**
     * Formats a byte count the way the size label is expected to show it, in the current locale.
     */
    private fun size(bytes: Long) = Formatter.formatShortFileSize(activity, bytes)

    /** Drags a thumb of the range bar from one value to another (fractions of the track). */
    private fun drag(thumb: Thumb, from: Float, to: Float) {
        val bar = view<RangeSeekBarView>(R.id.range_seekbar_view)
        val width = bar.getThumbWidth()
        // The track lies between the thumbs: a left thumb's centre sits half a thumb from its
        // value, a right thumb's one and a half. With a 1000 px bar and 50 px thumbs, LEFT at 0.2
        // is 25 + 900 × 0.2 = 205, and RIGHT at 0.7 is 75 + 630 = 705.
        val x = { v: Float -> width * (if (thumb == Thumb.LEFT) 0.5f else 1.5f) + (bar.width - 2 * width) * v }
        // The drag is a down at the old value and a move and up at the new one, all along the
        // bar's vertical middle.
        bar.gesture(0L to x(from), 0L to x(to), 0L to x(to), y = bar.height / 2f)
    }

    private fun tapVideo() {
        // A press and release at one point acts as a tap, and a second of time passes so the
        // playback state settles.
        view<View>(R.id.videoView).gesture(0L to 10f, 0L to 10f, y = 10f)
        passTime(1000)
    }

    private fun done(): Intent {
        // Finishing goes through the toolbar's done item, and a second of time passes before the
        // started intent is read.
        shadowOf(activity).clickMenuItem(R.id.menu_done)
        passTime(1000)
        return nextStarted()!!.also { assertEquals(ExportVideoActivity::class.java.name, it.component?.className) }
    }

    /** A song chosen in the library and cut in the song editor, which hands it back as it does; an [unreadable] one the player can't open. */
    private fun chooseSong(unreadable: Boolean = false): File {
        activity.tap(R.id.add_song_button)
        assertEquals(SongsLibraryActivity::class.java.name, nextStarted()?.component?.className)
        // Pausing and stopping the editor matches it going to the background while the library is
        // open.
        controller.pause().stop()
        val song = TestMedia.song("tune.mp3", 40)
        TestMedia.register(song, music = true)
        // Registering the exception makes loading this song's path throw IOException, like a file
        // the player can't read.
        if (unreadable) ShadowMediaPlayer.addException(DataSource.toDataSource(song.path), IOException("unreadable"))
        SongToVideoApp.instance.setSelectedMusic(MusicData().apply { title = "tune"; path = song.path })
        // The editor is notified through the app's listener only after the selection has been
        // stored on the app.
        SongToVideoApp.instance.getMusicSelectionListener()!!.onMusicSelected(null)
        // Resuming brings the editor back to the foreground with the chosen song.
        controller.start().resume()
        passTime(1000)
        return song
    }

    /**
     * A value of -1 marks a missing extra.
     */
    private fun part(export: Intent) = export.getLongExtra("video_start_duration", -1) to export.getLongExtra("video_end_duration", -1)

    /**
     * Resource id the ImageView's drawable was created from, used to compare icons.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    @Test
    fun editorShowsTheVideoItsTimelineAndPlaysTheChosenRange() {
        openEditor()
        assertEquals(size(video.length()), text(R.id.video_size_textview))
        assertEquals(range("00:00", "00:10"), text(R.id.trim_time_range_textview))

        val timeline = view<TimeLineView>(R.id.time_line_view)
        // Ceiling division: a timeline 1000 px wide and 120 px high needs (1000 + 119) / 120 = 9
        // square frames.
        val count = (timeline.width + timeline.height - 1) / timeline.height
        // Polls because the frames need not be in the strip as soon as the editor opens.
        await { timeline.drawnBitmap().let { strip ->
            shadowOf(strip).description.lines().count { it == "Bitmap (${timeline.height} x ${timeline.height})" } == count
        } }
        // Frame times are in microseconds, evenly spaced from 0: 9 frames over 10 000 000 µs give
        // 0, 1 111 111, 2 222 222 and so on.
        assertEquals((0 until count).map { 10_000_000L * it / count }, TestMedia.frames(video).asked)

        drag(Thumb.LEFT, 0f, 0.2f)
        drag(Thumb.RIGHT, 1f, 0.7f)
        // 0.2 and 0.7 of a ten-second clip give 2 s and 7 s, and the size estimate follows the 5 s
        // kept, half the file.
        assertEquals(range("00:02", "00:07"), text(R.id.trim_time_range_textview))
        assertEquals(size(video.length() / 2), text(R.id.video_size_textview))

        val videoView = view<VideoView>(R.id.videoView)
        // Playback starts at the range's start, 2000 ms, and hides the play indicator; a second
        // tap pauses and shows the indicator again.
        tapVideo()
        assertTrue(videoView.isPlaying)
        assertEquals(2000, videoView.currentPosition)
        assertEquals(View.GONE, view<View>(R.id.playIndicatorView).visibility)
        tapVideo()
        assertFalse(videoView.isPlaying)
        assertEquals(View.VISIBLE, view<View>(R.id.playIndicatorView).visibility)
    }

    @Test
    fun volumeControlsSetTheVideoAndMusicPlayers() {
        openEditor()
        val seekBar = view<SeekBar>(R.id.volume_seekbar)
        // Progress 90 on the video track is expected to give player volume 0.5 and the label 90.
        seekBar.progress = 90
        assertEquals(0.5f, shadowOf(videoPlayer).leftVolume, 0.001f)
        assertEquals("90", text(R.id.volume_percentage_textview))
        // The mute icon sets the player to 0 and shows ic_volume_off; a second tap restores the
        // earlier volume without moving the bar.
        activity.tap(R.id.sound_volume_icon)
        assertEquals(0f, shadowOf(videoPlayer).leftVolume)
        assertEquals(R.drawable.ic_volume_off, icon(R.id.sound_volume_icon))
        activity.tap(R.id.sound_volume_icon)
        assertEquals(0.5f, shadowOf(videoPlayer).leftVolume, 0.001f)
        assertEquals(90, seekBar.progress)

        val song = chooseSong()
        // The music player is the newest one whose data source is the song.
        val musicPlayer = players.last { shadowOf(it).dataSource == DataSource.toDataSource(song.path) }
        assertEquals(View.VISIBLE, view<View>(R.id.audio_volume_radiobutton).visibility)
        // Selecting the audio radio button points the seek bar at the music player, so progress 0
        // mutes only the music, and the icon follows the selected track.
        activity.tap(R.id.audio_volume_radiobutton)
        seekBar.progress = 0
        assertEquals(0f, shadowOf(musicPlayer).leftVolume)
        assertEquals(0.5f, shadowOf(videoPlayer).leftVolume, 0.001f)
        assertEquals(R.drawable.ic_volume_off, icon(R.id.sound_volume_icon))
        // The video's end prepares the music again, releasing the player before.
        shadowOf(view<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(videoPlayer)
        // The check reads the old musicPlayer reference; END is the shadow state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(musicPlayer).state)
    }

    @Test
    fun songThePlayerCannotOpenIsNotExported() {
        openEditor()
        chooseSong(unreadable = true)
        // The default true makes the check fail if the extra is missing.
        assertFalse(done().getBooleanExtra("video_is_music_found", true))
    }

    @Test
    fun removeModeHidesSongOptionsAndVolumesAndExportsSilence() {
        // The mode must be set before openEditor for the editor to open in it.
        SongToVideoApp.instance.setEditMode(EditMode.REMOVE)
        openEditor()
        val toolbar = view<ViewGroup>(R.id.toolbar)
        val title = activity.getString(R.string.remove_audio_from_video_label)
        // The title may be in any TextView child of the toolbar, so every child is checked.
        assertTrue((0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == title })
        assertEquals(View.GONE, view<View>(R.id.opt_container).visibility)
        assertEquals(View.GONE, view<View>(R.id.volume_container).visibility)
        val export = done()
        // A default of -1 tells a missing volume apart from a zero one.
        assertEquals(0, export.getIntExtra("video_volume", -1))
        assertEquals(0, export.getIntExtra("audio_volume", -1))
    }

    @Test
    fun watermarkRewardFailureHidesItAndLaterEditorsKeepItHidden() {
        openEditor()
        // First pass declines: no_thanks closes the dialog and the watermark stays.
        activity.tap(R.id.watermark_view)
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.watermark_remove_msg), dialog.findViewById<TextView>(R.id.description_textview).text)
        dialog.findViewById<View>(R.id.no_thanks_button).tap()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, view<View>(R.id.watermark_view).visibility)

        activity.tap(R.id.watermark_view)
        dialog = ShadowDialog.getLatestDialog()
        // Second pass accepts through watch_ad_button, and the watermark disappears at once.
        dialog.findViewById<View>(R.id.watch_ad_button).tap()
        assertEquals(View.GONE, view<View>(R.id.watermark_view).visibility)
        // Destroying this editor and opening a new one shows that the hidden state outlives the
        // activity.
        controller.pause().stop().destroy()
        openEditor()
        assertEquals(View.GONE, view<View>(R.id.watermark_view).visibility)
    }

    @Test
    fun chosenSongShowsAndRemovingItDeletesItEverywhere() {
        openEditor()
        val song = chooseSong()
        assertEquals("tune", text(R.id.music_name_text))
        assertEquals(R.drawable.ic_music, icon(R.id.music_icon))
        assertTrue(view<View>(R.id.remove_song_button).isEnabled)

        activity.tap(R.id.remove_song_button)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.confirm_delete_music_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling keeps the file, and the export still carries music.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).tap()
        assertTrue(song.exists())
        assertTrue(done().getBooleanExtra("video_is_music_found", false))

        activity.tap(R.id.remove_song_button)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming deletes the file, its media store row and the app's selected music, and
        // resets the label, icon and button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        assertFalse(song.exists())
        // Queries the _data column for the song's path; a count of 0 means the row is gone.
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", arrayOf(song.path), null)!!.use { assertEquals(0, it.count) }
        assertEquals(null, SongToVideoApp.instance.getSelectedMusic())
        assertEquals(activity.getString(R.string.no_music_added_yet_msg), text(R.id.music_name_text))
        assertEquals(R.drawable.ic_no_music, icon(R.id.music_icon))
        assertFalse(view<View>(R.id.remove_song_button).isEnabled)
        assertFalse(done().getBooleanExtra("video_is_music_found", true))
    }

    @Test
    fun doneHandsTheSelectedPartToTheExportScreen() {
        openEditor()
        drag(Thumb.LEFT, 0f, 0.2f)
        drag(Thumb.RIGHT, 1f, 0.7f)
        var export = done()
        // The whole extras bundle is compared, so an added or missing key fails. 0.2 and 0.7 of 10
        // s give start 2000, end 7000 and duration 5000, with both volumes 100 and no music.
        assertEquals(mapOf("video_file_input_path" to video.path, "video_start_duration" to 2000L, "video_end_duration" to 7000L,
            "video_file_duration" to 5000L, "video_is_music_found" to false, "video_volume" to 100, "audio_volume" to 100),
            export.extras!!.run { keySet().associateWith { get(it) } })

        // A part under a second grows to one: at its end, or else at its start.
        drag(Thumb.RIGHT, 0.7f, 0.25f)
        // The right thumb at 0.25 gives 2000..2500, only 500 ms, so the end moves out to 3000.
        export = done()
        assertEquals(2000L to 3000L, part(export))
        drag(Thumb.RIGHT, 0.25f, 1f)
        drag(Thumb.LEFT, 0.2f, 0.95f)
        // Left at 0.95 and right at 1 give 9500..10000. The end can't pass the clip's 10 000 ms,
        // so the start moves back to 9000.
        export = done()
        assertEquals(9000L to 10000L, part(export))
        assertEquals(1000L, export.getLongExtra("video_file_duration", -1))
    }
}
