/*
 * Robolectric tests of the song editor, run with native graphics so views really draw and their
 * pixels can be read. Songs are real files made by ffmpeg through TestMedia. The editor decodes
 * them on its own threads, and Editor waits for those threads and for the waveform to hold the
 * sound file before a test acts. ShadowMediaPlayer gets each file's duration from a probe, and the
 * playback position is the shadow player's position plus the editor's playbackOffset. Checks read
 * what is drawn: waveform pixels, the play/pause button's centre and the marker time labels after
 * a few frames.
 */
package com.garlevan.addsoundtovideo

import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.editor.soundfile.WaveformView
import com.garlevan.addsoundtovideo.ui.activity.SongEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import unnamed.FileUtils
import unnamed.LoadingDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SongEditorTest {
    /**
     * Setup and teardown live in Editor, so each test starts with an empty output folder and a
     * reset saving flag.
     */
    @Before
    fun setUp() = Editor.setUp()

    @After
    fun tearDown() = Editor.tearDown()

    @Test
    fun unsupportedFileShowsMessageAndOkCloses() {
        // Only mp3 songs get TestMedia.addMediaInfo in startController; this four-byte file gets
        // none and cannot be decoded.
        val file = File(Editor.musicDir(), "Voice.ogg").apply { writeText("OggS") }
        val editor = Editor.start(file)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.unsupported_format_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // passTime(0) runs the work the OK button posted without moving the clock.
        passTime(0)
        assertTrue(editor.isFinishing)
    }

    @Test
    fun loadingDialogFollowsTheDecodeAndItsCancelStopsIt() {
        // Ten minutes of tone: ten seconds of constant-rate MP3 frames, repeated.
        val part = File(Editor.musicDir(), "Part.mp3")
        // With -write_xing 0 and no ID3 tag the file holds only audio frames, so sixty byte copies
        // join into one stream of 600 s.
        TestMedia.ffmpeg("-y", "-f", "lavfi", "-i", "sine=duration=10", "-c:a", "libmp3lame", "-b:a", "64k", "-write_xing", "0", "-id3v2_version", "0", part.path)
        val editor = Editor.start(File(Editor.musicDir(), "Long tone.mp3").apply { repeat(60) { appendBytes(part.readBytes()) } })
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        // Waits until the bar is partway, neither 0 nor 100, so the cancel lands in the middle of
        // the decode.
        await { loading.findViewById<ProgressBar>(R.id.core_loading_progress).progress in 1..99 }
        loading.cancel()
        // The loader threads must end after the cancel before the sound file is checked.
        await { Editor.loaded() }
        assertNull(editor.soundFile)
        assertFalse(editor.wave.hasSoundFile())
    }

    @Test
    fun closingTheEditorReleasesItsPlayerAndStopsRefreshingItsLabels() {
        val screen = Editor.startController(TestMedia.song("Tone.mp3", 40))
        // awaitLoaded returns the same activity, so the player is read from the editor once it has
        // loaded.
        val player = Editor.player(Editor.awaitLoaded(screen.get()))
        // Pause, stop and destroy in that order, as the system closes a screen.
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // The updater Runnable is read by name through reflection and must no longer be queued on
        // the shared static uiHandler.
        assertFalse(SongEditorActivity.uiHandler.hasCallbacks(ReflectionHelpers.getField(screen.get(), "progressUpdater")))
    }

    @Test
    fun aDecodedSongShowsItsWaveformAndMarkers() {
        val song = TestMedia.song("Tone.mp3", 40)
        val editor = Editor.openLoaded(song)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Each 1024-sample frame's gain is the RMS that ffmpeg measures as the mean volume.
        val meanDb = Regex("mean_volume: (\\S+) dB").find(TestMedia.ffmpeg("-i", song.path, "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1]
        val gains = editor.soundFile!!.frameGains
        // A 40 s song at 44100 Hz in 1024-sample frames gives 40 * 44100 / 1024 = 1722.7 frames,
        // allowed to be off by 5.
        assertEquals(40.0 * 44100 / 1024, gains.size.toDouble(), 5.0)
        // The median gain must be within 60 of 32768 * 10^(dB/20); for example, a mean of -20 dB
        // gives 3276.8.
        assertEquals(32768 * Math.pow(10.0, meanDb.toDouble() / 20), gains.sorted()[gains.size / 2].toDouble(), 60.0)
        assertTrue(editor.wave.hasSoundFile())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.end_marker_view).visibility)
        // Markers not yet moved span the whole song, 0 to 40 s.
        assertEquals(listOf("00:00", "00:40"), Editor.labels(editor))
    }

    @Test
    fun playPlaysTheSelectionFromTheStartMarkerAndStopsAtTheEndMarker() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        val wave = editor.wave
        val play = editor.findViewById<View>(R.id.play_pause_view)
        // At the default zoom, 54 px moves the start to 00:10 and -108 px brings the end back to
        // 00:20, so one second is 5.4 px here.
        Editor.drag(editor.findViewById(R.id.start_marker_view), 54f)
        Editor.drag(editor.findViewById(R.id.end_marker_view), -108f)
        val startMs = wave.pixelsToMillisecs(wave.getStart())
        val endMs = wave.pixelsToMillisecs(wave.getEnd())
        assertEquals(listOf("00:10", "00:20"), Editor.labels(editor))
        assertFalse(Editor.showsPause(play))
        // performClick rather than tap(), so the clock does not run two seconds before the checks.
        play.performClick()
        assertTrue(Editor.showsPause(play))
        // One 20 ms frame lets playback start; the position must then be the start marker's time,
        // within 60 ms.
        drawFrames(editor.wave, 20)
        assertEquals(startMs.toDouble(), Editor.position(editor), 60.0)
        // Frames cover the selection's length plus a second, so playback must have stopped at the
        // end marker rather than run on.
        drawFrames(editor.wave, endMs - startMs + 1000L)
        assertFalse(Editor.player(editor).isPlaying)
        assertEquals(endMs.toDouble(), Editor.position(editor), 60.0)
        assertFalse(Editor.showsPause(play))
    }

    @Test
    fun markStartAndEndTakeThePlayheadOnlyWhilePlaying() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        val play = editor.findViewById<View>(R.id.play_pause_view)
        // Before playback the mark buttons leave the markers where they are.
        editor.findViewById<View>(R.id.mark_start).performClick()
        editor.findViewById<View>(R.id.mark_end).performClick()
        assertEquals(listOf("00:00", "00:40"), Editor.labels(editor))
        val wave = editor.wave
        play.performClick()
        // After 3.5 s of playback the start marker takes the playhead's pixel, and 4 s later the
        // end marker takes the next one.
        drawFrames(editor.wave, 3500)
        val start = wave.millisecsToPixels(Editor.position(editor).toInt())
        editor.findViewById<View>(R.id.mark_start).performClick()
        drawFrames(editor.wave, 4000)
        val end = wave.millisecsToPixels(Editor.position(editor).toInt())
        editor.findViewById<View>(R.id.mark_end).performClick()
        assertEquals(listOf(start, end), listOf(wave.getStart(), wave.getEnd()))
        assertFalse(Editor.player(editor).isPlaying)
        assertFalse(Editor.showsPause(play))
        // Labels show whole seconds: each marker's pixel is turned back into seconds and
        // truncated, so 3.56 s shows as 00:03.
        assertEquals(listOf(start, end).map { "00:%02d".format(wave.pixelsToSeconds(it).toInt()) }, Editor.labels(editor))
    }

    @Test
    fun waveformDrawsGainsAndSelectionAndZooms() {
        // 10 s of silence, then 30 s of tone.
        val song = File(Editor.musicDir(), "Late start.mp3")
        // The volume filter mutes only while t < 10, so the first 10 s are silent and the rest is
        // a 440 Hz tone.
        TestMedia.ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=40,volume=volume=0:enable='lt(t,10)'", "-c:a", "libmp3lame", song.path)
        val editor = Editor.openLoaded(song)
        val wave = editor.wave
        // What is drawn a little above the centre line at the second: nothing, a grey or a coloured line.
        fun at(seconds: Double): String {
            // x is the second's pixel less the scroll offset, so the point is found in the view's
            // own coordinates.
            val pixel = wave.drawnBitmap().getPixel(wave.secondsToPixels(seconds) - wave.getOffset(), wave.height / 2)
            // Alpha under 0x80 counts as nothing drawn; otherwise red and blue within 0x20 of each
            // other count as grey, so 0xFF808080 is grey while red 0x20 with blue 0xE0 is a
            // colour.
            return if (pixel ushr 24 < 0x80) "none" else if (Math.abs((pixel shr 16 and 0xFF) - (pixel and 0xFF)) < 0x20) "grey" else "colour"
        }
        // At 5 s the silence draws nothing; at 12 s the selected tone is coloured.
        assertEquals(listOf("none", "colour"), listOf(at(5.0), at(12.0)))
        Editor.drag(editor.findViewById(R.id.start_marker_view), 108f)
        // 108 px is 20 s at 5.4 px/s, so the start moves to 20 s: 12 s now lies before the
        // selection and is grey, while 25 s stays coloured.
        assertEquals(listOf("grey", "colour"), listOf(at(12.0), at(25.0)))
        val (max, start, end) = listOf(wave.maxPos(), wave.getStart(), wave.getEnd())
        editor.findViewById<View>(R.id.zoom_in_textview).performClick()
        // Zooming in doubles the pixels per second, so maxPos and the start pixel double while the
        // labels keep the same times; zooming out restores the exact earlier pixels.
        assertEquals(2.0 * max, wave.maxPos().toDouble(), 1.0)
        assertEquals(2 * start, wave.getStart())
        assertEquals(listOf("00:20", "00:40"), Editor.labels(editor))
        editor.findViewById<View>(R.id.zoom_out_textview).performClick()
        assertEquals(listOf(max, start, end), listOf(wave.maxPos(), wave.getStart(), wave.getEnd()))
    }

    @Test
    fun touchesAndKeysScrollPlayAndMoveTheMarkers() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        val wave = editor.wave
        // Zoomed in twice, so each second takes more pixels before the scrolling is measured.
        repeat(2) { editor.findViewById<View>(R.id.zoom_in_textview).performClick() }
        drawFrames(editor.wave, 200)
        val offset = wave.getOffset()
        // A slow drag scrolls by the finger's way, a fling goes on after the finger leaves.
        wave.gesture(0L to 100f, 400L to 200f, 800L to 200f)
        drawFrames(editor.wave, 200)
        assertEquals(offset - 100, wave.getOffset())
        // 100 px in 20 ms leaves a fast lift, so the waveform keeps scrolling during the next
        // second, past twice the drag.
        wave.gesture(0L to 100f, 10L to 150f, 20L to 200f)
        drawFrames(editor.wave, 1000)
        assertTrue(wave.getOffset() < offset - 200)
        // A tap plays from the tapped point.
        wave.gesture(0L to 50f, 50L to 50f)
        drawFrames(editor.wave, 20)
        assertEquals(wave.pixelsToMillisecs(wave.getOffset() + 50).toDouble(), Editor.position(editor), 60.0)
        // Pauses the playback the tap started before the marker keys are pressed.
        editor.findViewById<View>(R.id.play_pause_view).performClick()
        // D-pad keys on a focused marker; the start marker takes the end marker along.
        val startMarker = editor.findViewById<View>(R.id.start_marker_view)
        val endMarker = editor.findViewById<View>(R.id.end_marker_view)
        val (start, end) = listOf(wave.getStart(), wave.getEnd())
        // The marker must take focus to receive the key events.
        assertTrue(endMarker.requestFocus())
        Editor.key(endMarker, KeyEvent.KEYCODE_DPAD_LEFT)
        // DPAD_LEFT moves the end marker one pixel left and leaves the start where it was.
        assertEquals(listOf(start, end - 1), listOf(wave.getStart(), wave.getEnd()))
        assertTrue(startMarker.requestFocus())
        Editor.key(startMarker, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The start moves one pixel right and brings the end with it, from end - 1 back to end.
        assertEquals(listOf(start + 1, end), listOf(wave.getStart(), wave.getEnd()))
    }
}

