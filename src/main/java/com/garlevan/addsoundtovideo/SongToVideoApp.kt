/*
 * Application subclass that holds state shared across screens: the chosen video and music, the
 * edit mode, the export listener with its finished flag, and a lazily built job queue. On creation
 * it stores itself in the companion's instance, initialises helper singletons and, if enabled, the
 * AppOpenManager. It then starts two background scans of the device media store. The video scan
 * fills MediaStoreFetcher's folder ids and per-folder video lists, and the music scan fills its
 * music list. The companion's path getters read instance, so they need onCreate to have run first.
 */
package com.garlevan.addsoundtovideo

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.TrafficStats
import android.net.Uri
import android.os.StrictMode
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

import com.garlevan.addsoundtovideo.ui.model.MusicData
import com.garlevan.adsmanager.AppOpenManager

import java.io.File

import unnamed.AnalyticsHelper
import unnamed.AppHolder
import unnamed.AppLogger
import unnamed.BackgroundTask
import unnamed.BaseApplication
import unnamed.EditMode
import unnamed.ExportCallback
import unnamed.FileUtils
import unnamed.SelectionListener
import unnamed.MediaStoreFetcher
import unnamed.MusicTrack
import unnamed.PermissionHelper
import unnamed.RemoteConfig
import unnamed.VideoData
import unnamed.VideoItem
import unnamed.VideoUiUtils
import unnamed.VideoUriProvider

