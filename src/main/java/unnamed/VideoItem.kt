/*
 * Mutable holder filled field by field; every field is null until it is set.
 */
package unnamed

/**
 * One video row of the media store scan.
 */
class VideoItem {
    var path: String? = null

    /**
     * Display label, "mm:ss".
     */
    var duration: String? = null

    var folderName: String? = null
}
