/*
 * Builds real media files for the tests with the ffmpeg binary that org.bytedeco:ffmpeg ships, and
 * tells Robolectric about them. ffmpeg makes tone songs and test-pattern videos, and probe parses
 * its log for length, frame size and audio. level and pixels measure sound and image content.
 * register puts a file's row into MediaStore and feeds its length, size and frames to the shadow
 * MediaPlayer and MediaMetadataRetriever, which know nothing of a file until then. install sets up
 * the provider, permissions and player defaults that the rest relies on.
 */
package com.garlevan.addsoundtovideo

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.VideoView
import androidx.core.content.FileProvider
import mediastore.MediaStoreProvider
import org.bytedeco.javacpp.Loader
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import unnamed.FileUtils
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.TreeMap
import kotlin.io.path.createTempDirectory

/**
 * The device's part for the media jobs: media files made with the ffmpeg program of
 * org.bytedeco:ffmpeg, the MediaStore stand-in with their rows, and the media info Robolectric's
 * MediaPlayer and MediaMetadataRetriever report for them.
 */
object TestMedia {
    /**
     * The binary is extracted and its path resolved on first use only.
     */
    private val ffmpeg: String by lazy { Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java) }

    /** Runs ffmpeg with the arguments; returns its log, throws when it fails. */
    fun ffmpeg(vararg args: String): String {
        // stderr is merged into stdout and read to the end before waiting, so the log cannot fill
        // the pipe and block the process.
        val process = ProcessBuilder(listOf(ffmpeg, "-hide_banner", "-nostdin") + args).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("ffmpeg failed: $log")
        return log
    }

    /** Duration in ms and the streams ffmpeg reads in the file. */
    fun probe(file: File): Probe {
        // ffmpeg given only an input exits with an error. The log is therefore taken from the
        // exception message, which carries it.
        val log = try { ffmpeg("-i", file.path) } catch (e: IOException) { e.message.orEmpty() }
        // An image has no duration: 0.
        val duration = Regex("Duration: (\\d+):(\\d+):([\\d.]+)").find(log)?.destructured
            ?.let { (h, m, s) -> (h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong() } ?: 0L
        // Duration 00:00:45.04 gives (0·3600 + 0·60)·1000 + 45040 = 45040 ms. The size is the
        // first WxH after "Video:", such as 320x240. A file with no video stream gets 0 x 0, which
        // register and addMediaInfo treat as audio.
        val size = Regex("Video: .*?, (\\d+)x(\\d+)").find(log)?.destructured
        return Probe(duration, log.contains("Audio:"), size?.component1()?.toInt() ?: 0, size?.component2()?.toInt() ?: 0, log)
    }

    data class Probe(val durationMs: Long, val hasAudio: Boolean, val width: Int, val height: Int, val log: String)

    /** A video of a test pattern (with a tone unless [sound] is false) in a DCIM folder (the camera's by default). */
    fun video(name: String, seconds: Int, sound: Boolean = true, folder: String = "Camera"): File {
        /**
         * The folder under DCIM is created first; -y overwrites an older file of the same name.
         */
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "$folder/$name").apply { parentFile!!.mkdirs() }
        val audio = if (sound) arrayOf("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:a", "aac") else arrayOf()
        /**
         * The video is 320x240 at 10 frames a second, H.264 through libopenh264, with a 440 Hz AAC
         * tone. -shortest ends the file with the shorter stream.
         */
        ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=$seconds", *audio, "-c:v", "libopenh264", "-shortest", file.path)
        return file
    }

    /** An MP3 song of a tone in the music folder. */
    fun song(name: String, seconds: Int, frequency: Int = 440): File {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name).apply { parentFile!!.mkdirs() }
        // The sine is encoded with libmp3lame. The default 440 Hz falls in level's low band; a
        // frequency of 4000 falls in its high band.
        ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds", "-c:a", "libmp3lame", file.path)
        return file
    }

    /** Mean volume (dB) of the file's sound below 700 Hz ([low]) or above 2500 Hz; null without sound. */
    fun level(file: File, low: Boolean): Double? {
        if (!probe(file).hasAudio) return null
        // The filter is chained three times for a steeper cutoff. The low band becomes
        // lowpass=f=700 three times, then volumedetect, with output sent to the null muxer.
        val band = (if (low) "lowpass=f=700," else "highpass=f=2500,").repeat(3)
        val log = ffmpeg("-i", file.path, "-vn", "-af", band + "volumedetect", "-f", "null", "-")
        // volumedetect logs a line such as mean_volume: -20.3 dB, and that number is returned.
        return Regex("mean_volume: (-?[\\d.]+) dB").find(log)!!.groupValues[1].toDouble()
    }

    /** Gray values of the w x h region at (x, y) (ffmpeg crop expressions) of the frame at [ms]. */
    fun pixels(file: File, w: Int, h: Int, x: String, y: String, ms: Long = 0): IntArray {
        val raw = File.createTempFile("frame", ".raw")
        // -ss before -i seeks to ms / 1000.0 seconds, so 1000 gives 1.0. Gray output has one byte
        // per pixel, w·h bytes in all.
        ffmpeg("-y", "-ss", "${ms / 1000.0}", "-i", file.path, "-frames:v", "1", "-vf", "crop=$w:$h:$x:$y", "-f", "rawvideo", "-pix_fmt", "gray", raw.path)
        // Bytes are signed in Kotlin, so masking with 0xff turns -1 into 255.
        return raw.readBytes().map { it.toInt() and 0xff }.toIntArray().also { raw.delete() }
    }

    /** The device's media scanner: the rows for the files the app asked it to scan. */
    fun scanned(): List<File> = org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().map { File(it).also(::register) }

    /** Registers the MediaStore stand-in and grants the media permissions. */
    fun install() {
        // The provider is created under the media authority, which MediaStore's content URIs
        // address.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        // FileProvider keeps its roots in a static map: cleared, so they follow this test's storage.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The mp4 mapping lets MimeTypeMap name the type of video files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(app).grantPermissions(*storagePermissions)
        // Every MediaPlayer created from here on starts with length 0.
        ShadowMediaPlayer.setCreateListener(noLengthYet)
    }

    /** A device's new MediaPlayer has length 0 until it has a source (Robolectric's shadow has no media info and throws). */
    val noLengthYet = ShadowMediaPlayer.CreateListener { _, shadow -> ReflectionHelpers.setField(shadow, "mediaInfo", ShadowMediaPlayer.MediaInfo(0, 0)) }

    /** The media scanner's row for [file] and the media info the players report for it. */
    fun register(file: File, music: Boolean = false) {
        val probe = probe(file)
        // Any frame size makes the file a video row under Video.Media. Otherwise it is an audio
        // row with is_music and a fixed artist and album.
        val video = probe.width > 0
        val values = ContentValues().apply {
            put("_data", file.absolutePath)
            put("duration", probe.durationMs)
            // datetaken takes the file's modification time in ms.
            put("datetaken", file.lastModified())
            put("mime_type", if (video) "video/mp4" else "audio/mpeg")
            if (!video) { put("is_music", music); put("artist", "Test artist"); put("album", "Test album") }
        }
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.insert(uri, values)
        addMediaInfo(file, probe)
    }

    /**
     * What Robolectric's MediaPlayer and MediaMetadataRetriever report for the file, opened by path
     * or by its file:// Uri, and for a video its frames, one a second, each standing for the
     * seconds up to the next (the retriever's closest sync frame).
     */
    fun addMediaInfo(file: File, probe: Probe = probe(file)) {
        val uri = Uri.fromFile(file)
        for (source in listOf(DataSource.toDataSource(file.absolutePath), DataSource.toDataSource(app, uri))) addMediaInfo(source, probe)
        // An audio file stops here; only a video also gets its frames.
        if (probe.width == 0) return
        val dir = createTempDirectory("frames").toFile()
        // fps=1 writes one PNG a second, named 001.png, 002.png and so on, so sorting by name
        // keeps time order.
        ffmpeg("-y", "-i", file.path, "-vf", "fps=1", File(dir, "%03d.png").path)
        val frames = Frames()
        // The i-th PNG is keyed at i seconds in µs, so a 6 s video gives keys 0 to 5 000 000.
        dir.listFiles()!!.sorted().forEachIndexed { i, png -> frames[i * 1_000_000L] = png.inputStream().use(BitmapFactory::decodeStream) }
        // Frames are stored under the Uri source only, which is the key frames(file) looks up.
        retrieverFrames()[DataSource.toDataSource(app, uri)] = frames
    }

    /** A video's frames by time (µs); [asked] keeps the times the app asked the retriever for. */
    class Frames : TreeMap<Long, Bitmap>() {
        /**
         * The list is synchronized so the retriever can be asked from more than one thread.
         */
        val asked: MutableList<Long> = Collections.synchronizedList(ArrayList())
        /**
         * A lookup returns the nearest frame at or before the time, or the first frame for an
         * earlier time. For example, 2 500 000 µs gives the frame at 2 000 000. Every asked time
         * is recorded.
         */
        override fun get(key: Long): Bitmap? = (floorEntry(key) ?: firstEntry())?.value.also { asked += key }
    }

    /**
     * The shadow keeps its frames in a private static map, reached by reflection.
     */
    private fun retrieverFrames() = ReflectionHelpers.getStaticField<MutableMap<DataSource, Map<Long, Bitmap>>>(ShadowMediaMetadataRetriever::class.java, "frames")

    /** The frames the retriever has for the video opened by its file:// Uri. */
    fun frames(file: File) = retrieverFrames()[DataSource.toDataSource(app, Uri.fromFile(file))] as Frames

    private fun addMediaInfo(source: DataSource, probe: Probe) {
        // The player's length is an int of ms taken from the probe.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(probe.durationMs.toInt(), 0))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, probe.durationMs.toString())
        if (probe.width > 0) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.width.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.height.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        }
        if (probe.hasAudio) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
    }

    /** A video the app exported: in its output folder and registered. */
    fun exported(name: String, seconds: Int = 2): File {
        // The video is made in DCIM and then moved into the output folder; check fails the test if
        // the move does not succeed.
        val file = File(FileUtils.getOutputDir().apply { mkdirs() }, name)
        check(video(name, seconds).renameTo(file))
        register(file)
        return file
    }

    /**
     * The device's player behind a VideoView: prepares the media the view was given, with the
     * video's size, and tells the view's listener; returns that player.
     */
    fun prepare(view: VideoView): MediaPlayer {
        val shadow = shadowOf(view)
        // The view may hold a Uri string or a plain path; Uri.parse keeps a plain path as the
        // Uri's path.
        val uri = Uri.parse(shadow.videoURIString ?: shadow.videoPath)
        val probe = probe(File(uri.path!!))
        // The file needs media info from register or addMediaInfo before this point, or the shadow
        // player rejects the source.
        val player = MediaPlayer().apply { setDataSource(view.context, uri); prepare() }
        // The frame size is set on the shadow player by reflection. The view then gets the
        // player's duration, followed by its prepared callback.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", probe.width)
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", probe.height)
        shadow.setDuration(player.duration)
        shadow.onPreparedListener.onPrepared(player)
        return player
    }
}
