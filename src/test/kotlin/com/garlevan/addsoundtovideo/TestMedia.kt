package com.garlevan.addsoundtovideo

import android.Manifest
import android.content.ContentValues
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import unnamed.FileUtils
import java.io.File
import java.io.IOException

/**
 * The device's part for the media jobs: media files made with the ffmpeg program of
 * org.bytedeco:ffmpeg, the MediaStore stand-in with their rows, and the media info Robolectric's
 * MediaPlayer and MediaMetadataRetriever report for them.
 */
object TestMedia {
    private val ffmpeg: String by lazy { Loader.load(org.bytedeco.ffmpeg.ffmpeg::class.java) }

    /** Runs ffmpeg with the arguments; returns its log, throws when it fails. */
    fun ffmpeg(vararg args: String): String {
        val process = ProcessBuilder(listOf(ffmpeg, "-hide_banner", "-nostdin") + args).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("ffmpeg failed: $log")
        return log
    }

    /** Duration in ms and the streams ffmpeg reads in the file. */
    fun probe(file: File): Probe {
        val log = try { ffmpeg("-i", file.path) } catch (e: IOException) { e.message.orEmpty() }
        val (h, m, s) = Regex("Duration: (\\d+):(\\d+):([\\d.]+)").find(log)!!.destructured
        val size = Regex("Video: .*?, (\\d+)x(\\d+)").find(log)?.destructured
        return Probe(((h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong()),
            log.contains("Audio:"), size?.component1()?.toInt() ?: 0, size?.component2()?.toInt() ?: 0, log)
    }

    data class Probe(val durationMs: Long, val hasAudio: Boolean, val width: Int, val height: Int, val log: String)

    /** A video of a test pattern (with a tone unless [sound] is false) in the camera folder. */
    fun video(name: String, seconds: Int, sound: Boolean = true): File {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/$name").apply { parentFile!!.mkdirs() }
        val audio = if (sound) arrayOf("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:a", "aac") else arrayOf()
        ffmpeg("-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=$seconds", *audio, "-c:v", "libopenh264", "-shortest", file.path)
        return file
    }

    /** An MP3 song of a tone in the music folder. */
    fun song(name: String, seconds: Int, frequency: Int = 440): File {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name).apply { parentFile!!.mkdirs() }
        ffmpeg("-y", "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds", "-c:a", "libmp3lame", file.path)
        return file
    }

    /** Registers the MediaStore stand-in and grants the media permissions. */
    fun install() {
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        // FileProvider keeps its roots in a static map: cleared, so they follow this test's storage.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
    }

    /** The media scanner's row for [file] and the media info the players report for it. */
    fun register(file: File, music: Boolean = false) {
        val probe = probe(file)
        val video = probe.width > 0
        val values = ContentValues().apply {
            put("_data", file.absolutePath)
            put("duration", probe.durationMs)
            put("datetaken", file.lastModified())
            put("mime_type", if (video) "video/mp4" else "audio/mpeg")
            if (!video) { put("is_music", music); put("artist", "Test artist"); put("album", "Test album") }
        }
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        RuntimeEnvironment.getApplication().contentResolver.insert(uri, values)
        addMediaInfo(file, probe)
    }

    /** What Robolectric's MediaPlayer and MediaMetadataRetriever report for the file's path. */
    fun addMediaInfo(file: File, probe: Probe = probe(file)) {
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(probe.durationMs.toInt(), 0))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, probe.durationMs.toString())
        if (probe.width > 0) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.width.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.height.toString())
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        }
        if (probe.hasAudio) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
    }

    /** A video the app exported: in its output folder, registered, and readable by its file:// Uri. */
    fun exported(name: String, seconds: Int = 2): File {
        val file = File(FileUtils.getOutputDir().apply { mkdirs() }, name)
        check(video(name, seconds).renameTo(file))
        register(file)
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file))
        val probe = probe(file)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.width.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.height.toString())
        return file
    }

    /** The device's player behind a VideoView: prepares what the view was given and tells its listener. */
    fun prepare(view: VideoView): MediaPlayer {
        val shadow = shadowOf(view)
        val player = MediaPlayer().apply { setDataSource(view.context, Uri.parse(shadow.videoURIString ?: shadow.videoPath)); prepare() }
        shadow.setDuration(player.duration)
        shadow.onPreparedListener.onPrepared(player)
        return player
    }
}
