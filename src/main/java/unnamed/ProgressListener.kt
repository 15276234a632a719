/*
 * Callback through which a video's playback position is reported while it plays.
 */
package unnamed

/**
 * Receives the playback position of a video: pos and maxValue in milliseconds, percentage in
 * 0..100.
 */
interface ProgressListener {
    fun onProgress(pos: Int, maxValue: Int, percentage: Float)
}
