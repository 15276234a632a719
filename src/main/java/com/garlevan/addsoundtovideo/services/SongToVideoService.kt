/*
 * Runs at most one export at a time: onStartCommand copies the intent and app state into a
 * RenderJob, sets the shared running flag and starts a thread. render checks the inputs, probes
 * the video with a bare ffmpeg run, builds the arguments with command and runs them through run,
 * which turns progress lines into onProgress calls on that worker thread. Success and failure both
 * end in finish, which clears running and reports on the main thread before stopping the service.
 */
package com.garlevan.addsoundtovideo.services

import android.app.Service
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import org.bytedeco.javacpp.Loader
import unnamed.AppLogger
import unnamed.AppPreferences
import unnamed.ExportCallback
import unnamed.ExportType
import unnamed.FileUtils
import unnamed.StorageUtils
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Render service started with the "ACTION_BEGIN_EXPORT" intent of the export screen. On a worker
 * thread it runs the ffmpeg program of org.bytedeco:ffmpeg: the video cut to [start, end], the
 * sound chosen by the ExportType, the app icon as watermark unless it was removed; then the media
 * scanner adds the output to MediaStore. The export screen hears of it through the app's
 * listener, read at each callback because the screen can be recreated while the render runs.
 */
class SongToVideoService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // running lives in the companion object, so it is shared by every start and read by
        // isRunning; while it is set, stopSelf is skipped so this start cannot stop the running
        // export.
        if (intent?.action != ACTION_BEGIN_EXPORT || running) {
            // A second tap while rendering is ignored; the running render stops the service.
            if (!running) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Set on the main thread before the worker starts, so a start that arrives in the meantime
        // is ignored.
        running = true
        // Missing numbers default to 0 and a missing or unknown type to NON_MUSIC; the song comes
        // from the app's selection at the start of the export, not from the intent.
        val job = RenderJob(
            input = intent.getStringExtra("video_file_input_path"),
            output = intent.getStringExtra("video_file_output_path"),
            startMs = intent.getLongExtra("video_start_duration", 0L),
            endMs = intent.getLongExtra("video_end_duration", 0L),
            videoVolume = intent.getIntExtra("video_volume", 0),
            audioVolume = intent.getIntExtra("audio_volume", 0),
            type = intent.getSerializableExtra("video_export_type") as? ExportType ?: ExportType.NON_MUSIC,
            musicPath = SongToVideoApp.instance.getSelectedMusic()?.path,
            watermark = !AppPreferences.getInstance().isWatermarkRemoved()
        )
        SongToVideoApp.instance.getListener()?.onExportStarted()
        Thread { render(job) }.start()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun render(job: RenderJob) {
        // Declared outside the try so that the catch can delete a partial file.
        var output: File? = null
        try {
            output = File(job.output ?: throw IOException("No output path"))
            val input = File(job.input ?: throw IOException("No input video"))
            if (!input.isFile) throw IOException("Input video not found: ${job.input}")
            val durationMs = job.endMs - job.startMs
            // Equal start and end, for example 5000..5000 ms, is rejected here.
            if (durationMs <= 0) throw IOException("Empty selection: ${job.startMs}..${job.endMs} ms")
            val music = job.musicPath?.let { File(it) }
            if (job.type == ExportType.MUSIC_MIXING || job.type == ExportType.MUSIC_ONLY) {
                if (music == null || !music.isFile) throw IOException("Music not found: ${job.musicPath}")
            }
            val watermark = if (job.watermark) {
                // The image is written before its cache path is taken as an ffmpeg input.
                FileUtils.saveWatermarkToCache(this, R.drawable.ic_app)
                StorageUtils.getCacheFile()
            } else null

            // Loader.load unpacks the bundled ffmpeg program and returns its path.
            val ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java)
            // ffmpeg given only an input describes it on stderr and exits with an error; run
            // ignores the exit code when onLine is null, so this text reaches command, which reads
            // the audio streams and the bit rate from it.
            val info = run(listOf(ffmpeg, "-hide_banner", "-nostdin", "-i", input.path), null)
            val args = command(ffmpeg, job, input, music, watermark, output, durationMs, info)
            AppLogger.log("SONG_TO_VIDEO_RENDER", args.joinToString(" "))
            val log = run(args) { line ->
                // -progress writes key=value lines; out_time_us is the rendered time of the output.
                if (line.startsWith("out_time_us=")) {
                    // out_time_us / 10 / durationMs is a percentage: 5,000,000 us of a 20,000 ms
                    // cut gives 25.
                    line.substringAfter('=').toLongOrNull()?.let { us ->
                        val percent = (us / 10f / durationMs).coerceIn(0f, 100f)
                        SongToVideoApp.instance.getListener()?.onProgress(percent)
                    }
                }
            }
            // A missing or empty file fails with the last log line as its message.
            if (!output.isFile || output.length() == 0L) throw IOException(log.lines().lastOrNull { it.isNotBlank() } ?: "ffmpeg failed")
            // The media scanner adds it to MediaStore, where Saved videos finds it.
            MediaScannerConnection.scanFile(this, arrayOf(output.absolutePath), arrayOf(FileUtils.getMimeType(output.path)), null)
            finish { it.onComplete(output.absolutePath) }
        } catch (e: Throwable) {
            // Also errors such as a program that cannot be loaded: the screen must hear of them.
            AppLogger.log("SONG_TO_VIDEO_RENDER", e.toString())
            // A half-written file would take the name, so it goes.
            output?.takeIf { it.isFile }?.delete()
            finish { it.onError(e.message ?: e.toString()) }
        }
    }

    /**
     * The ffmpeg arguments: input 0 the video cut to the selection, input 1 the song when the type
     * uses it, the next input the watermark image, placed at the bottom right as in the editor.
     */
    private fun command(
        ffmpeg: String, job: RenderJob, input: File, music: File?, watermark: File?,
        output: File, durationMs: Long, info: String
    ): List<String> {
        // True when input 0 lists an audio stream.
        val videoHasSound = Regex("Stream #0:\\d+.*: Audio:").containsMatchIn(info)
        val withMusic = job.type == ExportType.MUSIC_MIXING || job.type == ExportType.MUSIC_ONLY
        // -progress pipe:1 sends the progress lines to stdout, and -loglevel error leaves only
        // errors in the log; -ss and -t placed before -i cut the input itself.
        val args = mutableListOf(ffmpeg, "-hide_banner", "-nostdin", "-y", "-loglevel", "error", "-nostats", "-progress", "pipe:1",
            "-ss", seconds(job.startMs), "-t", seconds(durationMs), "-i", input.path)
        // music is non-null here because render rejects these types without a song file.
        if (withMusic) args += listOf("-i", music!!.path)
        if (watermark != null) args += listOf("-i", watermark.path)

        val filters = mutableListOf<String>()
        // The watermark input follows the song when there is one; overlay puts it 10 px from the
        // right and bottom edges.
        if (watermark != null) filters += "[0:v][${if (withMusic) 2 else 1}:v]overlay=W-w-10:H-h-10[v]"
        val video = if (watermark != null) "[v]" else "0:v:0"
        // apad extends the song with silence so that it never ends before the video; the final -t
        // then cuts the output.
        val song = "[1:a]volume=${volume(job.audioVolume)},apad"
        val sound = "[0:a]volume=${volume(job.videoVolume)}"
        val audio = when {
            job.type == ExportType.MUSIC_MIXING && videoHasSound -> {
                // duration=first ends the mix with the video's sound, which is listed first, and
                // normalize=0 keeps each input at its set volume instead of scaling the sum down.
                filters += "$song[m];$sound[s];[s][m]amix=inputs=2:duration=first:normalize=0[a]"; "[a]"
            }
            withMusic -> { filters += "$song[a]"; "[a]" }
            job.type == ExportType.NON_MUSIC && videoHasSound -> { filters += "$sound[a]"; "[a]" }
            // This type maps the video's own sound without a volume filter; it is still encoded to
            // AAC below.
            job.type == ExportType.VIDEO_SOUND_ONLY && videoHasSound -> "0:a:0"
            else -> null
        }
        if (filters.isNotEmpty()) args += listOf("-filter_complex", filters.joinToString(";"))
        args += listOf("-map", video)
        // Without any sound the output has no audio track.
        if (audio != null) args += listOf("-map", audio, "-c:a", "aac", "-b:a", "192k") else args += "-an"
        // The source's bit rate keeps its quality; the encoder's default is far lower.
        val bitrate = Regex("Duration: .*bitrate: (\\d+) kb/s").find(info)?.groupValues?.get(1) ?: "2000"
        args += listOf("-c:v", "libopenh264", "-b:v", "${bitrate}k", "-pix_fmt", "yuv420p", "-t", seconds(durationMs), output.path)
        return args
    }

    /** Runs the program; gives each stdout line to [onLine] and returns its log (stderr). */
    private fun run(args: List<String>, onLine: ((String) -> Unit)?): String {
        // stderr goes to a file so that only stdout is read here and a full stderr pipe cannot
        // stall the process.
        val log = File.createTempFile("ffmpeg", ".log", cacheDir)
        try {
            val process = ProcessBuilder(args).redirectError(log).start()
            process.inputStream.bufferedReader().forEachLine { onLine?.invoke(it) }
            val code = process.waitFor()
            val text = log.readText()
            // Only the render run, which has onLine, fails on a non-zero exit.
            if (onLine != null && code != 0) throw IOException(text.lines().lastOrNull { it.isNotBlank() } ?: "ffmpeg exit $code")
            return text
        } finally {
            log.delete()
        }
    }

    /** Ends the render on the main thread: the state is cleared before the screen hears of it. */
    private fun finish(report: (ExportCallback) -> Unit) {
        mainHandler.post {
            // Cleared before the callback, so the screen may start another export from it.
            running = false
            SongToVideoApp.instance.getListener()?.let(report)
            stopSelf()
        }
    }

    /**
     * Locale.US keeps a dot as the decimal mark: 1500 ms gives "1.500".
     */
    private fun seconds(ms: Long): String = String.format(Locale.US, "%.3f", ms / 1000.0)

    /**
     * The percentage becomes a factor clamped to 0..1: 35 gives "0.35" and 150 gives "1.00".
     */
    private fun volume(percent: Int): String = String.format(Locale.US, "%.2f", percent.coerceIn(0, 100) / 100.0)

    private class RenderJob(
        val input: String?, val output: String?, val startMs: Long, val endMs: Long,
        val videoVolume: Int, val audioVolume: Int, val type: ExportType, val musicPath: String?,
        val watermark: Boolean
    )

    companion object {
        private const val ACTION_BEGIN_EXPORT = "ACTION_BEGIN_EXPORT"

        // Volatile so that isRunning sees the latest value on any thread.
        @Volatile
        private var running = false

        /**
         * True while an export runs.
         */
        fun isRunning(): Boolean = running
    }
}
