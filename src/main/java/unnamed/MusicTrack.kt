package unnamed

/**
 * One song of the media store music scan. duration is in ms, dateAdded in seconds.
 */
data class MusicTrack(
    val artworkUri: String,
    val title: String?,
    val path: String?,
    val dateAdded: Long,
    val duration: Int,
    val size: Long,
    val year: Int,
    val composer: String?,
    val album: String?,
    val artist: String?,
    val format: String
)
