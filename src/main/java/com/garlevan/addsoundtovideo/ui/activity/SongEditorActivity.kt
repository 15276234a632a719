/*
 * Lets the user trim an audio file and save the trimmed part as a new song. Loading decodes the
 * file into a SoundFile for the WaveformView while a MediaPlayer is prepared in parallel. The
 * selection lives in startPixels and endPixels as waveform pixels. Every touch, fling, zoom,
 * marker or playback event updates those fields and then calls updateUi, which steps the scroll
 * and places the markers. Apply runs SaveSongTask to write the frames between the markers, and
 * saveSongFile then registers the result, hands it to the app as the selected music and finishes.
 * The companion's saving flag and main-thread handler are shared with SaveSongTask.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.ActionBar
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.editor.soundfile.MarkerView
import com.garlevan.addsoundtovideo.editor.soundfile.PlayPauseView
import com.garlevan.addsoundtovideo.editor.soundfile.WaveformView
import com.garlevan.addsoundtovideo.ui.model.MusicData
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import com.garlevan.add.music.to.video.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import unnamed.AdSettings
import unnamed.AdManager
import unnamed.AppLogger
import unnamed.BackgroundTask
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.InterstitialAdListener
import unnamed.ContextColors
import unnamed.DialogActionListener
import unnamed.DisplayUtils
import unnamed.FileUtils
import unnamed.ImageFilterUtils
import unnamed.LoadingDialog
import unnamed.PathUtils
import unnamed.SimpleDialog
import unnamed.SoundFile
import unnamed.AppConfig
import unnamed.ToastHelper
import unnamed.VideoUiUtils
import unnamed.VideoUriProvider
import unnamed.ViewClipper

/**
 * Registers itself in bindListeners as the listener of both markers, the waveform and the buttons,
 * so every input ends in the pixel fields below and a call to updateUi.
 */
