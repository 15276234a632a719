/*
 * Previews a video with an optional looping music track, lets the user trim a time range and sets
 * a separate volume for the video and the music. Subclasses build their layout in initViews and
 * return each child view through the abstract getters, which the init block reads once before
 * wiring listeners. Setting a URI prepares the VideoView, and onVideoReady then fits the view,
 * reads the duration and sets the default range. While playing, PlaybackHandler polls every 100 ms
 * so playback stops at endPosition, and extractDuration pads the range to at least VALID_REGION
 * before reporting everything to the ExportListener.
 */
package unnamed

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout

import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView
import com.garlevan.addsoundtovideo.trimmer.view.TimeLineView

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.ln

abstract class VideoVolumeView(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int
) :
        FrameLayout(context, attrs, defStyleAttr) {


    private var rangeSeekBar:RangeSeekBarView? = null
    private var videoContainer:ConstraintLayout? = null
    private var videoView:VideoView? = null
    private var playView:View? = null
    private var timeInfoContainer:View? = null
    private var timeLineView:TimeLineView? = null
    private var soundOnOffIcon:ImageView? = null
    private var volumeSeekbarContainer:LinearLayout? = null

    private var volumeContainer:LinearLayout? = null
    private var volumeSeekBar:AppCompatSeekBar? = null


    private  var watermarkView:View? = null
    private  var watermarkIcon:ImageView? = null
    private var volumeRadioGroup: RadioGroup? = null


    
    private var videoVolumeRadioButton:AppCompatRadioButton? = null
    private var audioVolumeRadioButton:AppCompatRadioButton? = null
    private var volumePercentageText:TextView? = null
    
    /**
     * Video size in bytes, read once in setVideoURI; 0 means not yet known, and it also skips the
     * size estimate in onRangeChanged.
     */
    private var fileSize = 0L
    /**
     * The VideoView's own MediaPlayer, captured in onVideoReady; before that, setVolume only
     * records the video level.
     */
    private var videoPlayer: MediaPlayer? = null
    private var videoUri: Uri? = null
    /**
     * Music file path; stays null when none is chosen or prepareAudio failed, and extractDuration
     * derives hasAudio from it.
     */
    private var audioPath: String? = null
    /**
     * Longest allowed selection in ms; every assignment resets the range through
     * updateRangeBounds.
     */
    var maxDurationInMs = 0
        set(value) {
            field = value
            updateRangeBounds()
        }

    private var listener: ExportListener? = null

    private var hasAudio = false
    private var audioPlayer: MediaPlayer? = null

    /**
     * Clip length in ms taken from the VideoView, 0 until onVideoReady runs.
     */
    var duration: Int = 0
    /**
     * Trim bounds in ms, set by updateRangeBounds and onRangeChanged and possibly widened by
     * extractDuration.
     */
    var startPosition: Int = 0
    var endPosition: Int = 0
    /**
     * The default of 1 makes onVideoReady allow the whole clip.
     */
    var maxDurationInAmount = 1
    /**
     * Last level, from 0 to 100, that setVolume applied to each source; these values go to the
     * listener for export.
     */
    private var videoVolume = 100
    private var audioVolume = 100
    /**
     * True when the next play must rewind to startPosition; cleared on play and set again once
     * playback reaches endPosition.
     */
    private var shouldSeekToStart: Boolean = true
    /**
     * Current slider level per source, so switching the radio button brings back that source's own
     * position.
     */
    private val volumeValues = ValueMap<VolumeSource,Int>()
    /**
     * Level each source had before the mute icon set it to 0; the next click on the icon restores
     * it.
     */
    protected val savedVolumeValues = ValueMap<VolumeSource,Int>()
    private var volumeSource = VolumeSource.VIDEO
    /**
     * Progress callbacks fed by notifySeekListeners; setupListeners adds the one at index 0.
     */
    private var seekListeners = ArrayList<ProgressListener>()

    enum class VolumeSource { VIDEO, AUDIO }

    private val playbackHandler = PlaybackHandler(this)


    /**
     * Runs on the main looper: each message with what 2 notifies the seek listeners and, while the
     * video plays, queues the next one 100 ms later. The WeakReference lets the view be collected
     * while a message is still queued; a collected view or a missing VideoView ends the loop.
     */
    internal class PlaybackHandler(view: VideoVolumeView) : Handler(Looper.getMainLooper()) {
        private val viewRef: WeakReference<VideoVolumeView> = WeakReference(view)
        override fun handleMessage(msg: Message) {
            val view: VideoVolumeView? = viewRef.get()
            if (view?.videoView == null) {
                return
            }

            view.notifySeekListeners(true)
            if (view.videoView!!.isPlaying) {
                sendEmptyMessageDelayed(2, 100)
            }
        }

    }


    /**
     * The getters are read here only once, so later changes in what a subclass returns are not
     * seen. resetVolumeUi runs after setupListeners, so the slider listener is already attached
     * when it sets the progress to 100.
     */
    init {
        initViews()
        rangeSeekBar = getRangeSeekBarView()
        videoContainer = getVideoViewContainer()
        videoView = getVideoView()
        playView = getPlayView()
        timeInfoContainer = getTimeInfoContainer()
        timeLineView = getTimeLineView()

        soundOnOffIcon = getSoundOnOffView()
        volumeSeekbarContainer = getVolumeSeekbarView()
        volumeContainer = getVolumeContainer()
        volumeSeekBar  = getVolumeSeekbar()

        watermarkView = getWatermarkView()
        watermarkIcon  = getWatermarkIcon()

        volumeRadioGroup  = getRadioGroupVolume()
        videoVolumeRadioButton = getRadioButtonVideoVolume()
        audioVolumeRadioButton = getRadioButtonAudioVolume()
        volumePercentageText = getVolumePercentage()

        setupListeners()
        updateTimeLineMargins()
        resetVolumeUi()
    }

    /**
     * Runs inside the base class constructor, so the subclass's own properties are not initialized
     * yet when it and the getters below are called.
     */
    abstract fun initViews()

    abstract fun getRangeSeekBarView(): RangeSeekBarView?
    abstract fun getVideoViewContainer(): ConstraintLayout?
    abstract fun getVideoView(): VideoView?
    abstract fun getPlayView(): View?
    abstract fun getTimeInfoContainer(): View?
    abstract fun getTimeLineView(): TimeLineView?
    abstract fun getSoundOnOffView(): ImageView?
    abstract fun getVolumeSeekbarView(): LinearLayout?

    abstract fun getVolumeContainer(): LinearLayout?
    abstract fun getVolumeSeekbar(): AppCompatSeekBar?


    abstract fun getWatermarkView(): View?
    abstract fun getWatermarkIcon(): ImageView?


    abstract fun getRadioGroupVolume(): RadioGroup?

    abstract fun getRadioButtonVideoVolume(): AppCompatRadioButton?
    abstract fun getRadioButtonAudioVolume(): AppCompatRadioButton?
    abstract fun getVolumePercentage(): TextView?

    fun setVideoURI(uri: Uri?) {
        // fileSize is read only while it is 0, so a later URI keeps the first file's size; the URI
        // must be non-null on that first call, and its path is read as a local file.
        videoUri = uri
        if (fileSize == 0L) {
            fileSize = File(videoUri!!.path).length()
            updateLengthInfo(fileSize)
        }
        videoView?.setVideoURI(videoUri)
        videoView?.requestFocus()
        timeLineView?.setVideo(videoUri)
    }

    abstract fun updateLengthInfo(fileSize: Long)

    /**
     * Setting the progress also fires the slider's change listener when the value changes, which
     * stores the level for the current source and applies it to the player.
     */
    private fun setSeekBarVolume(volAmount:Int){
        volumeSeekBar?.progress = volAmount
        setVolumePercentageText(volAmount)
    }



    private fun setThumbLeftEnable(enable: Boolean) {
        rangeSeekBar?.setThumbLeftEnable(enable)
    }

    private fun setThumbLeftVisible(visible: Boolean) {
        rangeSeekBar?.setThumbLeftVisible(visible)
    }

    private fun setThumbRightEnable(enable: Boolean) {
        rangeSeekBar?.setThumbRightEnable(enable)
    }

    private fun setThumbRightVisible(visible: Boolean) {
        rangeSeekBar?.setThumbRightVisible(visible)
    }


    /**
     * @param videoVolumeAmount Takes values between 0 and 100.
     */
    private fun setVolume(videoVolumeAmount: Int) {
        // Maps the slider linearly onto a logarithmic gain, 1 - ln(100 - amount) / ln(100). For
        // example 90 gives 1 - ln 10 / ln 100 = 0.5, 50 gives about 0.15 and 0 gives 0. At 100 the
        // inverted value is 0, whose ln is undefined, so 0.0 is used and the gain is 1; 99 also
        // gives 1 because ln 1 is 0.
        val videoVolumeInverted = 100 - videoVolumeAmount
        val videoVolumeLog =
            1 - (if (videoVolumeInverted > 0) ln(videoVolumeInverted.toDouble()) else 0.0) / ln(100.0)
        val volume = videoVolumeLog.toFloat()
        // Only an amount of 0 gives exactly 0f, and the icon follows whichever source was set
        // last.
        if (volume == 0f) {
            soundOnOffIcon?.setImageResource(R.drawable.ic_volume_off)
        } else {
            soundOnOffIcon?.setImageResource(R.drawable.ic_volume_up)
        }

        if(volumeSource == VolumeSource.VIDEO){
            videoVolume = videoVolumeAmount
            videoPlayer?.setVolume(volume, volume)
        }else{
            audioVolume = videoVolumeAmount
            audioPlayer?.setVolume(volume, volume)
        }
    }

    private fun setVolumePercentageText(amount : Int){
        volumePercentageText?.text = amount.toString()
    }

    fun setupListeners() {
        seekListeners.add(object : ProgressListener {
            override fun onProgress(pos: Int, maxValue: Int, percentage: Float) {
                onSeekPositionChanged(pos)
            }
        })



        // A confirmed single tap waits until a double tap is ruled out, so a double tap does not
        // toggle playback.
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                togglePlayPause()
                return true
            }

        })
        videoView?.setOnErrorListener { mp, what, extra ->
            if (listener != null) {
                listener!!.onVideoError(what, extra)
                return@setOnErrorListener false
            }
            return@setOnErrorListener false
        }
        // Returning true consumes every touch on the video, so only the gesture detector reacts to
        // it.
        videoView?.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        // Dragging a thumb pauses both players; only the value at release changes the range, and
        // intermediate onSeek and onValueChanged calls are ignored.
        rangeSeekBar?.addOnRangeSeekBarListener(object : RangeSeekBarListener {
            override fun onSeekStart(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, minVal: Float) {
                pauseAll()
            }

            override fun onSeek(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, maxVal: Float) {}
            override fun onValueChanged(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, percentage: Float) {}
            override fun onSeekStop(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, percentage: Float) { onRangeChanged(leftOrRight, percentage) }
        })

        // One flag, captured by the click listener and shared by both sources: true means the next
        // click mutes, false means it restores.
        var isSoundClicked = true

        videoView?.setOnPreparedListener { mp -> onVideoReady(mp) }
        // On completion both players rewind and the music is reloaded, but playback does not
        // resume by itself.
        videoView?.setOnCompletionListener { mp -> restartPlayback() }


        soundOnOffIcon?.setOnClickListener {

            if(isSoundClicked){

                // The slider move inside applyVolumeToViews fires its listener, which stores 0
                // again and applies a gain of 0.
                savedVolumeValues.put(volumeSource, volumeValues.get(volumeSource))
                volumeValues.set(volumeSource, 0)

                applyVolumeToViews(volumeValues.get(volumeSource))

                AppLogger.log("CURRENT_VOLUME_AMOUNT", "OnClicked: ${isSoundClicked}  ${volumeValues.get(volumeSource)}")
            }else{
                AppLogger.log("CURRENT_VOLUME_AMOUNT", "OnClicked: ${isSoundClicked}  ${savedVolumeValues.get(volumeSource)}")
                // Moving the slider back makes its listener copy the saved level into
                // volumeValues.
                applyVolume(savedVolumeValues.get(volumeSource))
            }

            isSoundClicked = !isSoundClicked
        }

        volumeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // Fires for user drags and for programmatic progress changes, so every path that
                // moves the slider ends up here.
                volumeValues.set(volumeSource, progress)


                setVolumePercentageText(volumeValues.get(volumeSource))
                setVolume(volumeValues.get(volumeSource))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })



        // Only the two known button ids change the source. The slider then jumps to that source's
        // stored level, which reapplies the level to its player.
        volumeRadioGroup?.setOnCheckedChangeListener { _, attribute ->
            when (attribute){
                R.id.audio_volume_radiobutton -> volumeSource = VolumeSource.AUDIO
                R.id.video_volume_radiobutton -> volumeSource = VolumeSource.VIDEO
            }
            setSeekBarVolume(volumeValues.get(volumeSource))
        }


        watermarkView?.setOnClickListener {
            ViewClipper.of(it).then {
                listener?.onRemoveWatermark(it)
            }
        }

    }


    private fun updateTimeLineMargins() {
        // Insets the timeline by one thumb width on each side; both views must exist because of
        // the !! calls.
        val thumbWidth: Int = rangeSeekBar!!.getThumbWidth()
        val timeLineParams = timeLineView!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        timeLineParams.setMargins(
            thumbWidth,
            timeLineParams.topMargin,
            thumbWidth,
            timeLineParams.bottomMargin
        )
        timeLineView?.setLayoutParams(timeLineParams)
    }

    /**
     * Pauses the video and audio streams.
     */
    fun pauseAll() {
        // Clearing queued ticks first keeps the polling loop from reporting progress after the
        // pause.
        playbackHandler.removeMessages(2)
        pauseVideo()
        pauseAudio()
    }


    fun setOnK4LVideoListener(onK4LVideoListener: ExportListener) {
        listener = onK4LVideoListener
    }



     /**
      * Applies a level to the current source's player and moves the slider, whose listener also
      * stores it in volumeValues.
      */
     fun applyVolume(videoVolume : Int){
         setVolume(videoVolume)
         setSeekBarVolume(videoVolume)
    }

    fun applyVolumeToViews(volume : Int){
        setVolume(volume)
        setSeekBarVolume(volume)
    }

    fun resetVolumeUi() {
        // Both sources start at full level, and the saved levels used for unmuting start at 0.
        volumeValues.put(VolumeSource.VIDEO, 100)
        volumeValues.put(VolumeSource.AUDIO, 100)
        savedVolumeValues.put(VolumeSource.AUDIO, 0)
        savedVolumeValues.put(VolumeSource.VIDEO, 0)
        volumeSeekBar?.progress = 100
        setVolumePercentageText(100)
        // The music radio button stays hidden until prepareAudio succeeds.
        audioVolumeRadioButton?.visibility = View.INVISIBLE
        watermarkIcon?.setImageResource(R.drawable.ic_app)
    }

    fun hideVolumeControls() {
        // Zeroes only the levels that extractDuration reports; the players keep their current
        // gain.
        audioVolume = 0
        videoVolume = 0
        volumeContainer?.visibility = View.GONE
    }

    fun resetRadioButtons() {
        // Checking the video button fires the group listener when its state changes, which
        // switches the source back to VIDEO.
        audioVolumeRadioButton?.visibility = View.GONE
        videoVolumeRadioButton?.isChecked =true
    }




    fun notifySeekListeners(fromPlayback: Boolean) {
        // Skipping while duration is 0 also keeps the percentage from dividing by zero.
        if (duration == 0) {
            return
        }
        val currentPos = videoView!!.currentPosition
        // Playback ticks reach every listener; otherwise only the listener at index 1 is told. For
        // example, position 15000 of 60000 ms gives 25.0.
        if (fromPlayback) {
            for (listener in seekListeners) {
                listener.onProgress(currentPos, duration, currentPos * 100f / duration)
            }
        } else {
            val listener = seekListeners[1]
            listener.onProgress(currentPos, duration, currentPos * 100f / duration)
        }
    }

    fun togglePlayPause() {
        if (videoView!!.isPlaying) {
            playbackHandler.removeMessages(2)
            pauseVideo()
            pauseAudio()
        } else {
            playView?.visibility = View.GONE
            // On the first play, or after the range end was reached, both players rewind to
            // startPosition; otherwise they resume where they paused.
            if (shouldSeekToStart) {
                shouldSeekToStart = false
                videoView?.seekTo(startPosition)
                seekAudio(startPosition)
            }
            playbackHandler.sendEmptyMessage(2)
            videoView?.start()
            playAudio()
        }
    }

    abstract fun updateRange(startPosition: Int, endPosition: Int)

    fun onRangeChanged(leftOrRight: Int, percentage: Float) {
        if (leftOrRight == RangeSeekBarView.Thumb.LEFT.index) {
            // percentage runs from 0 to 100: a duration of 60000 and 25 give 15000 ms. Only the
            // left thumb seeks both players, so the preview shows the new start.
            startPosition = ((duration * percentage) / 100L).toInt()
            videoView?.seekTo(startPosition)
            seekAudio(startPosition)
        } else if (leftOrRight == RangeSeekBarView.Thumb.RIGHT.index) {
            endPosition = ((duration * percentage) / 100L).toInt()
        }

        updateRange(startPosition, endPosition)

        // Estimates the trimmed size proportionally in Long arithmetic: a 30000 ms span of a 60000
        // ms, 12000000-byte clip gives 6000000. Because of abs, the order of from and to does not
        // matter.
        if (fileSize > 0) {
            val isLeft = leftOrRight == RangeSeekBarView.Thumb.LEFT.index
            val from = if (isLeft) startPosition else endPosition
            val to = if (isLeft) endPosition else startPosition
            updateLengthInfo(abs(from - to) * fileSize / duration)
        }
        selectedDuration = endPosition - startPosition
        listener?.onRangeChanged(leftOrRight, percentage)
    }

    abstract fun showPlaybackTime(position: Int)

    fun updateRangeBounds() {
        // A clip at least as long as the maximum gets the range 0 to maxDurationInMs and its
        // thumbs moved: a duration of 60000 with a maximum of 18000 puts the right thumb at 30. A
        // shorter clip selects all of it without moving the thumbs.
        if (duration >= maxDurationInMs) {
            startPosition = 0
            endPosition = maxDurationInMs

            rangeSeekBar?.setThumbValue(
                0,
                100f * startPosition / duration
            )
            rangeSeekBar?.setThumbValue(
                1,
                100f * endPosition / duration
            )
        } else {
            startPosition = 0
            endPosition = duration
        }
        videoView?.seekTo(startPosition)
        seekAudio(startPosition)
        selectedDuration = endPosition - startPosition
        rangeSeekBar?.updateThumbs()

    }

    /**
     * Length of the trim range in ms; extractDuration compares it with VALID_REGION.
     */
    var selectedDuration = 0

    fun onSeekPositionChanged(currentPosition: Int) {
        // Positions before endPosition update the time display; reaching or passing it pauses the
        // video, stops polling and makes the next play rewind.
        if (currentPosition < endPosition) {
            showPlaybackTime(currentPosition)

        } else {
            playbackHandler.removeMessages(2)
            pauseVideo()
            shouldSeekToStart = true
        }
    }

    fun restartPlayback() {
        // A stopped MediaPlayer cannot start again without a new prepare, so the music is loaded
        // again from audioPath.
        videoView?.seekTo(startPosition)
        seekAudio(startPosition)
        stopAudio()
        prepareAudio(audioPath)
    }

    fun extractDuration() {
        pauseVideo()
        // Reads the length in ms from the file's metadata, separately from the duration field.
        val metaData = MediaMetadataRetriever()
        metaData.setDataSource(context, videoUri)
        var durationVideo = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        metaData.release()
        // A range shorter than VALID_REGION is widened by the shortfall, first by moving the end
        // if more than that remains after it, else by moving the start back if it lies far enough
        // from 0. With 400 ms selected the shortfall is 600, so an end at 10000 in a 60000 ms clip
        // moves to 10600; with the end at 59800 and the start at 59400, the start moves to 58800.
        // If neither fits, the range stays as it is.
        if (selectedDuration < VALID_REGION) {
            if (durationVideo!!.toLong() - endPosition > VALID_REGION - selectedDuration) {
                endPosition += VALID_REGION - selectedDuration
            } else if (startPosition > VALID_REGION - selectedDuration) {
                startPosition -= VALID_REGION - selectedDuration
            }
        }
        listener?.onStarted()
        // hasAudio is true only while a music path is set, and prepareAudio clears that path when
        // preparing fails.
        hasAudio = audioPath != null
        listener?.onVideoReady(videoUri, startPosition.toLong(), endPosition.toLong(), duration.toLong(), hasAudio, videoVolume, audioVolume)
    }

    /**
     * Fits the video inside its container and keeps the aspect ratio. A 1920x1080 clip (1.78) in a
     * 1080x1350 container (0.8) is wider, so it gets width 1080 and height 1080 / 1.78 = 607.
     */
    private fun onVideoReady(mp: MediaPlayer) {
        videoPlayer = mp
        val videoProportion: Float
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        AppLogger.log("VIDEO_PROPORTION",videoProportion.toString())

        val screenWidth = videoContainer!!.width
        val screenHeight = videoContainer!!.height

        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
        AppLogger.log("SCREEN_PROPORTION",screenProportion.toString())
        val lp = videoView!!.layoutParams

        if (videoProportion > screenProportion) {
            lp.width = screenWidth
            lp.height = (screenWidth.toFloat() / videoProportion).toInt()
        } else {
            lp.width = (videoProportion * screenHeight.toFloat()).toInt()
            lp.height = screenHeight
        }
        videoView?.setLayoutParams(lp)
        playView?.setVisibility(View.VISIBLE)
        duration = videoView!!.duration
        // A value above 1 is read as a percentage of the clip. For example, 30 with a 60000 ms
        // clip gives 18000 ms. The field keeps the percentage, so a new prepare reads it again.
        if (maxDurationInAmount > 1) {
            maxDurationInMs = maxDurationInAmount * duration / 100
            // endPosition is already updated here, because assigning maxDurationInMs ran
            // updateRangeBounds through its setter; a 12000000-byte file with an 18000 ms end in a
            // 60000 ms clip shows 3600000.
            updateLengthInfo(fileSize * endPosition / duration)
        } else {
            maxDurationInMs = duration
        }
        updateRangeBounds()
        updateRange(startPosition, endPosition)
        showPlaybackTime(duration)
        listener?.onVideoPrepared()
    }

    fun pauseAudio() {
        // Locks on the view, the same monitor used by playAudio, stopAudio and releaseAudio, so
        // the state check and the call that follows are not interleaved with them.
        synchronized(this) {
            if (audioPlayer != null && audioPlayer!!.isPlaying) {
                audioPlayer?.pause()
            }
        }
    }

    fun pauseVideo() {
        videoView?.pause()
        playView?.visibility = View.VISIBLE
    }

    fun playAudio() {
        synchronized(this) {
            if (audioPlayer != null && !audioPlayer!!.isPlaying) {
                audioPlayer?.start()
                // Looping keeps the music running under the video until it is paused or stopped.
                audioPlayer?.isLooping = true
            }
        }
    }

    fun prepareAudio(path: String?) {
        audioPath = path
        // A null path only clears audioPath; a player that is already loaded stays in place.
        if (path == null) return
        try {
            // The previous player is released before a new one is created.
            audioPlayer?.release()
            audioPlayer = MediaPlayer()
            audioPlayer!!.setDataSource(audioPath.toString())
            audioPlayer?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // prepare() is synchronous, so the file loads on the calling thread.
            audioPlayer?.prepare()
            // A new player starts at full volume, so the chosen music level is applied again.
            val level = (1 - (if (audioVolume < 100) ln((100 - audioVolume).toDouble()) else 0.0) / ln(100.0)).toFloat()
            audioPlayer?.setVolume(level, level)
            audioVolumeRadioButton?.visibility = View.VISIBLE
        } catch (e: IOException) {
            e.printStackTrace()
            // A player that could not be prepared can't play; without it there is no audio to export.
            audioPlayer?.release()
            audioPlayer = null
            audioPath = null
        }
    }

    fun stopAudio() {
        synchronized(this) {
            if (audioPlayer != null && audioPlayer!!.isPlaying) {
                audioPlayer?.stop()
            }
        }
    }


    fun seekAudio(position: Int) {
        audioPlayer?.seekTo(position)
    }

    fun releaseAudio() {
        synchronized(this) {
            // Holding the monitor across stopping, releasing and clearing the field keeps the
            // other locked methods from using a released player.
            stopAudio()
            audioPlayer?.release()
            audioPlayer = null
        }
    }


    fun setWatermarkHidden(isHidden: Boolean) {
        // Stores the choice in AppPreferences and deletes the file that StorageUtils.getCacheFile
        // returns before showing or hiding the watermark.
        AppPreferences.getInstance().setWatermarkRemoved(isHidden)
        StorageUtils.getCacheFile().delete()
        watermarkView?.setVisibility(if (isHidden) View.GONE else View.VISIBLE)
    }


    fun setVideoInformationVisibility(visible: Boolean) {
        timeInfoContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }



    companion object {
        /**
         * Minimum export length in ms; extractDuration pads a shorter range up to it.
         */
        private const val VALID_REGION = 1000
    }

}
