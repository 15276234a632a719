/*
 * Holds the app-wide results of the media scans as shared mutable state: folder ids, a
 * folder-to-videos map and the song list.
 */
package unnamed

import java.util.Collections

/**
 * In-memory media cache. SongToVideoApp's background scans fill it and the screens read it on the
 * main thread, so the lists are wrapped as synchronized lists whenever they are replaced.
 */
object MediaStoreFetcher {
    /**
     * Folder (bucket) ids, each once, in first-seen order.
     */
    @Volatile
    var videoList: MutableList<String> = Collections.synchronizedList(ArrayList())
        set(value) {
            // Wraps the assigned list, so callers may pass a plain ArrayList; code that iterates
            // it must still synchronize on the list.
            field = Collections.synchronizedList(value)
        }

    /**
     * Folder id to the videos found in that folder.
     */
    @Volatile
    var folderMap: HashMap<String, ArrayList<VideoItem>> = HashMap()

    /**
     * The folder of the first scanned row.
     */
    @Volatile
    var defaultFolderId: String? = null

    /**
     * The folder the video grid shows; null means defaultFolderId.
     */
    @Volatile
    var selectedFolderId: String? = null

    @Volatile
    var musicList: MutableList<MusicTrack> = Collections.synchronizedList(ArrayList())
        set(value) {
            field = Collections.synchronizedList(value)
        }

    /**
     * A null folderId falls back to defaultFolderId; an unknown folder gives an empty list.
     */
    fun getVideos(folderId: String?): List<VideoItem> {
        // getVideos(null) before any default folder is known returns an empty list rather than
        // looking up a null key.
        val id = folderId ?: defaultFolderId ?: return emptyList()
        return folderMap[id] ?: emptyList()
    }
}
