package unnamed

import android.net.Uri
import android.view.View

/**
 * Callbacks for one export run, from onStart through onFinished.
 */
interface ExportListener {
  fun onStarted()
  fun onSizeChanged(width: Int, height: Int)
  fun onVideoReady(
    uri: Uri?,
    ms: Long,
    size: Long,
    bitrate: Long,
    hasVideo: Boolean,
    width: Int,
    height: Int
  )

  fun onVolumeChanged(
    volumeTrack: Int,
    progress: Float
  )

  fun onRemoveWatermark(watermark: View)

  fun onFinished()
}
