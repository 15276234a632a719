/*
 * Drives the export screen under Robolectric from its launch intent, through name and storage
 * checks and a real render in SongToVideoService, to the finished screen's share and play actions.
 * Before each test, setUp mounts external storage and creates a 5 s clip and a 5 s song.
 * openExport then starts the activity with the editor's extras for a 1 s to 4 s selection. Tapping
 * Export only yields the service intent. render builds and starts the service itself and waits
 * until isRunning turns false, so checks on the finished state must come after it. The edit mode
 * set on the app singleton before opening decides the option labels and the ExportType that the
 * intent carries.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.services.SongToVideoService
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity.Args
import com.garlevan.addsoundtovideo.ui.activity.ExportVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoPlayerActivity
import com.garlevan.addsoundtovideo.ui.model.MusicData
import com.garlevan.addsoundtovideo.view.TappableButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.EditMode
import unnamed.ExportType
import unnamed.FileUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportVideoActivityTest {
    /**
     * A getter rather than a stored value, so each use reads the current SongToVideoApp.instance
     * instead of one captured when the test object was built.
     */
    private val songToVideo get() = SongToVideoApp.instance
    private lateinit var video: File

    @Before
    fun setUp() {
        // Mounted storage lets the storage check pass by default;
        // invalidNameShowsItsToastAndStartsNothing flips it to unmounted to reach that toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestMedia.install()
        // The clip is 5 s long, so the 1 s to 4 s selection passed by openExport lies wholly
        // inside it.
        video = TestMedia.video("clip.mp4", 5)
        // The selected music is set on the app singleton before any screen opens.
        songToVideo.setSelectedMusic(MusicData().apply { path = TestMedia.song("song.mp3", 5).path })
    }

    /** The export screen as the editor opens it: 1 s..4 s of the video selected. */
    private fun openExport(mode: EditMode = EditMode.ADD, music: Boolean = true, input: File = video): ExportVideoActivity {
        // The mode must be set before the activity is created, because each call starts a new
        // instance that reads it then.
        songToVideo.setEditMode(mode)
        // The duration extra is end minus start, 4000 - 1000 = 3000 ms, which the screen shows as
        // 00:03 and which a render must reproduce; VIDEO_IS_MUSIC_FOUND decides whether the option
        // radios are shown.
        val intent = Intent(app, ExportVideoActivity::class.java)
            .putExtra(Args.VIDEO_FILE_INPUT_PATH, input.path).putExtra(Args.VIDEO_START_DURATION, 1000L)
            .putExtra(Args.VIDEO_END_DURATION, 4000L).putExtra(Args.VIDEO_FILE_DURATION, 3000L)
            .putExtra(Args.VIDEO_IS_MUSIC_FOUND, music).putExtra(Args.VIDEO_VOLUME, 100).putExtra(Args.AUDIO_VOLUME, 80)
        return open(ExportVideoActivity::class.java, intent)
    }

    /** Taps Export; returns the service it started, if any. */
    private fun ExportVideoActivity.export(): Intent? {
        // Returns null when a check refuses the export; nextStartedService removes the intent it
        // returns, so each call sees only what its own tap started.
        tap(R.id.export_video_button)
        return shadowOf(app).nextStartedService
    }

    /** Runs the service as the system does for the started intent, until the render ends. */
    private fun render(service: Intent) {
        // The service is created and given start id 1, as the system would do; await then waits
        // for the render to end, and the extra second lets UI updates posted on completion run.
        Robolectric.buildService(SongToVideoService::class.java, service).create().startCommand(0, 1)
        await { !SongToVideoService.isRunning() }
        passTime(1000)
    }

    private fun back(activity: ExportVideoActivity) {
        // Back goes through the dispatcher, so the activity's own callback decides between
        // refusing, finishing or opening the home screen.
        activity.onBackPressedDispatcher.onBackPressed()
        passTime(1000)
    }

    @Test
    fun showsTheLengthAndDefaultNameAndOptionLabelsAndExportTypeFollowTheEditMode() {
        // Two older outputs sit in the output directory before the screen opens; the default name
        // must still match Video_ followed by 13 digits and _3.
        repeat(2) { File(FileUtils.getOutputDirPath(), "old$it.mp4").writeText("") }
        val add = openExport()
        assertEquals("Your video is ready to export. Duration: 00:03", add.findViewById<TextView>(R.id.progress_label).text)
        val name = add.findViewById<EditText>(R.id.video_name_edit_text).text.toString()
        assertTrue(name, Regex("Video_\\d{13}_3").matches(name))
        assertEquals("Mix video and music", add.findViewById<TextView>(R.id.rb_mix_music).text)
        assertEquals("Music only", add.findViewById<TextView>(R.id.rb_music_only).text)
        // The mix radio is the default, and the service is never run here, so the same screen can
        // be exported again after switching radios.
        assertEquals(ExportType.MUSIC_MIXING, add.export()!!.getSerializableExtra("video_export_type"))
        add.findViewById<View>(R.id.rb_music_only).performClick()
        assertEquals(ExportType.MUSIC_ONLY, add.export()!!.getSerializableExtra("video_export_type"))

        // Without music the option container is hidden and the type is NON_MUSIC whatever radio
        // would be checked.
        val noMusic = openExport(music = false)
        assertEquals(View.GONE, noMusic.findViewById<View>(R.id.opt_container).visibility)
        assertEquals(ExportType.NON_MUSIC, noMusic.export()!!.getSerializableExtra("video_export_type"))

        // REMOVE relabels the same two radios: the first maps to REMOVE_MUSIC, the second to
        // VIDEO_SOUND_ONLY.
        val remove = openExport(EditMode.REMOVE)
        assertEquals("Remove sound", remove.findViewById<TextView>(R.id.rb_mix_music).text)
        assertEquals("Keep sound", remove.findViewById<TextView>(R.id.rb_music_only).text)
        assertEquals(ExportType.REMOVE_MUSIC, remove.export()!!.getSerializableExtra("video_export_type"))
        remove.findViewById<View>(R.id.rb_music_only).performClick()
        assertEquals(ExportType.VIDEO_SOUND_ONLY, remove.export()!!.getSerializableExtra("video_export_type"))
    }

    @Test
    fun invalidNameShowsItsToastAndStartsNothing() {
        val activity = openExport()
        val name = activity.findViewById<EditText>(R.id.video_name_edit_text)
        // A single space counts as an empty name.
        name.setText(" ")
        assertNull(activity.export())
        assertEquals("Please enter a name for the video.", ShadowToast.getTextOfLatestToast())

        // The clash check compares the typed name plus .mp4 with the files already in the output
        // directory.
        File(FileUtils.getOutputDirPath(), "taken.mp4").writeText("")
        name.setText("taken")
        assertNull(activity.export())
        assertEquals("A video with this name already exists. Please choose another name.", ShadowToast.getTextOfLatestToast())

        name.setText("free")
        // The name free passes both earlier checks, so only the unmounted storage can refuse this
        // third export.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertNull(activity.export())
        assertEquals("The storage cannot be written. Please check the free space and try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportLocksTheScreenShowsProgressAndBackWaitsForIt() {
        val activity = openExport()
        val button = activity.findViewById<TappableButton>(R.id.export_video_button)
        // The button's fill sits behind its text; each text set is noted with the fill's state.
        val fill = ((button.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
        val texts = mutableListOf<String>()
        button.first(TextView::class.java)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each text change is logged as the new text followed by true only when the fill is
            // visible and has a background.
            override fun afterTextChanged(s: Editable) { texts += "$s ${fill.visibility == View.VISIBLE && fill.background != null}" }
        })
        val service = activity.export()!!
        // The service is started by hand rather than through render, so the locked state can be
        // checked while the render is still running; passTime(0) runs the tasks already posted to
        // the main looper.
        Robolectric.buildService(SongToVideoService::class.java, service).create().startCommand(0, 1)
        passTime(0)
        assertFalse(activity.findViewById<View>(R.id.video_name_edit_text).isEnabled)
        // Back during a render only shows a toast; the activity stays open.
        back(activity)
        assertEquals("Please wait until the process is complete.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        await { !SongToVideoService.isRunning() }
        passTime(1000)
        // While running, the button reads Making in progress with a percentage over a shown fill;
        // at the end it reads Export Video with the fill off.
        assertTrue(texts.toString(), texts.any { Regex("Making in progress +\\d+% true").matches(it) })
        assertEquals("Export Video", texts.last().removeSuffix(" false"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.export_video_container).visibility)
        // The title is found by its text anywhere inside the toolbar rather than through one
        // particular child view.
        val title = ArrayList<View>().apply { activity.findViewById<View>(R.id.toolbar).findViewsWithText(this, "Export Finished", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, title.size)
        val output = service.getStringExtra("video_file_output_path")!!
        // The output must last the selected 3000 ms, with 100 ms of tolerance.
        assertEquals(3000.0, TestMedia.probe(File(output)).durationMs.toDouble(), 100.0)
        back(activity)
        // Once the export has finished, back opens MainActivity instead of refusing.
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun finishedExportSharesAndPlaysTheVideo() {
        val activity = openExport()
        render(activity.export()!!)
        // single() holds only because setUp leaves the output directory holding this render alone.
        val output = File(FileUtils.getOutputDirPath()).listFiles()!!.single()
        val targets = mapOf(R.id.facebook_imageview to "com.facebook.katana", R.id.whatsapp_imageview to "com.whatsapp",
            R.id.instagram_imageview to "com.instagram.android", R.id.twitter_imageview to "com.twitter.android")
        // Each icon must send ACTION_SEND to its own package, with a stream URI that ends in the
        // output file's name.
        for ((id, pkg) in targets) {
            activity.tap(id)
            val send = nextStarted()!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(pkg, send.`package`)
            assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(output.name))
        }
        // The generic share icon goes through a chooser rather than a fixed package.
        activity.tap(R.id.share_imageview)
        assertEquals(Intent.ACTION_CHOOSER, nextStarted()!!.action)

        // The thumbnail opens the player on the output path and finishes the export screen.
        activity.tap(R.id.video_thumbnail_imageview)
        val player = nextStarted()!!
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals(output.path, player.getStringExtra("video_file_input_path"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failingRenderUnlocksTheScreen() {
        // An input file that does not exist makes the render fail; afterwards the name field is
        // editable again, the result container stays hidden and back finishes at once.
        val activity = openExport(input = File(video.parent, "gone.mp4"))
        render(activity.export()!!)
        assertTrue(activity.findViewById<View>(R.id.video_name_edit_text).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.export_video_container).visibility)
        back(activity)
        assertTrue(activity.isFinishing)
    }
}
