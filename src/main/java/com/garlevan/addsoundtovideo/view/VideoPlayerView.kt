/*
 * Concrete player view for BasePlayerView. initViews inflates video_player_layout directly into
 * this view and caches its children, and the overridden getters hand those children to the base
 * class. Time labels are filled through VideoUiUtils.formatMillisShort. Seek progress is converted
 * to a 0 to 100 percentage and posted through the base class's mHandler.
 */
package com.garlevan.addsoundtovideo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.garlevan.add.music.to.video.R
import unnamed.BasePlayerView
import unnamed.VideoUiUtils

class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : BasePlayerView(context, attrs, defStyle) {
    /**
     * Every child reference stays null until initViews runs, so each getter returns null before
     * then.
     */
    private var seekBar: SeekBar? = null
    private var currentTimeView: TextView? = null
    private var endTimeView: TextView? = null
    private var videoView: VideoView? = null
    private var videoContainer: View? = null
    private var timerContainer: LinearLayout? = null
    private var playPauseView: ImageView? = null

    override fun setCurrentTime(time: Int) {
        currentTimeView?.text = VideoUiUtils.formatMillisShort(time)
    }
    override fun setEndTime(time: Int) {
        endTimeView?.text = VideoUiUtils.formatMillisShort(time)
    }
    override fun updateSeekProgress(current: Int) {
        // Skips zero or negative positions and an unknown duration, which also avoids dividing by
        // zero.
        if(current > 0 && videoDuration > 0) {
            // e.g. current 30000 with videoDuration 120000 gives 25; integer division drops any
            // fraction.
            val percentage = (current * 100) / videoDuration
            // setProgress with animate set to false jumps straight to the value; this overload
            // needs API 24 or later.
            mHandler.post{seekBar?.setProgress(percentage, false)}
        }
    }

    override fun getControlSeekBarView() = seekBar
    override fun getCurrentTimeTextView() = currentTimeView
    override fun getEndTimeTextView() = endTimeView
    override fun getPlayPauseVideo(): View? = playPauseView
    override fun getVideoTimerContainer(): View? = timerContainer
    override fun getVideoView() = videoView
    override fun getVideoViewContainer() = videoContainer

    override fun initViews() {
        // attachToRoot true makes the layout's views children of this view, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.video_player_layout, this, true)
        videoContainer = findViewById(R.id.video_container)
        timerContainer = findViewById(R.id.timer_container)
        videoView = findViewById(R.id.video_view)
        playPauseView = findViewById(R.id.play_pause_imageview)
        currentTimeView = findViewById(R.id.current_time_textview)
        endTimeView =  findViewById(R.id.end_time_textview)
        seekBar =  findViewById(R.id.sb_video_control)
    }
}
