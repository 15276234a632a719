/*
 * Runs SongToVideoService the way the export screen starts it and checks the rendered file with
 * ffmpeg: its length, which of the two tones it carries and at what level, and whether the
 * watermark sits in the bottom-right corner. The video carries a 440 Hz tone and the selected song
 * a 4000 Hz one, so a low-pass and a high-pass measurement tell the two sources apart. Every
 * render goes through render, which installs a fresh Heard listener, starts the service and waits
 * until it stops running. Further tests cover a silent video, a removed watermark, the
 * saved-videos list and failing renders.
 */
package com.garlevan.addsoundtovideo

import android.content.Intent
import android.os.Environment
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.services.SongToVideoService
import com.garlevan.addsoundtovideo.ui.model.MusicData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import unnamed.AppPreferences
import unnamed.ExportCallback
import unnamed.ExportType
import unnamed.FileUtils
import unnamed.StorageUtils
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SongToVideoServiceTest {
    private val songToVideo get() = SongToVideoApp.instance
    private lateinit var video: File
    private lateinit var song: File

    /** What the app's listener heard. */
    private class Heard : ExportCallback {
        val events = mutableListOf<String>()
        val progress = mutableListOf<Float>()
        /**
         * Records whether the service already counts as running when it reports the start; every
         * expected event list checks for "started".
         */
        override fun onExportStarted() { events += if (SongToVideoService.isRunning()) "started" else "idle" }
        override fun onProgress(progress: Float) { this.progress += progress }
        override fun onComplete(outputPath: String) { events += "complete $outputPath" }
        override fun onError(errorMessage: String) { events += "error" }
    }

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestMedia.install()
        video = TestMedia.video("clip.mp4", 6)
        song = TestMedia.song("high.mp3", 10, frequency = 4000)
        songToVideo.setSelectedMusic(MusicData().apply { path = song.path })
        AppPreferences.getInstance().setWatermarkRemoved(false)
    }

    /** Renders [start, end] ms of the video as ExportVideoActivity asks; returns the output and what was heard. */
    private fun render(type: ExportType, videoVolume: Int = 100, audioVolume: Int = 100, input: File = video, tapTwice: Boolean = false): Pair<File, Heard> {
        // The output name carries the type and the video volume, for example MUSIC_MIXING_100.mp4.
        val output = File(FileUtils.getOutputDirPath(), "${type.name}_$videoVolume.mp4")
        val heard = Heard().also { songToVideo.setListener(it) }
        // The selection runs from 1000 to 4000 ms, so every output is expected to last 3000 ms.
        val intent = Intent("ACTION_BEGIN_EXPORT")
            .putExtra("video_file_input_path", input.path).putExtra("video_file_output_path", output.path)
            .putExtra("video_start_duration", 1000L).putExtra("video_end_duration", 4000L)
            .putExtra("video_volume", videoVolume).putExtra("audio_volume", audioVolume).putExtra("video_export_type", type)
        val service = Robolectric.buildService(SongToVideoService::class.java, intent).create().startCommand(0, 1)
        if (tapTwice) service.startCommand(0, 2) // while the render runs: starts nothing
        // Returns only after the service has stopped, so the listener has heard everything.
        await { !SongToVideoService.isRunning() }
        return output to heard
    }

    /** Mean gray difference between the output's bottom-right corner and the watermark image. */
    private fun watermarkDifference(output: File): Double {
        // The watermark image is read from the app's cache file; its probed size sets the crop for
        // both images.
        val mark = StorageUtils.getCacheFile()
        val size = TestMedia.probe(mark)
        val icon = TestMedia.pixels(mark, size.width, size.height, "0", "0")
        // The corner region is cropped 10 px in from the right and bottom edges of the frame at
        // 1000 ms.
        val corner = TestMedia.pixels(output, size.width, size.height, "iw-ow-10", "ih-oh-10", 1000)
        // Mean absolute difference per pixel on the 0 to 255 gray scale. Under 10 means the
        // watermark is there; over 30 means it is not.
        return icon.indices.sumOf { abs(icon[it] - corner[it]) }.toDouble() / icon.size
    }

    @Test
    fun eachExportTypeGivesTheSelectionWithItsSound() {
        // Reference levels: the video's 440 Hz tone is measured below 700 Hz, and the song's 4000
        // Hz tone above 2500 Hz.
        val videoSound = TestMedia.level(video, low = true)!!
        val music = TestMedia.level(song, low = false)!!
        // Each type: (video volume, song volume) sent, then the levels expected of the video's tone and of the song (null: silent).
        val cases = mapOf(
            ExportType.MUSIC_MIXING to listOf(100, 50, videoSound, music - 6),
            ExportType.MUSIC_ONLY to listOf(100, 50, null, music - 6),
            ExportType.VIDEO_SOUND_ONLY to listOf(0, 0, videoSound, null),
            ExportType.NON_MUSIC to listOf(50, 100, videoSound - 6, null),
            ExportType.REMOVE_MUSIC to listOf(0, 0, null, null)
        )
        // Half volume lowers the level by about 6 dB (20·log10(0.5) ≈ -6.02). That gives music - 6
        // for a song volume of 50 and videoSound - 6 for a video volume of 50.
        for ((type, case) in cases) {
            // A second start command is sent during each render; the listener must still hear
            // exactly one start and one completion.
            val (output, heard) = render(type, case[0] as Int, case[1] as Int, tapTwice = true)
            assertEquals(listOf("started", "complete ${output.path}"), heard.events)
            // Progress values stay within 0 to 100, and the last one is above 90.
            assertTrue(heard.progress.isNotEmpty() && heard.progress.all { it in 0f..100f } && heard.progress.last() > 90f)
            val probe = TestMedia.probe(output)
            assertEquals("$type duration", 3000.0, probe.durationMs.toDouble(), 100.0)
            assertEquals("$type sound", type != ExportType.REMOVE_MUSIC, probe.hasAudio)
            if (probe.hasAudio) {
                for ((low, expected) in listOf(true to case[2], false to case[3])) {
                    val level = TestMedia.level(output, low)!!
                    // A source that should be absent must measure below -60 dB; a present one must
                    // be within 1.5 dB of its expected level.
                    if (expected == null) assertTrue("$type low=$low $level", level < -60)
                    else assertEquals("$type low=$low", expected as Double, level, 1.5)
                }
            }
            // By default every export type must carry the watermark.
            assertTrue("$type watermark", watermarkDifference(output) < 10)
        }
    }

    @Test
    fun silentVideoGetsTheMusicAlone() {
        val silent = TestMedia.video("silent.mp4", 6, sound = false)
        // With no sound in the video, mixing yields the song at its own level.
        val (mixed, _) = render(ExportType.MUSIC_MIXING, input = silent)
        assertEquals(TestMedia.level(song, low = false)!!, TestMedia.level(mixed, low = false)!!, 1.5)
        // NON_MUSIC on a silent video still completes but has no audio stream.
        val (kept, heard) = render(ExportType.NON_MUSIC, input = silent)
        assertEquals("complete ${kept.path}", heard.events.last())
        assertFalse(TestMedia.probe(kept).hasAudio)
    }

    @Test
    fun removedWatermarkLeavesTheFrameAsItWas() {
        AppPreferences.getInstance().setWatermarkRemoved(true)
        FileUtils.saveWatermarkToCache(songToVideo, R.drawable.ic_app) // the image to compare with
        val (output, _) = render(ExportType.NON_MUSIC)
        // With the watermark removed, the corner differs from the image by more than 30.
        assertTrue(watermarkDifference(output) > 30)
    }

    @Test
    fun savedVideosListsTheRenderedVideo() {
        val (output, _) = render(ExportType.MUSIC_MIXING)
        // The rendered file is the only one sent to the media scanner, and the only title in the
        // videos list, shown without its extension.
        assertEquals(listOf(output), TestMedia.scanned())
        assertEquals(listOf(output.nameWithoutExtension), openVideosList().titles())
    }

    @Test
    fun failingRenderReportsTheErrorAndLeavesNoFile() {
        // A missing input file ends in an error right after the start and leaves no output.
        val (output, heard) = render(ExportType.MUSIC_MIXING, input = File(video.parent, "missing.mp4"))
        assertEquals(listOf("started", "error"), heard.events)
        assertFalse(output.exists())
        // Without selected music, MUSIC_ONLY fails the same way.
        songToVideo.setSelectedMusic(null)
        val (output2, heard2) = render(ExportType.MUSIC_ONLY)
        assertEquals(listOf("started", "error"), heard2.events)
        assertFalse(output2.exists())
        // Failed renders are never sent to the media scanner.
        assertEquals(listOf<File>(), TestMedia.scanned())
    }
}
