package unnamed

/**
 * The video selected in the app.
 */
class VideoData
