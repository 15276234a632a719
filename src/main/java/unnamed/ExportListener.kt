package unnamed

import android.net.Uri
import android.view.View

/**
 * Callbacks of the trimmer view: its player's errors and prepared video, range changes, and the
 * chosen part (onStarted, then onVideoReady).
 */
interface ExportListener {
  fun onStarted()
  fun onVideoError(what: Int, extra: Int)
  fun onVideoReady(
    uri: Uri?,
    startDuration: Long,
    endDuration: Long,
    totalDuration: Long,
    isMusicFound: Boolean,
    videoVolume: Int,
    songVolume: Int
  )

  fun onRangeChanged(
    thumbIndex: Int,
    percentage: Float
  )

  fun onRemoveWatermark(watermark: View)

  fun onVideoPrepared()
}