/** The editor's waveform. */
internal val SongEditorActivity.wave: WaveformView get() = findViewById(R.id.wave_form_view)

/** The editor's device part: media, storage, the players' media info and the frames a device draws. */
object Editor {
    // The public Music folder on the shadow external storage, created if missing.
    fun musicDir(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }

    fun setUp() {
        TestMedia.install()
        // The output folder is emptied, so files saved in earlier tests are never seen.
        FileUtils.getOutputDir().apply { deleteRecursively(); mkdirs() }
        // saving is read and set through the activity class, so it is reset in each test; a value
        // left by another test would otherwise carry over.
        SongEditorActivity.saving = false
        // The shadow player needs media info for each data source: duration comes from probing the
        // real file, with a preparation delay of 0 ms. A path that is not a file gives null.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            File(ReflectionHelpers.getField<String>(source, "dataSource")).takeIf { it.isFile }
                ?.let { ShadowMediaPlayer.MediaInfo(TestMedia.probe(it).durationMs.toInt(), 0) }
        }
    }

    /** No loader thread outlives its test (they post to the shared main looper). */
    fun tearDown() { await { loaded() } }

    /** The editor's loader threads have ended. */
    fun loaded(): Boolean = Thread.getAllStackTraces().keys.none { it.isAlive && it.javaClass.name.startsWith(SongEditorActivity::class.java.name + "$") }

    /** The music scan SongToVideoApp started has ended. */
    fun scanned(): Boolean = ShadowLog.getLogsForTag("MUSIC_SONG_LIST").isNotEmpty()

    /** Opens the editor on the song, as the device's player knows it; returns before it is loaded. */
    fun start(song: File): SongEditorActivity = startController(song).get()

    /** The same, with the controller that closes it as the system does. */
    fun startController(song: File): ActivityController<SongEditorActivity> {
        // Only mp3 songs get TestMedia.addMediaInfo; other formats are opened without it.
        if (song.extension == "mp3") TestMedia.addMediaInfo(song)
        // The path and title travel as the audio_path and audio_title extras.
        return openController(SongEditorActivity::class.java, Intent(app, SongEditorActivity::class.java)
            .putExtra("audio_path", song.absolutePath).putExtra("audio_title", song.name))
    }

    fun openLoaded(song: File): SongEditorActivity = awaitLoaded(start(song))

    fun awaitLoaded(editor: SongEditorActivity): SongEditorActivity = editor.also {
        // Both must hold: the loader threads are done and the waveform has the sound file. The 200
        // ms of frames that follow let the waveform draw once loaded.
        await { loaded() && editor.wave.hasSoundFile() }
        drawFrames(editor.wave, 200)
    }

    // Draws 200 ms of frames first, so labels that refresh as the waveform draws are current.
    fun labels(editor: SongEditorActivity): List<String> = drawFrames(editor.wave, 200).let {
        listOf(R.id.start_textview, R.id.end_textview).map { editor.findViewById<TextView>(it).text.toString() }
    }

    // Read by field name through reflection, so renaming the editor's field breaks this helper.
    fun player(editor: SongEditorActivity): MediaPlayer = ReflectionHelpers.getField(editor, "mediaPlayer")

    /** The editor's playback position in the song: the player may hold a range starting at playbackOffset. */
    fun position(editor: SongEditorActivity): Double =
        (player(editor).currentPosition + ReflectionHelpers.getField<Int>(editor, "playbackOffset")).toDouble()

    /** The play/pause button's centre is white for the play triangle and blank between the pause bars. */
    fun showsPause(view: View): Boolean = view.drawnBitmap().getPixel(view.width / 2, view.height / 2) != 0xFFFFFFFF.toInt()

    fun drag(marker: View, dx: Float) {
        // All three points are at time 0: down at x 5, then move and up at 5 + dx, so the drag has
        // no duration and never sleeps.
        marker.gesture(0L to 5f, 0L to 5f + dx, 0L to 5f + dx)
        // 200 ms of frames, so the waveform redraws with the moved marker.
        drawFrames((marker.context as SongEditorActivity).wave, 200)
    }

    fun key(view: View, code: Int) {
        // A down followed by an up makes one full key press.
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
}
