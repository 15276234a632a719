/*
 * Callback set for playback: prepared, reached the end, or failed with two integer codes.
 */
package unnamed

/**
 * Playback events of a BasePlayerView.
 */
interface VideoPlayerListener {
    fun onVideoPrepared()

    fun onVideoCompleted()

    fun onVideoError(what: Int, extra: Int)
}