class SongEditorActivity : BaseActivity(),
    MarkerView.MarkerListener, WaveformView.WaveformListener, View.OnClickListener {
    private val toolbar: CenteredToolbar by lazy {
        findViewById<CenteredToolbar>(R.id.toolbar)
    }
    /**
     * Inflated on its own rather than found in the layout; onCreateOptionsMenu installs it as the
     * action view of the ad menu item, and bindListeners wires its click.
     */
    private val adsMenuIcon: ImageView by lazy {
        (getSystemService("layout_inflater") as LayoutInflater)
            .inflate(R.layout.animated_ad_view, null) as ImageView
    }
    private val waveformView: WaveformView by lazy {
        findViewById<WaveformView>(R.id.wave_form_view)
    }
    private val startMarkerView: MarkerView by lazy {
        findViewById<MarkerView>(R.id.start_marker_view)
    }
    private val endMarkerView: MarkerView by lazy {
        findViewById<MarkerView>(R.id.end_marker_view)
    }
    private val startTimeView: TextView by lazy {
        findViewById<TextView>(R.id.start_textview)
    }
    private val endTimeView: TextView by lazy {
        findViewById<TextView>(R.id.end_textview)
    }
    private val playPauseView: PlayPauseView by lazy {
        findViewById<PlayPauseView>(R.id.play_pause_view)
    }
    internal val applyButton: TappableButton by lazy {
        findViewById<TappableButton>(R.id.apply_button)
    }
    private val zoomInView: TextView by lazy { findViewById<TextView>(R.id.zoom_in_textview) }
    private val zoomOutView: TextView by lazy {
        findViewById<TextView>(R.id.zoom_out_textview)
    }
    internal val titleView: TextView by lazy {
        findViewById<TextView>(R.id.editor_song_title)
    }
    private val markStartView: TextView by lazy { findViewById<TextView>(R.id.mark_start) }
    private val markEndView: TextView by lazy { findViewById<TextView>(R.id.mark_end) }
    private val bannerAdView: FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.banner_ad_view)
    }

    /**
     * Created on first access. onResume, onPause and onDestroy forward the lifecycle to it, and it
     * also shows the interstitials before leaving and after saving.
     */
    private val adManager: AdManager by lazy { AdManager.create(this) }
    private var loadingDialog: LoadingDialog? = null

    /**
     * Assigned on a worker thread in loadAudioFile and reset for each range in playFromOffset.
     * isPlaying is this activity's own flag and is set true only in playFromOffset.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var isPlaying: Boolean = false
    /**
     * While true, setScrollOffset ignores new targets and updateUi skips fling and easing, so only
     * the finger moves the scroll. onScrollStart and onMarkerDragStart set it; onFling,
     * onFlingEnd, onMarkerFocused and resetEditor clear it.
     */
    private var isTouching: Boolean = false

    private var audioFile: File? = null
    private var audioPath: String? = null
    internal var soundFile: SoundFile? = null
    /**
     * Screen density read in initWaveformDisplay; it scales the 13 dp marker offsets and is passed
     * to the waveform's height computation.
     */
    private var density: Float = 0.toFloat()
    private var markerHalfWidth: Int = 0
    private var lastTouchTime: Long = 0
    internal var outputFile: File? = null
    private var albumArtUri: String? = null
    /**
     * Total waveform length in pixels at the current zoom, read from maxPos after loading and
     * after each zoom; clampOffset, setScrollOffset and the fling steps are bounded by it.
     */
    private var maxPixels: Int = 0
    private var audioTitle: String? = null
    private var waveformWidth: Int = 0
    private var draggingMarker: Boolean = false
    /**
     * Pixel values last written to the time labels by progressUpdater; setting them to -1 forces
     * the next tick to rewrite both labels.
     */
    private var shownStartPixels: Int = 0
    private var shownEndPixels: Int = 0
    /**
     * scrollOffset is the waveform pixel at the view's left edge. targetOffset is where updateUi
     * eases it to, and flingVelocity drives fling steps until it decays to zero.
     */
    private var scrollOffset: Int = 0
    private var targetOffset: Int = 0
    private var flingVelocity: Int = 0
    private var startLabelVisible: Boolean = false
    private var endLabelVisible: Boolean = false

    private var atMaxScroll: Boolean = false
    private var markerLabelOffset: Int = 0
    /**
     * Absolute playback range in ms, chosen by playFromOffset; updateUi pauses once the position
     * reaches playbackEndMs.
     */
    private var playbackStartMs: Int = 0
    private var playbackEndMs: Int = 0
    private var touchStartX: Float = 0.toFloat()
    /**
     * Milliseconds of audio before the player's first byte when only a byte range of the file is
     * played. currentPosition plus this value gives the absolute time, and the value is 0 when the
     * whole file is the source.
     */
    private var playbackOffset: Int = 0
    /**
     * Scroll offset and marker positions captured when a scroll or marker drag starts; moves are
     * applied relative to these and to touchStartX.
     */
    private var dragStartOffset: Int = 0
    private var dragStartStart: Int = 0
    private var dragStartEnd: Int = 0
    private var markerPaddingPx: Int = 0
    private var durationSec: Int = 0
    /**
     * Selection bounds in waveform pixels. Both stay -1 until resetOffsets runs, and
     * onPhaseChanged uses that to ignore calls made before then.
     */
    private var startPixels: Int = -1
    private var endPixels: Int = -1
    private var lastProgressUpdate: Long = 0
    /**
     * True from the start of loadAudioFile until the loading dialog is cancelled. onLoadProgress
     * returns it to the decoder's progress listener, and the decoder thread checks it before
     * showing the result.
     */
    private var keepLoading: Boolean = false

    // Refreshes the start/end time labels while the markers move.
    private
        /**
         * Reposts itself every 100 ms from onCreate until onDestroy removes it. A label is
         * rewritten only when its pixel value changed since the last write and the label does not
         * have focus, so text in a focused field is not overwritten.
         */
        val progressUpdater: Runnable = object : Runnable {
            override fun run() {
                if (startPixels != shownStartPixels && !startTimeView.hasFocus()) {
                    startTimeView.setText(VideoUiUtils.formatDuration(formatPixelTime(startPixels)))
                    shownStartPixels = startPixels
                }

                if (endPixels != shownEndPixels && !endTimeView.hasFocus()) {
                    endTimeView.setText(VideoUiUtils.formatDuration(formatPixelTime(endPixels)))
                    shownEndPixels = endPixels
                }

                uiHandler.postDelayed(this, 100)
            }
        }

    public
    /**
     * Views are lazy lookups, so setContentView must run before setupToolbar and bindListeners
     * touch them. The song comes from the audio_path and audio_title extras; without a path the
     * picker opens and onActivityResult loads the choice. initWaveformDisplay runs last, usually
     * while the load threads are still decoding, so it mostly sets metrics and marker state.
     * resetEditor fills in the waveform later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_song_editor)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())

        setupToolbar()
        bindListeners()

        playPauseView.setVisibility(View.INVISIBLE)
        playPauseView.setPlaying(!isPlaying)

        playPauseView.postDelayed({ runOnUiThread { showPlayPauseView() } }, 400)

        markerPaddingPx = DisplayUtils.dpToPx(this, 12)

        mediaPlayer = null
        isPlaying = false
        soundFile = null

        draggingMarker = false
        uiHandler.postDelayed(progressUpdater, 100)

        val extras: Bundle? = intent.extras

        val path: String? = extras?.getString("audio_path", null)
        val title: String? = extras?.getString("audio_title", null)
        audioTitle = title

        if (path == null) {
            pickSong()
        } else {
            var titleToShow: String? = title
            if (titleToShow != null) {
                // Removes every .mp3 from the shown title, e.g. track.mp3 becomes track.
                if (titleToShow.contains(".mp3")) {
                    titleToShow = titleToShow.replace(".mp3", "")
                }
                titleView.text = titleToShow
            }
            audioPath = path
            if (soundFile == null) {
                loadAudioFile()
            } else {
                uiHandler.post { resetAfterLoad() }
            }
        }
        initWaveformDisplay()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)

        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setHomeAsUpIndicator(ContextColors.getDrawable(this, R.drawable.ic_return_arrow))
            actionBar.setTitle(ContextColors.getString(this, R.string.sound_editor_label))
        }
    }

    /**
     * The banner is requested again on every resume.
     */
    override fun onResume() {
        super.onResume()
        setupBannerAd()
        adManager.resume()
    }

    override fun onPause() {
        super.onPause()
        adManager.pause()
    }

    /**
     * Back first goes through the interstitial in showSaveDialog, which continues into
     * onBackPressedAction however the ad ends.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        showSaveDialog()
    }

    /**
     * Stops the ad manager, the player and the label refresher, and drops the dialog and
     * decoded-sound references.
     */
    override fun onDestroy() {
        super.onDestroy()
        adManager.destroy()
        releaseMediaPlayer()
        // releaseMediaPlayer() leaves a paused or idle player; it is released here.
        mediaPlayer?.release()
        uiHandler.removeCallbacks(progressUpdater)
        loadingDialog = null
        soundFile = null
    }

    override fun onWaveformTouch() {}

    /**
     * Moves the dragged marker by the finger's travel since onMarkerDragStart, clamped to
     * 0..maxPixels, and keeps the start at least one marker width before the end. With a 40 px
     * marker and endPixels 500, dragging the start to 480 gives 480 + 40 >= 500, so the start is
     * pinned at 460. Dragging the end to 450 with the start at 430 lifts the end to 470.
     */
    override fun onMarkerDrag(marker: MarkerView, x: Float) {
        val delta: Float = x - touchStartX

        if (marker == startMarkerView) {
            startPixels = clampOffset((dragStartStart + delta).toInt())
            if (startPixels + startMarkerView.width >= endPixels) {
                startPixels = endPixels - startMarkerView.width
            }
        } else {
            endPixels = clampOffset((dragStartEnd + delta).toInt())
            if (endPixels < startPixels + startMarkerView.width) {
                endPixels = startPixels + startMarkerView.width
            }
        }

        updateUi()
    }

    /**
     * Reads the display density and converts the 13 dp marker offsets to pixels (density 3 gives
     * 39). It forces the labels to refresh, and attaches the sound to the waveform only if it is
     * already decoded and not yet attached. Both markers are then made opaque and focusable before
     * the first updateUi.
     */
    private fun initWaveformDisplay() {
        val metrics: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        density = metrics.density
        markerHalfWidth = (13 * density).toInt()
        markerLabelOffset = (13 * density).toInt()

        runOnUiRefresh()

        maxPixels = 0
        shownStartPixels = -1
        shownEndPixels = -1

        if (soundFile != null && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile)
            waveformView.recomputeHeights(density)
            maxPixels = waveformView.maxPos()
        }

        startMarkerView.setAlpha(1f)
        startMarkerView.setFocusable(true)
        startMarkerView.setFocusableInTouchMode(true)
        startLabelVisible = true

        endMarkerView.setAlpha(1f)
        endMarkerView.setFocusable(true)
        endMarkerView.setFocusableInTouchMode(true)
        endLabelVisible = true

        updateUi()
    }

    /**
     * Requires audioPath to be set. It rejects non-audio paths, then shows a progress dialog and
     * starts two threads in parallel: one prepares the MediaPlayer for playback, the other decodes
     * the file into soundFile for the waveform. The threads are not joined, so the decoder thread
     * alone decides what is shown next, whether or not the player is ready.
     */
    private fun loadAudioFile() {
        val path: String? = audioPath
        audioFile = File(path!!)

        val exists: Boolean = audioFile!!.exists()
        AppLogger.info("FILE_FOUND", exists.toString())
        val absolutePath: String = audioFile!!.absolutePath

        // An unsupported file gets a dialog whose OK finishes the activity, and no loading starts.
        if (!FileUtils.isAudioFile(absolutePath)) {
            runOnUiThread { showUnsupportedFormatDialog() }
            return
        }

        lastProgressUpdate = System.currentTimeMillis()
        keepLoading = true

        loadingDialog =
            LoadingDialog.create(self, getString(R.string.loading_label), false).build()

        loadingDialog?.setTextSize(15f)

        // Cancelling sets keepLoading false, so the decoder thread shows nothing afterwards; a
        // dismissal by any path reveals the markers.
        loadingDialog?.setOnCancelListener { dialog -> onLoadingCancelled(dialog) }
        loadingDialog?.setOnDismissListener { dialog -> onLoadingDismissed(dialog) }
        loadingDialog?.show()

        val listener: SoundFile.ProgressListener =
            SoundFile.ProgressListener { fractionComplete -> onLoadProgress(fractionComplete) }

        // If preparing from the path fails, the pick-song error dialog is shown and a second
        // attempt uses a file descriptor. The stream is closed right after setDataSource, and an
        // IOException in that second attempt is only printed.
        object : Thread() {
            override fun run() {
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.setDataSource(audioFile?.absolutePath)
                    mediaPlayer?.setAudioAttributes(
                        AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    mediaPlayer?.prepare()
                } catch (ex: Exception) {
                    runOnUiThread { showPickSongError(this@SongEditorActivity) }
                    try {
                        val streamPath: String = audioFile!!.absolutePath
                        val inputStream: FileInputStream = FileInputStream(File(streamPath))
                        mediaPlayer = MediaPlayer()
                        mediaPlayer?.setDataSource(inputStream.fd)
                        inputStream.close()
                        mediaPlayer?.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                        )
                        mediaPlayer?.prepare()
                    } catch (ioEx: IOException) {
                        ioEx.printStackTrace()
                    }
                }
            }
        }.start()

        object : Thread() {
            override fun run() {
                try {
                    // If decoding throws, the loading dialog is dismissed and the load error is
                    // shown, with a retry via the picker.
                    soundFile = SoundFile.create(audioFile!!.absolutePath, listener)
                } catch (ex: Exception) {
                    loadingDialog?.dismiss()
                    uiHandler.post { showLoadError(this@SongEditorActivity) }
                    return
                }
                // After a successful decode that was not cancelled, showLoadError is posted; with
                // soundFile now set, it takes its resetEditor branch and shows the waveform.
                if (keepLoading) {
                    uiHandler.post { showLoadError(this@SongEditorActivity) }
                }
            }
        }.start()
    }

    private fun onLoadingCancelled(dialog: DialogInterface?) {
        keepLoading = false
    }

    private fun onLoadingDismissed(dialog: DialogInterface?) {
        AppLogger.debug(TAG, "loadFromFile: setOnDismissListener ")
        endMarkerView.visibility = View.VISIBLE
        startMarkerView.visibility = View.VISIBLE
    }

    /**
     * Runs on the decoder thread for each progress report. It updates the dialog at most once per
     * 100 ms, e.g. a fraction of 0.42 shows 42. The return value is what the decoder gets back, so
     * after a cancel it is false.
     */
    private fun onLoadProgress(fraction: Double): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastProgressUpdate > 100) {
            loadingDialog?.setProgress((100 * fraction).toInt())
            lastProgressUpdate = currentTime
        }
        return keepLoading
    }

    private fun showUnsupportedFormatDialog() {
        val dialog: SimpleDialog = SimpleDialog(this)
        dialog.setMessage(ContextColors.getString(dialog.context, R.string.unsupported_format_msg))
        dialog.setPositiveText(ContextColors.getString(dialog.context, R.string.ok_label))
        dialog.setListener(FinishOnDismissListener(this))
        dialog.setCancelable(false)
        dialog.build()
        dialog.show()
    }

    private fun showPickSongError(activity: SongEditorActivity) {
        val dialog: SimpleDialog = SimpleDialog(activity.self)
        dialog.setTitle(ContextColors.getString(activity.self, R.string.error_label))
        dialog.setMessage(ContextColors.getString(activity.self, R.string.song_name_special_characters_msg))
        dialog.setPositiveText(ContextColors.getString(activity.self, R.string.yes_label))
        dialog.setListener(PickSongDialogListener(activity))
        dialog.build()
        dialog.show()
    }

    /**
     * Used for both outcomes of decoding. With a decoded soundFile it shows the waveform via
     * resetEditor; otherwise it closes the loading dialog and offers to pick another song.
     */
    private fun showLoadError(activity: SongEditorActivity) {
        if (soundFile != null) {
            resetEditor()
        } else {
            loadingDialog?.dismiss()
            val dialog: SimpleDialog =
                SimpleDialog(activity.self)
            dialog.setTitle(ContextColors.getString(activity.self, R.string.error_label))
            dialog.setMessage(
                ContextColors.getString(
                    activity.self,
                    R.string.error_while_loading_song_msg
                )
            )
            dialog.setPositiveText(ContextColors.getString(activity.self, R.string.yes_label))
            dialog.setListener(PickSongRetryListener(activity))
            dialog.build()
            dialog.show()
        }
    }

    /**
     * Treats any request code whose result is RESULT_OK (-1) as a song pick. It reads the item's
     * title and album-art URI from the media query and resolves the item's path. It then loads the
     * file or, when a sound is already decoded, resets the editor.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val resultOk: Int = -1
        if (resultCode == resultOk) {
            val uri: Uri? = data!!.data
            val columns: Array<String> =
                arrayOf<String>("_id", "_data", "album_id", "title", "artist")
            // If the query returns several rows, the last row wins for both title and album art.
            val cursor: Cursor = managedQuery(uri, columns, null, null, null)

            cursor.moveToFirst()
            var editorTitle: String = ""

            do {
                editorTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"))

                val albumId: Long = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"))
                val albumUri: Uri =
                    ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        albumId
                    )
                albumArtUri = albumUri.toString()
            } while (cursor.moveToNext())

            try {
                var rawPath: String? = uri!!.path
                // A URI path that does not start with /storage/ is resolved to a file path through
                // PathUtils.
                if (!rawPath!!.startsWith("/storage/")) {
                    rawPath = PathUtils.getPath(self, data.data!!)
                }
                val picked: File = File(rawPath.toString())
                // When the media title contains .mp3, the file's own name minus .mp3 is shown
                // instead, e.g. Song.mp3 on disk gives Song.
                if (editorTitle.contains(".mp3")) {
                    editorTitle = picked.name.replace(".mp3", "")
                }
                titleView.text = editorTitle
                audioPath = picked.absolutePath
                // Only the first pick is decoded. With a sound already decoded, resetEditor
                // re-binds that same soundFile while audioPath now names the new file.
                if (soundFile == null) {
                    loadAudioFile()
                } else {
                    uiHandler.post { resetAfterLoadDelayed() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs once FileUtils.prepareOutputFile has handled the title's path and invoked the callback.
     * It converts the marker pixels into the frame range SaveSongTask writes. The apply button
     * stays disabled and shows progress until saveSongFile or the task's error path restores it.
     */
    internal fun saveSongToFile() {
        if (waveformView == null) {
            return
        }

        val folderName = FileUtils.getOutputDir()
        val title: String = titleView.text.toString()
        val sharedOutputFile: File = File(folderName, title)

        FileUtils.prepareOutputFile(self, sharedOutputFile) { _, _ ->
            val startSeconds: Double = waveformView.pixelsToSeconds(startPixels)
            val endSeconds: Double = waveformView.pixelsToSeconds(endPixels)
            val startMs: Int = waveformView.pixelsToMillisecs(startPixels)
            val endMs: Int = waveformView.pixelsToMillisecs(endPixels)
            // Start and end pass through pixelsToMillisecs first, so the range is fixed to whole
            // milliseconds before secondsToFrames. numFrames is the end frame minus the start
            // frame.
            val startFrame: Int = waveformView.secondsToFrames(startMs * 0.001)
            val numFrames: Int = waveformView.secondsToFrames(endMs * 0.001) - startFrame
            // The fade length handed to the writer is five seconds' worth of frames.
            val fadeFrames: Int = waveformView.secondsToFrames(5.0)
            applyButton.setEnableButton(false)
            applyButton.showProgress()
            applyButton.setText(ContextColors.getString(self, R.string.saving_label))
            // The duration is rounded to whole seconds: 12.6 s between the markers gives (12.6 +
            // 0.5).toInt() = 13.
            SaveSongTask(
                this,
                (endSeconds - startSeconds + 0.5).toInt(),
                endSeconds,
                startFrame,
                numFrames,
                fadeFrames
            ).start()
        }
    }

    /**
     * Joins the output directory with the title plus the extension, e.g. Intro and .mp3 give
     * Intro.mp3 in that directory; the title is used exactly as typed.
     */
    internal fun buildOutputPath(title: CharSequence, extension: String): String {
        val outputPath: String =
            File(FileUtils.getOutputDir(), "$title$extension").absolutePath
        return outputPath
    }

    /**
     * Called before saving and on destroy. It acts only on a playing player, which is stopped,
     * released and cleared.
     */
    fun releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }
    }

    /**
     * While a save runs, it blocks leaving with a toast. With a loaded song it pauses playback and
     * asks whether to discard; with none it finishes using the right-out transition.
     */
    private fun onBackPressedAction() {
        if (saving) {
            ToastHelper.makeText(
                this,
                ContextColors.getString(this, R.string.wait_until_process_complete_msg),
                Toast.LENGTH_LONG
            ).show()
        } else {
            if (audioPath != null && audioPath!!.length > 0) {
                if (isPlaying) pausePlayback()
                showDiscardDialog()
            } else {
                overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
                finish()
            }
        }
    }

    /**
     * The first item, discard, stops playback and leaves; the second item has no action beyond the
     * listener's default.
     */
    private fun showDiscardDialog() {
        val dialog: SimpleDialog = SimpleDialog(this)
        dialog.setTitle(ContextColors.getString(dialog.context, R.string.editor_back_dialog_title))
        dialog.setItems(
            arrayOf<String>(
                ContextColors.getString(dialog.context, R.string.editor_back_dialog_discard),
                ContextColors.getString(dialog.context, R.string.editor_back_dialog_cancel)
            )
        )
        dialog.setListener(object : DialogActionListener {
            override fun onItemClick(dialogInterface: DialogInterface?, which: Int) {
                super.onItemClick(dialogInterface, which)
                if (which == 0) {
                    stopAndExit()
                }
            }
        })
        dialog.build()
        dialog.show()
    }

    /**
     * Records where the finger and the scroll began and stops any fling; lastTouchTime lets
     * onFlingEnd treat short touches as taps.
     */
    override fun onScrollStart(x: Float) {
        isTouching = true
        touchStartX = x
        dragStartOffset = scrollOffset
        flingVelocity = 0
        lastTouchTime = System.currentTimeMillis()
    }

    override fun onScrollMove(x: Float) {
        // Dragging left scrolls forward: with touchStartX 300 and a start offset of 100, a finger
        // at 250 gives offset 150, clamped to 0..maxPixels.
        scrollOffset = clampOffset((dragStartOffset + (touchStartX - x)).toInt())
        updateUi()
    }

    /**
     * The velocity is negated to match the drag direction, then used up step by step in updateUi.
     */
    override fun onFling(velocity: Float) {
        isTouching = false
        targetOffset = scrollOffset
        flingVelocity = (-velocity).toInt()
        updateUi()
    }

    /**
     * A touch that ends within 300 ms of onScrollStart counts as a tap at waveform pixel
     * touchStartX + scrollOffset. While playing, a tap inside the playback range seeks there and a
     * tap outside it pauses. When stopped, a tap starts playback from the tapped pixel.
     */
    override fun onFlingEnd() {
        isTouching = false
        targetOffset = scrollOffset
        if (System.currentTimeMillis() - lastTouchTime >= 300) {
            return
        }
        if (isPlaying) {
            val currentPlayTime: Int = waveformView.pixelsToMillisecs(
                (touchStartX + scrollOffset).toInt()
            )
            if (currentPlayTime >= playbackEndMs || playbackStartMs > currentPlayTime) {
                pausePlayback()
            } else {
                // The seek is relative to the player's data source, so playbackOffset is
                // subtracted; with a range starting at 10000 ms, a tap at 12500 ms seeks to 2500.
                mediaPlayer?.seekTo(currentPlayTime - playbackOffset)
            }
        } else {
            playFromOffset((touchStartX + scrollOffset).toInt())
        }
    }

    /**
     * Toggles: if already playing, it only pauses. Otherwise it plays from offsetPixels to a stop
     * point chosen by where the offset lies relative to the selection, sets isPlaying and flips
     * the play icon. Exceptions are only logged.
     */
    @Synchronized
    private fun playFromOffset(offsetPixels: Int) {
        if (isPlaying) {
            pausePlayback()
            return
        }
        if (mediaPlayer == null) {
            return
        }

        try {
            playbackStartMs = waveformView.pixelsToMillisecs(offsetPixels)

            // Before the selection it plays up to the start marker, past the selection up to the
            // end of the waveform, and inside it up to the end marker.
            if (offsetPixels < startPixels) {
                playbackEndMs = waveformView.pixelsToMillisecs(startPixels)
            } else if (offsetPixels > endPixels) {
                playbackEndMs = waveformView.pixelsToMillisecs(maxPixels)
            } else {
                playbackEndMs = waveformView.pixelsToMillisecs(endPixels)
            }

            playbackOffset = 0

            val startFrame: Int = waveformView.secondsToFrames(playbackStartMs * 0.001)
            val endFrame: Int = waveformView.secondsToFrames(playbackEndMs * 0.001)
            // The frame range is mapped to byte offsets in the file. When both offsets are
            // non-negative the player is fed only those bytes; otherwise it keeps its current
            // source and seeks instead.
            val startByte: Int = soundFile!!.getSeekableFrameOffset(startFrame)
            val endByte: Int = soundFile!!.getSeekableFrameOffset(endFrame)

            if (startByte >= 0 && endByte >= 0) {
                try {
                    mediaPlayer?.reset()
                    mediaPlayer?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    )
                    val filePath: String = audioFile!!.absolutePath
                    val inputStream: FileInputStream = FileInputStream(filePath)
                    mediaPlayer?.setDataSource(
                        inputStream.fd,
                        startByte.toLong(),
                        (endByte - startByte).toLong()
                    )
                    inputStream.close()
                    mediaPlayer?.prepare()
                    // Player positions now count from the range start, so playbackStartMs is
                    // stored to turn them back into absolute time; the fallback below plays the
                    // whole file with an offset of 0.
                    playbackOffset = playbackStartMs
                } catch (ex: Exception) {
                    AppLogger.debug(TAG, "Exception trying to play file subset $ex")
                    mediaPlayer?.reset()
                    mediaPlayer?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    )
                    mediaPlayer?.setDataSource(audioFile!!.absolutePath)
                    mediaPlayer?.prepare()
                    playbackOffset = 0
                }
            }

            mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    onPlaybackCompleted()
                    AppLogger.info(javaClass.simpleName, "onCompletion: Completed")
                }
            })

            isPlaying = true

            // Only a whole-file source needs an explicit seek, because a byte-range source already
            // begins at playbackStartMs.
            if (playbackOffset == 0) {
                mediaPlayer?.seekTo(playbackStartMs)
            }

            mediaPlayer?.start()
            updateUi()
            runOnUiRefresh()
        } catch (ex: Exception) {
            AppLogger.debug(TAG, "Exception while playing file $ex")
        }
    }

    /**
     * Central refresh called after each state change. It advances playback, fling or easing by one
     * step, pushes the selection and scroll to the waveform, and lays out both markers. It is
     * synchronized together with playFromOffset and pausePlayback.
     */
    @Synchronized
    private fun updateUi() {
        if (mediaPlayer != null) {
            // Whole seconds of the player's duration, e.g. 187450 ms gives 187, passed on to the
            // waveform.
            durationSec = mediaPlayer!!.duration / 1000
        }

        if (isPlaying) {
            val totalPosition: Float = if (mediaPlayer != null)
                (mediaPlayer!!.currentPosition + playbackOffset).toFloat()
            else 0f
            val playbackPixels: Int = waveformView.millisecsToPixels(totalPosition.toInt())
            waveformView.setPlayback(playbackPixels)
            // During playback the cursor is kept centred: with an 800 px view and the cursor at
            // pixel 1500, the target offset becomes 1100, within setScrollOffset's limits.
            setScrollOffset(playbackPixels - waveformWidth / 2)
            if (totalPosition >= playbackEndMs) {
                pausePlayback()
            }
        }

        if (!isTouching) {
            if (flingVelocity != 0) {
                // Each step moves by a thirtieth of the velocity and decays the velocity by 80.
                // Starting at 500, the moves are 16, 14, 11 while the velocity goes 500, 420, 340.
                // Hitting either end of the waveform stops the fling.
                val delta: Int = flingVelocity / 30
                if (flingVelocity > 80) {
                    flingVelocity -= 80
                } else if (flingVelocity < -80) {
                    flingVelocity += 80
                } else {
                    flingVelocity = 0
                }
                scrollOffset += delta
                if (scrollOffset + waveformWidth / 2 > maxPixels) {
                    scrollOffset = maxPixels - waveformWidth / 2
                    flingVelocity = 0
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0
                    flingVelocity = 0
                }
                targetOffset = scrollOffset
            } else {
                // Without a fling, the offset eases toward targetOffset by a tenth of the gap, or
                // by 1 px when the gap is 10 or less: a gap of 55 moves 5, and a gap of 7 moves 1.
                val offsetDelta: Int = targetOffset - scrollOffset
                if (offsetDelta > 10) {
                    scrollOffset += offsetDelta / 10
                } else if (offsetDelta > 0) {
                    scrollOffset++
                } else if (offsetDelta < -10) {
                    scrollOffset += offsetDelta / 10
                } else if (offsetDelta < 0) {
                    scrollOffset--
                }
            }
        }

        // When getScrollLimit() is non-zero, the view's right edge is kept from passing it.
        // atMaxScroll stops onWaveformDraw() from easing further.
        if (waveformView != null && waveformView.getScrollLimit() != 0) {
            if (waveformView.measuredWidth + scrollOffset >= waveformView.getScrollLimit()) {
                scrollOffset = waveformView.getScrollLimit() - waveformView.measuredWidth
                atMaxScroll = true
            } else {
                atMaxScroll = false
            }
        }

        waveformView.setParameters(startPixels, endPixels, scrollOffset, durationSec)
        waveformView.invalidate()

        // Screen x of the start marker. Once the marker would lie wholly off the left edge, it is
        // hidden and pinned at 0; when it comes back, a posted call fades it in.
        var startMarkerScreenX: Int =
            startPixels - scrollOffset - markerHalfWidth
        if (startMarkerScreenX + startMarkerView.width >= 0) {
            if (!startLabelVisible) {
                uiHandler.postDelayed({ showStartMarkerAlpha() }, 0)
            }
        } else {
            if (startLabelVisible) {
                startMarkerView.setAlpha(0f)
                startLabelVisible = false
            }
            startMarkerScreenX = 0
        }

        // The end marker's x also subtracts its own width and adds markerLabelOffset, with the
        // same hide-and-pin rule at the left edge.
        var endMarkerScreenX: Int = endPixels - scrollOffset - endMarkerView.width +
                markerLabelOffset
        if (endMarkerScreenX + endMarkerView.width >= 0) {
            if (!endLabelVisible) {
                uiHandler.postDelayed({ showEndMarkerAlpha() }, 0)
            }
        } else {
            if (endLabelVisible) {
                endMarkerView.setAlpha(0f)
                endLabelVisible = false
            }
            endMarkerScreenX = 0
        }

        // Both markers get a top margin equal to the waveform's height and a left margin of their
        // screen x plus markerPaddingPx.
        var marginParams: FrameLayout.LayoutParams? =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        marginParams!!.setMargins(
            startMarkerScreenX + markerPaddingPx,
            waveformView.measuredHeight,
            0,
            0
        )
        startMarkerView.setLayoutParams(marginParams)

        marginParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Keeps the end marker from being placed past the waveform's right edge.
        if (endMarkerScreenX + markerPaddingPx > waveformView.measuredWidth) {
            // With a 1000 px waveform and 36 px padding: x 900 gives margin 936, x 980 (980 + 36 >
            // 1000) gives 1000, and x 1010 gives 1010 with no padding.
            if (endMarkerScreenX > waveformView.measuredWidth) {
                marginParams.setMargins(
                    endMarkerScreenX,
                    waveformView.measuredHeight,
                    0,
                    0
                )
            } else {
                marginParams.setMargins(
                    waveformView.measuredWidth,
                    waveformView.measuredHeight,
                    0,
                    0
                )
            }
        } else {
            marginParams.setMargins(
                endMarkerScreenX + markerPaddingPx,
                waveformView.measuredHeight,
                0,
                0
            )
        }
        endMarkerView.setLayoutParams(marginParams)
    }

    /**
     * Stores the waveform width used for centring and fling bounds. It asks for another updateUi
     * step in three cases: while the scroll is still easing and no marker is being moved and the
     * scroll limit is not reached, during playback, or during a fling.
     */
    override fun onWaveformDraw() {
        if (waveformView != null) {
            waveformWidth = waveformView.measuredWidth
        }
        if (targetOffset != scrollOffset && !draggingMarker && !atMaxScroll) {
            updateUi()
        } else if (isPlaying) {
            updateUi()
        } else if (flingVelocity != 0) {
            updateUi()
        }
    }

    /**
     * When the waveform is initialized, its margins are reset to 12 dp at the sides and 20 dp at
     * the bottom. After zooming, every pixel position is re-read from the view, since pixel values
     * depend on the zoom level. targetOffset is set equal to scrollOffset, so no easing follows.
     */
    override fun onZoomIn() {
        if (waveformView.isInitialized()) {
            markerPaddingPx = DisplayUtils.dpToPx(this, 12)

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                DisplayUtils.dpToPx(self, 12),
                0,
                DisplayUtils.dpToPx(self, 12),
                DisplayUtils.dpToPx(self, 20)
            )
            waveformView.setLayoutParams(params)
        }

        waveformView.zoomIn()
        startPixels = waveformView.getStart()
        endPixels = waveformView.getEnd()
        maxPixels = waveformView.maxPos()
        scrollOffset = waveformView.getOffset()
        targetOffset = scrollOffset
        updateUi()
    }

    /**
     * Mirrors onZoomIn, using the view's zoomOut.
     */
    override fun onZoomOut() {
        if (waveformView.isInitialized()) {
            markerPaddingPx = DisplayUtils.dpToPx(this, 12)

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(
                DisplayUtils.dpToPx(self, 12),
                0,
                DisplayUtils.dpToPx(self, 12),
                DisplayUtils.dpToPx(self, 20)
            )
            waveformView.setLayoutParams(params)
        }

        waveformView.zoomOut()
        startPixels = waveformView.getStart()
        endPixels = waveformView.getEnd()
        maxPixels = waveformView.maxPos()
        scrollOffset = waveformView.getOffset()
        targetOffset = scrollOffset
        updateUi()
    }

    /**
     * Ends marker movement, so onWaveformDraw may ease the scroll again.
     */
    override fun onMarkerKeyUp() {
        draggingMarker = false
        updateUi()
    }

    /**
     * Limits a pixel position to 0..maxPixels, e.g. -5 gives 0 and maxPixels + 3 gives maxPixels.
     */
    private fun clampOffset(offset: Int): Int {
        if (offset < 0) return 0
        if (offset > maxPixels) return maxPixels
        return offset
    }

    /**
     * Sets only the target, which updateUi eases toward, and is ignored while touching. The target
     * is capped so the view's centre does not pass maxPixels, then raised to at least 0. With
     * maxPixels 1000 and a 600 px view it lies in 0..700, and a waveform shorter than half the
     * view gives 0.
     */
    fun setScrollOffset(offset: Int) {
        if (isTouching) {
            return
        }
        targetOffset = offset
        if (targetOffset + waveformWidth / 2 > maxPixels) {
            targetOffset = maxPixels - waveformWidth / 2
        }
        if (targetOffset < 0) {
            targetOffset = 0
        }
    }

    /**
     * Runs updatePlayPauseView on the UI thread.
     */
    fun runOnUiRefresh() {
        runOnUiThread { updatePlayPauseView() }
    }

    /**
     * Flips the icon once per call, whatever isPlaying is. It is called on each start in
     * playFromOffset, on each pausePlayback and once from initWaveformDisplay.
     */
    private fun updatePlayPauseView() {
        if (isPlaying) {
            playPauseView.toggle()
        } else {
            playPauseView.toggle()
        }
    }

    private fun resetAfterLoadDelayed() {
        resetEditor()
    }

    private fun resetAfterLoad() {
        resetEditor()
    }

    /**
     * Shows the decoded sound: attaches it to the waveform, rescales heights, reads maxPixels,
     * clears scroll and touch state, selects the whole track via resetOffsets and forces the
     * labels to refresh. It expects loadingDialog to exist, as created by loadAudioFile.
     */
    private fun resetEditor() {
        waveformView.setSoundFile(this.soundFile)
        waveformView.recomputeHeights(density)
        maxPixels = waveformView.maxPos()
        shownStartPixels = -1
        shownEndPixels = -1
        isTouching = false
        scrollOffset = 0
        targetOffset = 0
        flingVelocity = 0
        resetOffsets()
        loadingDialog!!.dismiss()
        updateUi()
    }

    private fun resetOffsets() {
        startPixels = 0
        endPixels = maxPixels
    }

    /**
     * Moving the start marker shifts the end by the same amount, so the selection keeps its length
     * until the end reaches maxPixels: start 100 and end 300 moved by 20 become 120 and 320. The
     * view is then centred on the moved marker.
     */
    override fun onMarkerMoveRight(marker: MarkerView, delta: Int) {
        draggingMarker = true

        if (marker == startMarkerView) {
            val oldStart: Int = startPixels
            startPixels += delta
            if (startPixels > maxPixels) startPixels = maxPixels
            endPixels += startPixels - oldStart
            if (endPixels > maxPixels) endPixels = maxPixels
            alignStartMarker()
        }
        if (marker == endMarkerView) {
            endPixels += delta
            if (endPixels > maxPixels) endPixels = maxPixels
            alignEndMarker()
        }

        updateUi()
    }

    override fun onMarkerRelease(marker: MarkerView) {}

    /**
     * Centres the view on the marker and refreshes again 100 ms later.
     */
    override fun onMarkerEnter(marker: MarkerView) {
        draggingMarker = false
        if (marker == startMarkerView) {
            alignStartMarkerToCenter()
        } else {
            alignEndMarkerToCenter()
        }
        uiHandler.postDelayed({ refreshAfterDrag() }, 100)
    }

    private fun refreshAfterDrag() {
        updateUi()
    }

    /**
     * Both align helpers go through moveEndMarkerTo, which centres the view on the given pixel and
     * refreshes at once; the ToCenter variants only set the target.
     */
    private fun alignStartMarker() {
        moveEndMarkerTo(startPixels - waveformWidth / 2)
    }

    private fun alignEndMarker() {
        moveEndMarkerTo(endPixels - waveformWidth / 2)
    }

    fun moveEndMarkerTo(scrollX: Int) {
        setScrollOffset(scrollX)
        updateUi()
    }

    fun alignStartMarkerToCenter() {
        setScrollOffset(startPixels - waveformWidth / 2)
    }

    fun alignEndMarkerToCenter() {
        setScrollOffset(endPixels - waveformWidth / 2)
    }

    /**
     * Clears isTouching first, since setScrollOffset ignores targets while it is set.
     */
    override fun onMarkerFocused(marker: MarkerView) {
        isTouching = false
        if (marker == startMarkerView) {
            alignStartMarker()
        } else {
            alignEndMarker()
        }
    }

    /**
     * Moving the start left drags the end by the distance actually moved after clamping: start 10
     * and end 200 moved by 30 become 0 and 190. When the end marker sits on the start, moving it
     * left moves both together.
     */
    override fun onMarkerMoveLeft(marker: MarkerView, delta: Int) {
        draggingMarker = true

        if (marker == startMarkerView) {
            val oldStart: Int = startPixels
            startPixels = clampOffset(startPixels - delta)
            endPixels = clampOffset(endPixels - (oldStart - startPixels))
            alignStartMarker()
        }
        if (marker == endMarkerView) {
            if (endPixels == startPixels) {
                startPixels = clampOffset(startPixels - delta)
                endPixels = startPixels
            } else {
                endPixels = clampOffset(endPixels - delta)
            }
            alignEndMarker()
        }
        updateUi()
    }

    @Keep
    fun setPhase(phase: Float) {
        AppLogger.debug(TAG, "PHASE $phase")
    }

    @Keep
    fun setPhase2(phase2: Float) {
        AppLogger.debug(TAG, "PHASE2 $phase2")
    }

    /**
     * Animates the markers from their current times to the given start and end seconds, and is
     * ignored until a selection exists. Each animation frame converts the interpolated seconds
     * back to pixels, writes minute:second labels and refreshes.
     */
    override fun onPhaseChanged(start: Double, end: Double) {
        if (endPixels == -1 && startPixels == -1) {
            return
        }

        val propertyPhase: PropertyValuesHolder =
            PropertyValuesHolder.ofFloat(
                "phase",
                waveformView.pixelsToSeconds(endPixels).toFloat(),
                end.toFloat()
            )
        val propertyPhase2: PropertyValuesHolder =
            PropertyValuesHolder.ofFloat(
                "phase2",
                waveformView.pixelsToSeconds(startPixels).toFloat(),
                start.toFloat()
            )

        val anim: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            this,
            propertyPhase,
            propertyPhase2
        )

        anim.addUpdateListener { valueAnimator ->
            val phaseValue: Float = valueAnimator.getAnimatedValue(
                propertyPhase.propertyName
            ) as Float
            endPixels = waveformView.secondsToPixels(phaseValue.toDouble())
            val phase2Value: Float = valueAnimator.getAnimatedValue(
                propertyPhase2.propertyName
            ) as Float
            startPixels = waveformView.secondsToPixels(phase2Value.toDouble())
            // Labels show minutes and whole seconds without padding: 125.7 s gives 2:5.
            endTimeView.text =
                "${(phaseValue % 3600f / 60f).toInt()}:${(phaseValue % 60f).toInt()}"
            startTimeView.text =
                "${(phase2Value % 3600f / 60f).toInt()}:${(phase2Value % 60f).toInt()}"
            updateUi()
        }
        anim.start()

        // The final values are also applied right away; later animation frames overwrite them with
        // interpolated ones until the animation ends.
        startTimeView.text = "${(start % 3600.0 / 60.0).toInt()}:${(start % 60.0).toInt()}"
        endTimeView.text = "${(end % 3600.0 / 60.0).toInt()}:${(end % 60.0).toInt()}"
        endPixels = waveformView.secondsToPixels(end)
        startPixels = waveformView.secondsToPixels(start)

        updateUi()
    }

    /**
     * Pauses the player if it is playing, hides the playback cursor with -1 and flips the play
     * icon; the player keeps its source.
     */
    @Synchronized
    private fun pausePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.pause()
            }
        }
        waveformView.setPlayback(-1)
        isPlaying = false
        runOnUiRefresh()
    }

    private fun formatPixelTime(pixels: Int): String {
        return if (waveformView == null || !waveformView.isReady()) ""
        else formatSeconds(waveformView.pixelsToSeconds(pixels))
    }

    /**
     * Formats seconds with two decimals, rounded half up: 3.456 gives 3.46, and 12.996 rounds to
     * 100 hundredths, which carries to 13.00.
     */
    private fun formatSeconds(seconds: Double): String {
        var secs: Int = seconds.toInt()
        var hundredths: Int = (100 * (seconds - secs) + 0.5).toInt()
        if (hundredths >= 100) {
            secs++
            hundredths -= 100
            if (hundredths < 10) {
                hundredths *= 10
            }
        }
        return if (hundredths < 10) "$secs.0$hundredths"
        else "$secs.$hundredths"
    }

    /**
     * Each outcome of the interstitial, whether closed, failed to load or failed to show,
     * continues with onBackPressedAction.
     */
    private fun showSaveDialog() {
        adManager.showInterstitial(
            self,
            callback = object : InterstitialAdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    onBackPressedAction()
                }

                override fun onAdFailedToLoad(message: String?) {
                    super.onAdFailedToLoad(message)
                    onBackPressedAction()
                }

                override fun onAdFailedToShow(message: String?) {
                    super.onAdFailedToShow(message)
                    onBackPressedAction()
                }
            }
        )
    }

    /**
     * Pauses, hides the cursor and clears audioPath before onBackPressed, so onBackPressedAction,
     * if reached again, finishes instead of asking.
     */
    private fun stopAndExit() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer?.pause()
            }
        }
        waveformView.setPlayback(-1)
        isPlaying = false
        audioPath = null
        onBackPressed()
    }

    /**
     * Non-cancelable error dialog whose OK only dismisses it; the message is the given text
     * followed by the exception's localized message.
     */
    internal fun showErrorDialog(triggerException: Exception?, dialogTitle: String, message: CharSequence) {
        val dialog: SimpleDialog = SimpleDialog.create(self)
        dialog.setTitle(dialogTitle)
        dialog.setMessage("$message${triggerException?.localizedMessage}")
        dialog.setPositiveText(ContextColors.getString(self, R.string.ok_label))
        dialog.setCancelable(false)
        dialog.setListener(DialogDismissListener())
        dialog.build()
        dialog.show()
    }

    /**
     * Completes a save. It rejects tiny outputs and restores the apply button. A background task
     * then registers the file through the content resolver with title, size, mime type, duration
     * and path, and hands a MusicData for it to the app. On completion the task clears saving,
     * shows an interstitial, notifies the music selection listener and closes the editor.
     */
    internal fun saveSongFile(title: CharSequence, destinationPath: String?, duration: Int, progress: Double) {
        val songFile: File = File(destinationPath!!)
        val songFileSize: Long = songFile.length()
        // Outputs of 512 bytes or less count as failed: the file is deleted, saving is cleared and
        // the button is reset.
        if (songFileSize <= 512) {
            songFile.delete()
            saving = false
            val dialog: SimpleDialog = SimpleDialog(self)
            dialog.setTitle("Failure")
            dialog.setMessage("File is too Small")
            dialog.setCancelable(false)
            dialog.setPositiveText(ContextColors.getString(self, R.string.ok_label))
            dialog.build()
            dialog.show()
            applyButton.hideProgress()
            applyButton.setEnableButton(true)
            applyButton.setText(ContextColors.getString(self, R.string.apply_label))
            return
        }
        try {
            applyButton.hideProgress()
            applyButton.setEnableButton(true)
            applyButton.setText(ContextColors.getString(self, R.string.apply_label))
            val destinationUri: Uri = Uri.parse(destinationPath)
            var outputFileName: String? = null
            object : BackgroundTask() {
                override fun doInBackground() {
                    val contentProviderUri: Uri =
                        VideoUriProvider.getUri()
                    val metadata: ContentValues = ContentValues()
                    metadata.put("is_music", true)
                    metadata.put("_size", songFileSize)
                    metadata.put("mime_type", FileUtils.getMimeType(destinationPath))
                    metadata.put("title", title.toString())
                    metadata.put(
                        "album",
                        ContextColors.getString(this@SongEditorActivity.self, R.string.app_name)
                    )
                    metadata.put(
                        "artist",
                        ContextColors.getString(this@SongEditorActivity.self, R.string.app_name)
                    )
                    // duration is in seconds here and is stored as milliseconds, e.g. 13 becomes
                    // 13000.
                    metadata.put("duration", duration * 1000)
                    metadata.put("_data", destinationPath)
                    contentResolver.insert(contentProviderUri, metadata)
                    outputFileName = File(destinationPath).getName()
                    val songData: MusicData = MusicData()
                    val nameWithExtension: String? = outputFileName
                    // The display name is the file name up to its first dot, e.g. Intro.mp3 gives
                    // Intro.
                    val displayName: String? =
                        nameWithExtension?.substring(0, nameWithExtension.indexOf("."))
                    songData.title = displayName
                    songData.path = destinationPath
                    songData.date = VideoUiUtils.formatDate(System.currentTimeMillis())
                    songData.duration = (duration * 1000).toLong()
                    SongToVideoApp.instance.setSelectedMusic(songData)
                }

                override fun onProgress(progress: Int) {}

                override fun onError(exception: Exception) {}

                /**
                 * The decoded sound is dropped before the task runs.
                 */
                override fun onPreExecute() {
                    soundFile = null
                }

                override fun onComplete() {
                    // The stored path is resolved through PathUtils when it does not start with
                    // /storage/.
                    var presetName: String? = destinationUri.path
                    if (!presetName!!.startsWith("/storage/")) {
                        presetName = PathUtils.getPath(this@SongEditorActivity.self, destinationUri)
                    }
                    val storageFile: File = File(presetName.toString())

                    val titleText: String? = outputFileName
                    if (titleText != null) {
                        var displayTitle: String = titleText
                        if (titleText.contains(".mp3")) {
                            displayTitle = storageFile.name.replace(".mp3", "")
                        }
                        this@SongEditorActivity.titleView.setText(displayTitle)
                    }

                    saveSongPath(storageFile.absolutePath)

                    AppLogger.info("SONG_URI", presetName.toString())
                    // On success, saving is cleared only here, after the title and audioPath have
                    // been updated.
                    saving = false
                    adManager.showInterstitial(this@SongEditorActivity.self)
                    SongToVideoApp.instance.getMusicSelectionListener()?.onMusicSelected(null)
                    this@SongEditorActivity.finish()
                }
            }.start()
        } catch (ex: Exception) {
            // If starting the task throws, the message is shown and a media-scanner broadcast is
            // sent for the file's path.
            val exDialog: SimpleDialog =
                SimpleDialog(self)
            exDialog.setTitle("Exception")
            exDialog.setMessage(ex.localizedMessage)
            exDialog.setCancelable(false)
            exDialog.setPositiveText(ContextColors.getString(self, R.string.ok_label))
            exDialog.build()
            exDialog.show()
            val uri: Uri? = Uri.parse("file://$destinationPath")
            sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))
            ex.printStackTrace()
        }
    }

    private fun saveSongPath(path: String) {
        audioPath = path
    }

    /**
     * Captures the drag origin used by onMarkerDrag and sets isTouching, which holds off easing.
     */
    override fun onMarkerDragStart(marker: MarkerView, position: Float) {
        isTouching = true
        touchStartX = position
        dragStartStart = startPixels
        dragStartEnd = endPixels
    }

    private fun onPlaybackCompleted() {
        pausePlayback()
    }

    /**
     * Opens the system audio picker; the choice comes back in onActivityResult.
     */
    internal fun pickSong() {
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            ), 200
        )
    }

    /**
     * The play control plays from the start marker, or pauses when already playing. While playing,
     * the mark buttons set the start or end to the absolute position, currentPosition plus
     * playbackOffset; setting the end also pauses.
     */
    override fun onClick(view: View) {
        if (view == zoomInView) {
            onZoomIn()
        } else if (view == zoomOutView) {
            onZoomOut()
        } else if (view == playPauseView) {
            playFromOffset(startPixels)
        } else if (view == markStartView) {
            if (isPlaying) {
                startPixels =
                    waveformView.millisecsToPixels(mediaPlayer!!.currentPosition + playbackOffset)
                updateUi()
            }
        } else if (view == markEndView && isPlaying) {
            endPixels =
                waveformView.millisecsToPixels(mediaPlayer!!.currentPosition + playbackOffset)
            updateUi()
            pausePlayback()
        }
    }

    /**
     * Loads a banner into bannerAdView, showing the container when an ad loads and hiding it when
     * loading fails or the ad closes.
     */
    private fun setupBannerAd() {
        adManager.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerAdView.visibility = View.VISIBLE
            }

            override fun onAdFailed(message: String?) {
                super.onAdFailed(message)
                bannerAdView.visibility = View.GONE
            }

            override fun onAdClosed() {
                super.onAdClosed()
                bannerAdView.visibility = View.GONE
            }
        })
        ViewClipper.registerForBroadCast(bannerAdView)
    }

    /**
     * Routes zoom, play and mark clicks to onClick, and marker and waveform events to this
     * activity. The apply button's click goes through ViewClipper to ApplyClickAction, which calls
     * saveSongToFile.
     */
    private fun bindListeners() {
        zoomInView.setOnClickListener(this)
        zoomOutView.setOnClickListener(this)
        playPauseView.setOnClickListener(this)
        markStartView.setOnClickListener(this)
        markEndView.setOnClickListener(this)
        waveformView.setListener(this)
        startMarkerView.setListener(this)
        endMarkerView.setListener(this)
        val button: TappableButton = applyButton
        button.setOnClickListener(View.OnClickListener { view ->
            ViewClipper.of(button).then(ApplyClickAction(this))
        })
        adsMenuIcon.setOnClickListener(View.OnClickListener { view ->
            VideoUiUtils.showStarBurst(this, view)
            ViewClipper.clip(self)
        })
    }

    private fun showPlayPauseView() {
        playPauseView.setVisibility(View.VISIBLE)
    }

    /**
     * Adds one always-shown item with id 0 whose action view is adsMenuIcon; its visibility comes
     * from AdSettings.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 0, 0, this.getResources().getString(R.string.ad_flag))
            .setIcon(R.drawable.ic_ads)
            .setVisible(AdSettings.isAdFlagVisible())
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.findItem(0)
            .setActionView(adsMenuIcon)
        return true
    }

    /**
     * Posted from updateUi when the start marker comes back into view; the flag stops further
     * posts while the marker is visible.
     */
    private fun showStartMarkerAlpha() {
        startLabelVisible = true
        startMarkerView.setAlpha(1f)
        startMarkerView.setAlpha(1f)
    }

    private fun showEndMarkerAlpha() {
        endLabelVisible = true
        endMarkerView.setAlpha(1f)
    }

    companion object {
        /**
         * Shared by all editor instances. SaveSongTask sets it, and saveSongFile()'s task clears
         * it in onFinish(), or saveSongFile() when the file is too small.
         */
        internal var saving: Boolean = false
        /**
         * Main-looper handler shared by all instances; it runs UI work from worker threads and
         * SaveSongTask, and drives the repeating label refresh.
         */
        internal val uiHandler: Handler = Handler(Looper.getMainLooper())
        private val TAG: String = SongEditorActivity::class.java.simpleName
    }
}
