/*
 * Supplies the trimming screen's layout to the VideoVolumeView base. It inflates video_trimmer,
 * keeps each child view it needs in a nullable field, and hands them out through the base class's
 * getter overrides. It also writes three text views: the selected trim range, the current playback
 * time and the file size. initViews is what fills the fields; until it has run, every getter
 * returns null and the update methods change no view.
 */
package com.garlevan.addsoundtovideo.trimmer

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView
import com.garlevan.addsoundtovideo.trimmer.view.TimeLineView
import unnamed.VideoUiUtils
import unnamed.VideoVolumeView

class VideoTrimmerView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) :
	VideoVolumeView(context, attrs, defStyleAttr) {

	/**
	 * Every view field stays null until initViews assigns it, and it stays null if the layout has
	 * no view with the matching id.
	 */
	private var timeContainer:FrameLayout? = null
	private var volumeRadioGroup2:RadioGroup? = null
	private var trimTimeRangeView:TextView? = null
	private var videoView2:VideoView? = null
	private var volumeSeekbar:AppCompatSeekBar? = null
	private var videoViewContainer:ConstraintLayout? = null
	private var rangeSeekBarView:RangeSeekBarView? = null
	private var timeLineView2:TimeLineView? = null
	private var playIndicatorView:ImageView? = null
	private var volumeContainer2:LinearLayout? = null
	private var playbackTimeView:TextView? = null
	private var videoVolumeRadioButton2:AppCompatRadioButton? = null
	private var watermarkView2:View? = null
	private var watermarkIcon2:ImageView? = null
	private var volumeSeekbarView:LinearLayout? = null
	private var videoSizeView:TextView? = null
	private var audioVolumeRadioButton2:AppCompatRadioButton? = null
	private var soundVolumeIcon:ImageView? = null
	private var volumePercentageView:TextView? = null

	/**
	 * Every '-' is stripped from the formatted text, so a negative size would appear without its
	 * sign; the unit and number format follow the context's locale.
	 */
	override fun updateLengthInfo(size: Long) {
		videoSizeView?.let {
			it.setText(
				Formatter.formatShortFileSize(context, size).replace("-", ""))
		}
	}

	/**
	 * Both ends go through formatMillisShort, and each is followed by the localized seconds
	 * suffix; with suffix "s" the text reads "<start> s - <end> s".
	 */
	override fun updateRange(startTime: Int, endTime: Int) {
		val strSecs = context.getString(R.string.short_seconds)

		trimTimeRangeView?.text = (VideoUiUtils.formatMillisShort(startTime) +" " +strSecs
								   +" - " +VideoUiUtils.formatMillisShort(endTime) +" " +strSecs)
	}

	/**
	 * Uses the same format as one end of the range in updateRange.
	 */
	override fun showPlaybackTime(time: Int) {
		val strSecs = context.getString(R.string.short_seconds)

		playbackTimeView?.text = VideoUiUtils.formatMillisShort(time) +" " +strSecs
	}

	/**
	 * This getter and all the ones after it return the view cached by initViews, or null before
	 * that call.
	 */
	override fun getPlayView(): View? {
		return playIndicatorView
	}

	override fun getRadioButtonAudioVolume(): AppCompatRadioButton? {
		return audioVolumeRadioButton2
	}

	override fun getRadioButtonVideoVolume(): AppCompatRadioButton? {
		return videoVolumeRadioButton2
	}

	override fun getRadioGroupVolume(): RadioGroup? {
		return volumeRadioGroup2
	}

	override fun getRangeSeekBarView(): RangeSeekBarView? {
		return rangeSeekBarView
	}

	override fun getSoundOnOffView(): ImageView? {
		return soundVolumeIcon
	}

	override fun getTimeInfoContainer(): View? {
		return timeContainer
	}

	override fun getTimeLineView(): TimeLineView? {
		return timeLineView2
	}

	override fun getVideoView(): VideoView? {
		return videoView2
	}

	override fun getVideoViewContainer(): ConstraintLayout? {
		return videoViewContainer
	}

	override fun getVolumeContainer(): LinearLayout? {
		return volumeContainer2
	}

	override fun getVolumePercentage(): TextView? {
		return volumePercentageView
	}

	override fun getVolumeSeekbar(): AppCompatSeekBar? {
		return volumeSeekbar
	}

	override fun getVolumeSeekbarView(): LinearLayout? {
		return volumeSeekbarView
	}

	override fun getWatermarkIcon(): ImageView? {
		return watermarkIcon2
	}

	override fun getWatermarkView(): View? {
		return watermarkView2
	}

	/**
	 * Inflates video_trimmer with attachToRoot true, so its views become children of this view,
	 * then looks up each child by id and caches it. It must run before any getter can return a
	 * view.
	 */
	override fun initViews() {
		LayoutInflater.from(context).inflate(R.layout.video_trimmer, this, true)

		timeLineView2 = findViewById<TimeLineView>(R.id.time_line_view)

		timeContainer = findViewById<FrameLayout>(R.id.time_container)

		playIndicatorView = findViewById(R.id.playIndicatorView)

		videoView2 = findViewById(R.id.videoView)

		videoViewContainer = findViewById(R.id.videoViewContainer)

		trimTimeRangeView = findViewById(R.id.trim_time_range_textview)
		playbackTimeView = findViewById(R.id.playback_time_textview)
		videoSizeView = findViewById(R.id.video_size_textview)
		rangeSeekBarView = findViewById(R.id.range_seekbar_view)
		watermarkView2 = findViewById(R.id.watermark_view)
		watermarkIcon2 = findViewById(R.id.iv_watermark_icon)
		soundVolumeIcon = findViewById(R.id.sound_volume_icon)
		volumeContainer2 = findViewById(R.id.volume_container)
		volumeSeekbarView = findViewById(R.id.volume_seekbar_parent)
		volumeSeekbar = findViewById(R.id.volume_seekbar)
		volumeRadioGroup2 = findViewById(R.id.group_volume)
		videoVolumeRadioButton2 = findViewById(R.id.video_volume_radiobutton)
		audioVolumeRadioButton2 = findViewById(R.id.audio_volume_radiobutton)
		volumePercentageView = findViewById<TextView>(R.id.volume_percentage_textview)
	}

}
