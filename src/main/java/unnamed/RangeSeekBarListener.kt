/*
 * Callbacks of a RangeSeekBarView for seek start, seek, value change and seek stop. Every call
 * names the bar and the thumb index, and its third parameter is a percentage whatever its name.
 */
package unnamed

import com.garlevan.addsoundtovideo.trimmer.view.RangeSeekBarView

/**
 * Callbacks of a RangeSeekBarView. leftOrRight is the thumb index (RangeSeekBarView.Thumb) and
 * the value is that thumb's position in percent, 0..100.
 */
interface RangeSeekBarListener {
    fun onSeekStart(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, minVal: Float)

    fun onSeek(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, maxVal: Float)

    fun onValueChanged(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, percentage: Float)

    fun onSeekStop(rangeSeekBarView: RangeSeekBarView, leftOrRight: Int, percentage: Float)
}
