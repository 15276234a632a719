/*
 * Checks the device video scan held in MediaStoreFetcher and the picker screen built on it.
 * makeVideos writes files through TestMedia and registers them with MediaStore. loadVideoList
 * scans in the background, so tests wait with await until folderMap holds the expected count.
 * MediaStoreFetcher keeps static state, and storage permission gates both the scan and the
 * screen's permission panel.
 */
package com.garlevan.addsoundtovideo

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoSelectionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.MediaStoreFetcher
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoSelectionTest {
    @Before
    fun setUp() {
        TestMedia.install()
        // The selected folder is static and would otherwise carry one test's album choice into the
        // next.
        MediaStoreFetcher.selectedFolderId = null
    }

    /** Two camera videos, an .mkv the app can't edit, and a trip video in a second folder. */
    private fun makeVideos(): List<File> {
        // b.mp4 is renamed to b.m4v, and the scan keeps it with the camera videos. Only c.mkv is
        // dropped, so four files scan to three.
        val m4v = TestMedia.video("b.mp4", 2).let { mp4 -> File(mp4.parent, "b.m4v").also { mp4.renameTo(it) } }
        // a lasts 65 seconds, to test minutes in the duration text, and d goes to a second folder,
        // Trips.
        val videos = listOf(TestMedia.video("a.mp4", 65), m4v, TestMedia.video("c.mkv", 2), TestMedia.video("d.mov", 3, folder = "Trips"))
        videos.forEach { TestMedia.register(it) }
        return videos
    }

    /**
     * Counts videos across all folders: 3 once makeVideos' four files are scanned without the
     * .mkv.
     */
    private fun scanned() = MediaStoreFetcher.folderMap.values.sumOf { it.size }

    /** The texts of the view [id] in the list's rows. */
    private fun rowTexts(list: RecyclerView, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun scanListsValidVideosByFolderWithTheirDurations() {
        val (a, b, _, d) = makeVideos()
        shadowOf(app).denyPermissions(*storagePermissions)
        SongToVideoApp.instance.loadVideoList()
        passTime(1000)
        // With permission denied, a second of run time still leaves nothing scanned.
        assertEquals(0, scanned())

        shadowOf(app).grantPermissions(*storagePermissions)
        SongToVideoApp.instance.loadVideoList()
        await { scanned() == 3 }
        // videoList yields the folder ids, camera first, and the camera folder is also the default
        // one.
        val (camera, trips) = MediaStoreFetcher.videoList
        assertEquals(camera, MediaStoreFetcher.defaultFolderId)
        assertEquals(listOf(a.path, b.path), MediaStoreFetcher.getVideos(camera).map { it.path })
        // Durations are mm:ss, so 65 s reads "01:05" and 2 s reads "00:02".
        assertEquals(listOf("01:05", "00:02"), MediaStoreFetcher.getVideos(camera).map { it.duration })
        assertEquals(listOf("Trips" to "00:03"), MediaStoreFetcher.getVideos(trips).map { it.folderName to it.duration })
        assertEquals(d.path, MediaStoreFetcher.getVideos(trips).single().path)
    }

    @Test
    fun aVideoRowWithoutADurationIsListedBlankAndTheScanGoesOn() {
        val (a) = listOf(TestMedia.video("a.mp4", 2), TestMedia.video("b.mp4", 3)).onEach { TestMedia.register(it) }
        // Only a's MediaStore row loses its duration. Its entry reads "" and b, listed after it,
        // is still scanned.
        app.contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { putNull("duration") }, "_data = ?", arrayOf(a.path))
        SongToVideoApp.instance.loadVideoList()
        await { scanned() == 2 }
        // With no folder selected, getVideos(null) gives both videos in registration order.
        assertEquals(listOf("", "00:03"), MediaStoreFetcher.getVideos(null).map { it.duration })
    }

    @Test
    fun albumsAndGridLeadFromMainToTheEditor() {
        val videos = makeVideos()
        SongToVideoApp.instance.loadVideoList()
        await { scanned() == 3 }
        // The scan finished before the screen opened, so the albums and grid show at once and the
        // permission panel stays gone.
        val activity = homeButton(R.id.add_sound_button, VideoSelectionActivity::class.java)
        val albums = activity.findViewById<RecyclerView>(R.id.album_recyclerview)
        val grid = activity.findViewById<RecyclerView>(R.id.images_recyclerview)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.permission_view).visibility)
        assertEquals(listOf("Camera", "Trips"), rowTexts(albums, R.id.album_name_text))
        // Counts are shown as text. Camera holds a and b, and the .mkv is not counted.
        assertEquals(listOf("2", "1"), rowTexts(albums, R.id.album_count_text))
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // Grid durations start with a space, and the default Camera folder is shown first.
        assertEquals(listOf(" 01:05", " 00:02"), rowTexts(grid, R.id.progress_message))

        // Tapping the second album swaps the grid to Trips' single video.
        albums.getChildAt(1).tap()
        assertEquals(listOf(" 00:03"), rowTexts(grid, R.id.progress_message))
        grid.getChildAt(0).findViewById<View>(R.id.clicker_view).performClick()
        val edit = nextStarted()!!
        assertEquals(EditVideoActivity::class.java.name, edit.component?.className)
        // The editor gets a file URI of the picked video, d.mov.
        assertEquals(Uri.fromFile(videos[3]), edit.getParcelableExtra<Uri>("video_file_uri"))
    }

    @Test
    fun permissionPanelAsksAndRebuildsTheScreenOnceGranted() {
        makeVideos()
        shadowOf(app).denyPermissions(*storagePermissions)
        // The controller is kept so the activity recreated after granting can be fetched later.
        val controller = openController(VideoSelectionActivity::class.java)
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permission_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panel_container).visibility)
        assertEquals(activity.getString(R.string.allow_access_label), activity.findViewById<TextView>(R.id.btn_permission_denied).text)

        activity.tap(R.id.btn_permission_denied)
        // Asking goes through the same storage permissions the scan needs. A denial leads to a
        // snackbar once a second has passed.
        assertEquals(storagePermissions.toList(), activity.answerPermissions(grant = false).requestedPermissions.toList())
        passTime(1000)
        val bar = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.permission_access_msg), bar.text)

        activity.answerPermissions(grant = true)
        // Granting recreates the screen, so the controller's activity becomes a new instance with
        // the panel and the scanned grid.
        await { controller.get() !== activity }
        passTime(1000)
        val rebuilt = controller.get()
        assertEquals(View.VISIBLE, rebuilt.findViewById<View>(R.id.panel_container).visibility)
        assertEquals(listOf(" 01:05", " 00:02"), rowTexts(rebuilt.findViewById(R.id.images_recyclerview), R.id.progress_message))
    }
}