class SongToVideoApp : BaseApplication() {
    private var isMusicPending = false
    private var jobManager: JobManager? = null
    private var selectedVideo: VideoData? = null
    private var selectedMusic: MusicData? = null
    private var musicSelectionListener: SelectionListener? = null
    private var exportFinished = false
    /**
     * Defaults to ADD until setEditMode changes it.
     */
    private var editMode: EditMode = EditMode.ADD
    private var listener: ExportCallback? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext so the base context is attached before the extra dex
        // files are installed.
        MultiDex.install(this)
    }

    fun createJobManager() {
        // One consumer at most with load factor 1, so queued jobs run one at a time; an idle
        // consumer is kept alive for 120 seconds.
        val config =
            Configuration.Builder(this).minConsumerCount(1).maxConsumerCount(1).loadFactor(1).consumerKeepAlive(120).build()
        // Replaces any existing manager; jobQueue calls this only when none exists yet.
        jobManager = JobManager(config)
    }

    fun getEditMode(): EditMode = editMode


    fun getSelectedMusic(): MusicData? {
        return selectedMusic

    }

    fun getMusicSelectionListener(): SelectionListener? {
        return musicSelectionListener
    }

    fun getSelectedVideo(): VideoData? {
        return selectedVideo
    }

    fun clearSelectedMusic() {
        isMusicPending = false
        selectedMusic = null
    }

    /**
     * Created lazily under the lock, so concurrent first callers get one shared job manager.
     */
    @get:Synchronized
    val jobQueue: JobManager?
        get() {
            if (jobManager == null) {
                createJobManager()
            }
            return jobManager
        }

    /**
     * Resets the shared video lists before scanning, so a rerun starts from empty instead of
     * adding duplicates. Without storage permission no scan starts and onDone is never called.
     */
    fun loadVideoList(onDone: (() -> Unit)? = null) {
        with(MediaStoreFetcher) {
            videoList = mutableListOf()
            folderMap = HashMap()

            if (folderMap.isEmpty() && PermissionHelper.hasStoragePermissions(this@SongToVideoApp)) {
                FetchVideosTask(onDone).start()
            }
        }
    }

    /**
     * onDone runs on the main thread once the scan has ended, whether it failed or not.
     */
    inner class FetchVideosTask(private val onDone: (() -> Unit)? = null) : BackgroundTask() {
        override fun onError(e: Exception) {
            AppLogger.log("GETTING_VIDEOS_LIST", "Error: " + e.message)
            onDone?.invoke()
        }

        override fun onComplete() {
            onDone?.invoke()
        }

        override fun onProgress(progress: Int) {}

        /**
         * Reads every video row from external media and groups those FileUtils accepts by bucket
         * id. videoList collects each bucket id once, in first-seen order, and folderMap maps each
         * id to its VideoItems.
         */
        override fun doInBackground() {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf("_data", "_id", "bucket_display_name", "bucket_id", "datetaken", "duration")
            val cursor: Cursor? = contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                // The first row's bucket becomes the default folder, even if that row is later
                // rejected as not a video.
                MediaStoreFetcher.defaultFolderId = cursor.getString(cursor.getColumnIndex("bucket_id"))
                do {
                    val path = cursor.getString(cursor.getColumnIndex("_data"))
                    val videoItem = VideoItem()
                    videoItem.path = path
                    if (FileUtils.isVideoFile(videoItem.path.toString())) {
                        val folderName = cursor.getString(cursor.getColumnIndex("bucket_display_name"))
                        val folderId = cursor.getString(cursor.getColumnIndex("bucket_id"))
                        // The duration is in milliseconds. For example, "95000" becomes 95 whole
                        // seconds, and "95" is passed to formatDuration, dropping any remainder.
                        val duration = cursor.getString(cursor.getColumnIndex("duration"))
                        if (!MediaStoreFetcher.videoList.contains(folderId)) {
                            MediaStoreFetcher.videoList.add(folderId)
                        }
                        // Reuses the bucket's existing list or starts a new one. The list is
                        // stored back under the folder id after each add.
                        var list = MediaStoreFetcher.folderMap[folderId] as ArrayList<VideoItem>?
                        if (list == null) {
                            list = ArrayList()
                        }
                        // A null or non-numeric duration leaves the duration blank.
                        videoItem.duration = VideoUiUtils.formatDuration(duration?.toLongOrNull()?.div(1000)?.toString().orEmpty())
                        videoItem.folderName = folderName
                        list.add(videoItem)
                        MediaStoreFetcher.folderMap[folderId] = list
                        AppLogger.log("GETTING_VIDEOS_LIST", folderName.toString())
                    }
                } while (cursor.moveToNext())
            }
            cursor?.close()
        }

        override fun onPreExecute() {}
    }

    /**
     * Clears the shared music list and, with storage permission, refills it in the background;
     * completion is only logged.
     */
    fun loadMusicTracks() {

        with(MediaStoreFetcher) {
            musicList = mutableListOf()

            if (musicList.isEmpty() && PermissionHelper.hasStoragePermissions(this@SongToVideoApp)) {

                FetchMusicTrackTask().start()

            }

        }

    }

    inner class FetchMusicTrackTask : BackgroundTask() {
        // Scan failures are ignored
        override fun onError(e: Exception) {}

        override fun onComplete() {
            AppLogger.log("MUSIC_SONG_LIST", MediaStoreFetcher.musicList.size.toString())
        }

        override fun onProgress(progress: Int) {}

        override fun doInBackground() {
            val uri = VideoUriProvider.getUri()
            val projection = arrayOf(
                "_id", "album_id", "artist", "title", "_data", "_display_name", "album", "year",
                "composer", "duration", "_size", "date_added"
            )
            // Only rows flagged as music are read, newest first by date added, so musicList keeps
            // that order.
            val cursor: Cursor? = contentResolver.query(uri, projection, "is_music != 0", null, "date_added DESC")
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop. getColumnIndexOrThrow raises
                // IllegalArgumentException if a projected column is absent.
                val columnAlbumId = cursor.getColumnIndexOrThrow("album_id")
                val columnArtist = cursor.getColumnIndexOrThrow("artist")
                val columnTitle = cursor.getColumnIndexOrThrow("title")
                val columnPath = cursor.getColumnIndexOrThrow("_data")
                val columnAlbum = cursor.getColumnIndexOrThrow("album")
                val columnYear = cursor.getColumnIndexOrThrow("year")
                val columnComposer = cursor.getColumnIndexOrThrow("composer")
                val columnDuration = cursor.getColumnIndexOrThrow("duration")
                val columnSize = cursor.getColumnIndexOrThrow("_size")
                val columnDateAdded = cursor.getColumnIndexOrThrow("date_added")
                do {
                    val filePath = cursor.getString(columnPath)
                    // Only supported audio files of at least 30 seconds are listed
                    if (FileUtils.isAudioFile(filePath) && cursor.getInt(columnDuration) / 1000 >= 30) {
                        // Integer division truncates the check above, so a 29999 ms track gives 29
                        // and is skipped, while 30000 ms gives 30 and is kept.
                        val albumId = cursor.getLong(columnAlbumId)
                        val artist = cursor.getString(columnArtist)
                        val title = cursor.getString(columnTitle)
                        val path = cursor.getString(columnPath)
                        val album = cursor.getString(columnAlbum)
                        val duration = cursor.getInt(columnDuration)
                        val size = cursor.getLong(columnSize)
                        val year = cursor.getInt(columnYear)
                        val composer = cursor.getString(columnComposer)
                        val dateAdded = cursor.getLong(columnDateAdded)
                        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")
                        // The album id is appended as the last path segment, so album 7 adds /7 to
                        // the album-art base.
                        val artworkUri = ContentUris.withAppendedId(sArtworkUri, albumId)
                        // Every accepted track is tagged with the fixed type string mp3, whatever
                        // its file extension.
                        MediaStoreFetcher.musicList.add(
                            MusicTrack(
                                artworkUri.toString(), title, path, dateAdded, duration, size, year,
                                composer, album, artist, "mp3"
                            )
                        )
                    }
                } while (cursor.moveToNext())
            }
            cursor?.close()
        }

        override fun onPreExecute() {}
    }


    fun isExportFinished(): Boolean = exportFinished


    fun initAppOpenAd() {
        // Does nothing unless setAppOpenAdEnabled(true) ran earlier; the constructed manager is
        // not stored here.
        if (appOpenAdEnabled) {
            AppOpenManager(this)
        }
    }

    fun setMusicSelectionListener(musicSelectionListener: SelectionListener?) {
        this.musicSelectionListener = musicSelectionListener
    }

    fun setEditMode(editMode: EditMode) {
        this.editMode = editMode
    }

    /**
     * instance is assigned first so that helpers initialised afterwards, and the companion
     * getters, can reach the app. The two media scans come last and run only if permission is
     * already granted.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        configureStrictMode()
        AnalyticsHelper.initialize(this)
        AppHolder.initialize(this)
        RemoteConfig.initialize(this)
        initAppOpenAd()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        loadVideoList()
        loadMusicTracks()
    }

    fun configureStrictMode() {

        // Tags network traffic from the calling thread, which is the main thread during onCreate,
        // with a fixed id.
        TrafficStats.setThreadStatsTag(10000)
        // permitAll turns off StrictMode thread checks on the calling thread, so disk or network
        // work on it is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    fun setSelectedVideo(selectedVideo: VideoData?) {
        this.selectedVideo = selectedVideo
    }

    /**
     * The export screen registers itself while resumed; the export service reads it at each
     * progress step.
     */
    fun setListener(listener: ExportCallback?) {
        this.listener = listener
    }

    fun getListener(): ExportCallback? = listener

    fun setExportFinished(exportFinished: Boolean) {
        this.exportFinished = exportFinished
    }

    fun setSelectedMusic(selectedMusic: MusicData?) {
        // Setting or clearing the music also resets isMusicPending, as clearSelectedMusic does.
        this.isMusicPending = false
        this.selectedMusic = selectedMusic
    }

    companion object {
        /**
         * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException,
         * which isInitialized lets callers check first.
         */
        lateinit var instance: SongToVideoApp
        private var startupDone = false


        private var appOpenAdEnabled = false
        val className: String? = SongToVideoApp::class.java.canonicalName

        val isInitialized: Boolean
            get() = ::instance.isInitialized

        val cacheDirPath: String
            get() {
                return instance.cacheDir.absolutePath
            }

        val musicCachePath: String
            get() {
                // File(parent, child) resolves the leading slash relative to the cache dir, giving
                // the cache path followed by Cache/Music without a trailing slash.
                return File(instance.cacheDir.absolutePath, "/Cache/Music/").absolutePath
            }

        fun setStartupDone(startupDone: Boolean) {
            this.startupDone = startupDone
        }

        fun setAppOpenAdEnabled(appOpenAdEnabled: Boolean) {
            this.appOpenAdEnabled = appOpenAdEnabled
        }
    }
}
