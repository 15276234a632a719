/*
 * Holds the playback logic shared by player views, while subclasses supply the widgets and the way
 * times are shown. VideoView events drive it: prepared stores the length, shows it and starts
 * playing, and completion or an error stops the progress loop and shows the play control again.
 * Taps on the play control or the video area toggle play and pause, or reopen the file after
 * releasePlayer(). progressUpdater is the only loop: play() and pause() restart it, and it reposts
 * itself only while the video plays.
 */
package unnamed

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

/**
 * Plays one video file in the subclass's VideoView with a play/pause control, a 0..100 seek bar
 * and current/end time labels refreshed every 500 ms while playing. initViews() runs once, in
 * this class's init, before the hooks below are read; times passed to the hooks are milliseconds.
 */
abstract class BasePlayerView(context: Context, attrs: AttributeSet?, defStyle: Int) :
    FrameLayout(context, attrs, defStyle) {

    /**
     * Length of the prepared video in milliseconds, 0 until it is prepared.
     */
    protected var videoDuration: Int = 0
    /**
     * Main-thread handler that runs progressUpdater; every stop works by removing that Runnable
     * from it.
     */
    protected val mHandler: Handler = Handler(Looper.getMainLooper())

    private var listener: VideoPlayerListener? = null
    private var videoPath: String? = null

    /**
     * Set by releasePlayer(). The next play tap opens the same path again.
     */
    private var released = false

    /**
     * Each run shows the current position and reposts itself after 500 ms only while playing, so a
     * paused or finished video gets one last refresh and then the loop ends.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            val videoView = getVideoView() ?: return
            val position = videoView.currentPosition
            setCurrentTime(position)
            updateSeekProgress(position)
            if (videoView.isPlaying) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MS)
            }
        }
    }

    init {
        initViews()
        // Listeners are set once here, so getVideoView() and the other getters must already return
        // their views when initViews() ends.
        setupPlayer()
    }

    abstract fun initViews()
    abstract fun setCurrentTime(time: Int)
    abstract fun setEndTime(time: Int)
    abstract fun updateSeekProgress(current: Int)
    abstract fun getControlSeekBarView(): SeekBar?
    abstract fun getCurrentTimeTextView(): TextView?
    abstract fun getEndTimeTextView(): TextView?
    abstract fun getPlayPauseVideo(): View?
    abstract fun getVideoTimerContainer(): View?
    abstract fun getVideoView(): VideoView?
    abstract fun getVideoViewContainer(): View?

    private fun setupPlayer() {
        val videoView = getVideoView()
        videoView?.setOnPreparedListener { mp -> onPrepared(mp) }
        videoView?.setOnCompletionListener { onCompleted() }
        // Returning false lets VideoView show its own error message after the listener is told.
        videoView?.setOnErrorListener { _, what, extra ->
            stopProgressUpdates()
            getPlayPauseVideo()?.visibility = View.VISIBLE
            listener?.onVideoError(what, extra)
            false
        }
        getPlayPauseVideo()?.setOnClickListener { togglePlayPause() }
        getVideoViewContainer()?.setOnClickListener { togglePlayPause() }

        val seekBar = getControlSeekBarView()
        // The bar is a percentage of the length, not milliseconds.
        seekBar?.max = 100
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek, since progress set from code does not. Drags before
                // the video is prepared are ignored, because the length is still 0.
                if (fromUser && videoDuration > 0) {
                    // Long maths keeps progress times length from overflowing Int for videos over
                    // about 21 474 836 ms; for example, 25% of 200 000 ms seeks to 50 000 ms.
                    val position = (progress.toLong() * videoDuration / 100).toInt()
                    getVideoView()?.seekTo(position)
                    setCurrentTime(position)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    fun setListener(listener: VideoPlayerListener?) {
        this.listener = listener
    }

    /**
     * Opens the file; playback starts as soon as it is prepared.
     */
    fun setVideoPath(path: String?) {
        videoPath = path
        released = false
        // A null path is stored but opens nothing.
        path?.let { getVideoView()?.setVideoPath(it) }
    }

    private fun onPrepared(mp: MediaPlayer) {
        released = false
        videoDuration = mp.duration
        setEndTime(videoDuration)
        setCurrentTime(getVideoView()?.currentPosition ?: 0)
        listener?.onVideoPrepared()
        // Playback starts right away whichever way the file was opened, by setVideoPath() or by a
        // tap after release.
        play()
    }

    private fun onCompleted() {
        stopProgressUpdates()
        getPlayPauseVideo()?.visibility = View.VISIBLE
        // Shows the end time and a full bar even if the last refresh came slightly before the end.
        setCurrentTime(videoDuration)
        getControlSeekBarView()?.progress = 100
        listener?.onVideoCompleted()
    }

    private fun togglePlayPause() {
        val videoView = getVideoView() ?: return
        if (released) {
            // The player was released (e.g. in onPause); preparing again starts playback.
            setVideoPath(videoPath)
        } else if (videoView.isPlaying) {
            pause()
        } else {
            play()
        }
    }

    private fun play() {
        getVideoView()?.start()
        getPlayPauseVideo()?.visibility = View.INVISIBLE
        // Removing first keeps a single loop running, so repeated play() calls don't speed up the
        // refresh.
        stopProgressUpdates()
        mHandler.post(progressUpdater)
    }

    private fun pause() {
        getVideoView()?.pause()
        getPlayPauseVideo()?.visibility = View.VISIBLE
        stopProgressUpdates()
        // Posted once more so the labels show where the video stopped; the loop then ends because
        // the video isn't playing.
        mHandler.post(progressUpdater)
    }

    private fun stopProgressUpdates() {
        mHandler.removeCallbacks(progressUpdater)
    }

    /**
     * Stops playback and frees the player. The view keeps the path, so a tap on play opens it
     * again.
     */
    fun releasePlayer() {
        stopProgressUpdates()
        getVideoView()?.stopPlayback()
        // Checked by the next play tap, which reopens videoPath instead of calling start().
        released = true
        getPlayPauseVideo()?.visibility = View.VISIBLE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the loop so the handler doesn't keep running refreshes for a view that is off
        // screen.
        stopProgressUpdates()
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 500L
    }
}
