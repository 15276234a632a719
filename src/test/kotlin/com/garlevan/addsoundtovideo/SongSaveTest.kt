/*
 * Drives the song editor end to end under Robolectric. A song reaches the editor from the
 * edit-video screen through the library, the start and end markers are dragged, and Apply writes
 * the trimmed clip to the app's output folder. The written file is checked three ways: its length
 * as ffmpeg measures it, its MediaStore row (music flag and duration), and what the calling screen
 * shows. Other tests break the output folder to force the WAV fallback or a write error, make a
 * near-empty clip, and press back while saving or while a song plays. Editor.setUp and
 * Editor.tearDown bracket every test.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.editor.soundfile.WaveformView
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.SongEditorActivity
import com.garlevan.addsoundtovideo.ui.activity.SongsLibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.FileUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SongSaveTest {
    @Before
    fun setUp() = Editor.setUp()

    @After
    fun tearDown() = Editor.tearDown()

    /** The music row MediaStore holds for the file: is_music and duration. */
    private fun row(file: File): List<Long> = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        arrayOf("is_music", "duration"), "_data = ?", arrayOf(file.path), null)!!.use { it.moveToFirst(); listOf(it.getLong(0), it.getLong(1)) }

    /**
     * Length of the selection in seconds. Both marker pixel positions go through the waveform's
     * pixel-to-time conversion and are subtracted, so the result is what the editor is about to
     * cut and the file checks can allow only 100 ms either way.
     */
    private fun seconds(editor: SongEditorActivity): Double =
        editor.wave.run { pixelsToSeconds(getEnd()) - pixelsToSeconds(getStart()) }

    @Test
    fun aSongPickedFromEditVideoIsTrimmedSavedAndShownThere() {
        // The video is registered so EditVideoActivity can read its length and size; the 45 s song
        // is registered as music so the library can list it.
        val video = TestMedia.video("Holiday.mp4", 10).also { TestMedia.register(it) }
        TestMedia.register(TestMedia.song("Summer tune.mp3", 45, 660), music = true)
        val edit = open(EditVideoActivity::class.java,
            Intent(app, EditVideoActivity::class.java).putExtra("video_file_uri", Uri.fromFile(video)))
        edit.findViewById<View>(R.id.add_song_button).performClick()
        // Both the media scan and the start of the library screen have to be done before the
        // library activity is followed.
        await { Editor.scanned() && shadowOf(app).peekNextStartedActivity() != null }
        val library = follow(SongsLibraryActivity::class.java)
        library.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        val editor = Editor.awaitLoaded(follow(SongEditorActivity::class.java))
        // The start marker moves 54 px right and the end marker 54 px left, which gives the labels
        // checked below, 00:10 and 00:35: about 25 s of the 45 s song.
        Editor.drag(editor.findViewById(R.id.start_marker_view), 54f)
        Editor.drag(editor.findViewById(R.id.end_marker_view), -54f)
        assertEquals(listOf("00:10", "00:35"), Editor.labels(editor))
        val seconds = seconds(editor)
        editor.findViewById<View>(R.id.apply_button).performClick()
        await { editor.isFinishing }
        val clip = File(FileUtils.getOutputDir(), "Summer tune.mp3")
        // The clip keeps the source's file name. Its measured length must match the selection
        // within 100 ms, so a 25.0 s selection allows 24 900 to 25 100 ms.
        assertEquals(seconds * 1000, TestMedia.probe(clip).durationMs.toDouble(), 100.0)
        // The row must flag the clip as music and hold the duration rounded to whole seconds: 24.6
        // s gives 25 000 ms.
        assertEquals(listOf(1L, Math.round(seconds) * 1000), row(clip))
        // Back on the edit-video screen, the song title is shown without its extension.
        assertEquals("Summer tune", edit.findViewById<TextView>(R.id.music_name_text).text)
        // No progress or error dialog may be left open once saving is done.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun applyWritesWavWhenTheMp3CannotBeWritten() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        Editor.drag(editor.findViewById(R.id.start_marker_view), 54f)
        Editor.drag(editor.findViewById(R.id.end_marker_view), -54f)
        val seconds = seconds(editor)
        // A folder where the MP3 goes makes the MP3 writer fail.
        File(FileUtils.getOutputDir(), "Tone.mp3").mkdirs()
        editor.findViewById<View>(R.id.apply_button).performClick()
        await { editor.isFinishing }
        val wav = File(FileUtils.getOutputDir(), "Tone.wav")
        // A WAV file starts with the RIFF header, so the first four bytes show which writer
        // produced the file.
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        assertEquals(seconds * 1000, TestMedia.probe(wav).durationMs.toDouble(), 100.0)
        assertEquals(listOf(1L, Math.round(seconds) * 1000), row(wav))
        // The fallback file, not the blocked MP3 name, becomes the selected music.
        assertEquals(wav.path, SongToVideoApp.instance.getSelectedMusic()!!.path)
    }

    @Test
    fun applyWithAnUnwritableFolderShowsTheWriteErrorAndGivesApplyBack() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        // A plain file where the output folder goes: neither the MP3 nor the WAV can be written.
        FileUtils.getOutputDir().apply { deleteRecursively(); createNewFile() }
        editor.findViewById<View>(R.id.apply_button).performClick()
        val title = app.getString(R.string.write_error_label)
        // Saving ends asynchronously, so the test waits until the saving flag drops and the dialog
        // titled with the write-error string is showing.
        await { !SongEditorActivity.saving && ShadowDialog.getShownDialogs().any {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title } }
        // After the failure the Apply button is enabled again with its normal label, and the
        // editor stays open.
        assertTrue(editor.applyButton.isEnabled)
        assertEquals(app.getString(R.string.apply_label), editor.applyButton.getText())
        assertFalse(editor.isFinishing)
        // No ffmpeg child process of the test JVM may still be running after the failed save.
        assertTrue(ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").contains("ffmpeg") })
    }

    @Test
    fun aClipOf512BytesOrLessIsReportedAndBackStillAsks() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        // Playback runs through 2000 ms of drawn frames, then start and end are marked back to
        // back, so the selection holds next to no audio.
        editor.findViewById<View>(R.id.play_pause_view).performClick()
        drawFrames(editor.wave, 2000)
        editor.findViewById<View>(R.id.mark_start).performClick()
        editor.findViewById<View>(R.id.mark_end).performClick()
        editor.findViewById<View>(R.id.apply_button).performClick()
        // The too-small report is an AlertDialog; the test waits for it to show.
        await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("File is too Small", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Nothing is written, and the editor stays open with Apply back to its normal label.
        assertFalse(File(FileUtils.getOutputDir(), "Tone.mp3").exists())
        assertFalse(editor.isFinishing)
        assertEquals(app.getString(R.string.apply_label), editor.applyButton.getText())
        dialog.dismiss()
        // Back after the dismissal still brings up the leave dialog, and no toast is shown,
        // because no save is running.
        editor.onBackPressedDispatcher.onBackPressed()
        passTime(0)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWhileSavingShowsTheWaitToast() {
        // The whole 60 s song is applied untrimmed.
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 60))
        editor.findViewById<View>(R.id.apply_button).performClick()
        await { SongEditorActivity.saving }
        // Back while the saving flag is set shows the wait toast instead of the leave dialog; the
        // save still completes and closes the editor.
        editor.onBackPressedDispatcher.onBackPressed()
        passTime(0)
        assertEquals(app.getString(R.string.wait_until_process_complete_msg), ShadowToast.getTextOfLatestToast())
        await { editor.isFinishing }
    }

    @Test
    fun backWithASongAsksCancelStaysAndPlaysOnDiscardLeaves() {
        val editor = Editor.openLoaded(TestMedia.song("Tone.mp3", 40))
        val play = editor.findViewById<View>(R.id.play_pause_view)
        play.performClick()
        // choose presses back and checks that the dialog offers Discard at index 0 and Cancel at
        // index 1. It then clicks the given item and lets the main looper run.
        fun choose(item: Int) {
            editor.onBackPressedDispatcher.onBackPressed()
            passTime(0)
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(listOf(R.string.editor_back_dialog_discard, R.string.editor_back_dialog_cancel).map { app.getString(it) },
                listOf(list.adapter.getItem(0), list.adapter.getItem(1)))
            list.performItemClick(list.getChildAt(item), item, item.toLong())
            passTime(0)
        }
        // Cancel keeps the editor open, but the back press has stopped playback, so the button no
        // longer shows pause.
        choose(1)
        assertFalse(editor.isFinishing)
        assertFalse(Editor.showsPause(play))
        // Play resumes normally after the dialog.
        play.performClick()
        drawFrames(editor.wave, 500)
        assertTrue(Editor.player(editor).isPlaying)
        // Discard closes the editor.
        choose(0)
        assertTrue(editor.isFinishing)
    }
}
