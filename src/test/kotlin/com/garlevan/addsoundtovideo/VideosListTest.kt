/*
 * Covers My Videos, the list of exported videos, and holds helpers the other tests share.
 * openVideosList opens the list from home and waits until loading ends, row finds a row by title,
 * and titles reads the shown titles in sorted order. Exported videos are files in FileUtils'
 * output folder registered with MediaStore, and rows are built from these. Each row's options
 * dialog plays, edits, shares, reposts, describes, selects or deletes its video. Selection mode
 * turns the toolbar title into a count and changes what back does.
 */
package com.garlevan.addsoundtovideo

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.SingleRequest
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.EditVideoActivity
import com.garlevan.addsoundtovideo.ui.activity.VideoSelectionActivity
import com.garlevan.addsoundtovideo.ui.activity.VideosListActivity
import com.garlevan.addsoundtovideo.ui.model.VideosListModel
import com.garlevan.addsoundtovideo.server.retrofit.model.ResponseSentMail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.FileUtils
import unnamed.LoadingDialog
import unnamed.VideoUiUtils
import java.io.File

/** Opens My Videos from the home screen's library button, with these videos exported first (MediaStore stand-in installed). */
internal fun openVideosList(vararg exported: String): VideosListActivity {
    // Files are exported before the list opens, as the list reads them when it starts.
    exported.forEach { TestMedia.exported("$it.mp4") }
    val list = homeButton(R.id.library_button, VideosListActivity::class.java)
    // Loading runs in the background, and rows exist only once the spinner is gone.
    await { list.findViewById<View>(R.id.pb_loading).visibility == View.GONE }
    return list
}

/** The saved video [name] (.mp4) in the app's output folder. */
internal fun saved(name: String) = File(FileUtils.getOutputDir(), "$name.mp4")

/** The row of the video titled [title]. */
internal fun VideosListActivity.row(title: String): View {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // Only laid-out children are searched. first throws when no row has the title, which fails the
    // test.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.video_title_text).text == title }
}

/** The titles the list shows (none while it is hidden). */
internal fun VideosListActivity.titles() = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
    (0 until if (list.isShown) list.childCount else 0).map { list.getChildAt(it).findViewById<TextView>(R.id.video_title_text).text.toString() }.sorted()
}

@RunWith(RobolectricTestRunner::class)
class VideosListTest {
    @Before
    fun setUp() = TestMedia.install()

    private fun VideosListActivity.title() =
        (findViewById<ViewGroup>(R.id.toolbar).getChildAt(0) as TextView).text.toString()

    /** Opens the row's options dialog and taps the option labelled [label]. */
    private fun VideosListActivity.option(title: String, label: String) {
        row(title).findViewById<View>(R.id.video_options_button).tap()
        val options = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view)
        for (i in 0 until options.adapter!!.itemCount) {
            // Options off screen have no view holder, so each is scrolled into view and the looper
            // run before its label is read.
            options.scrollToPosition(i)
            passTime()
            val option = options.findViewHolderForAdapterPosition(i)!!.itemView
            if (option.findViewById<TextView>(R.id.option_title_text).text != label) continue
            return option.tap()
        }
        // Fails the test with the label when no option matches it.
        error(label)
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Counts MediaStore rows for the file's path, which must reach 0 after a delete.
     */
    private fun mediaRows(file: File) = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        null, "_data = ?", arrayOf(file.absolutePath), null)!!.use { it.count }

    @Test
    fun listsExportedVideosWithTheirDetails() {
        // A camera video and a row whose file is gone are not listed.
        TestMedia.register(TestMedia.video("camera.mp4", 1))
        // This MediaStore row stays, but its file is deleted, so the list must skip it.
        TestMedia.exported("gone.mp4").delete()
        val list = openVideosList("first", "second")
        assertEquals(listOf("first", "second"), list.titles())
        val row = list.row("first")
        val file = saved("first")
        // List durations use hh:mm:ss, unlike the picker's mm:ss.
        assertEquals("00:00:02", row.findViewById<TextView>(R.id.video_duration_text).text)
        // Size and date are joined by a middle dot with two spaces on each side.
        assertEquals(FileUtils.formatFileSize(file.length()) + "  ·  " + VideoUiUtils.formatDate(file.lastModified()),
            row.findViewById<TextView>(R.id.video_details_text).text)
        val thumbnail = row.findViewById<View>(R.id.video_thumbnail_image)
        val request = thumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as SingleRequest<*>
        // Glide keeps its request as the view's tag. Its private model field is the file path, so
        // thumbnails load from the saved file.
        assertEquals(file.absolutePath, ReflectionHelpers.getField<Any>(request, "model"))
    }

    @Test
    fun emptyListShowsTheMessageThatOpensVideoSelectionAndHasNothingToEdit() {
        val list = openVideosList()
        // Edit on an empty list only toasts, and the title stays "My Videos" rather than a
        // selection count.
        list.tap(R.id.item_edit)
        assertEquals("There are no items.", ShadowToast.getTextOfLatestToast())
        assertEquals("My Videos", list.title())
        val empty = list.findViewById<View>(R.id.empty_message_textview)
        assertEquals(View.VISIBLE, empty.visibility)
        // The empty message is tappable and leads to video selection.
        empty.tap()
        assertEquals(VideoSelectionActivity::class.java.name, nextStarted()?.component?.className)
    }

    /** A tap on a row plays the video: VideoPlayerTest. */
    @Test
    fun optionsPlayEditShareRepostAndInfo() {
        val list = openVideosList("first", "second")
        val file = saved("second")
        val contentUri = Uri.parse("content://${app.packageName}.provider/videos/second.mp4")

        list.option("second", "Play")
        // Play passes the path as a plain string extra and closes the options dialog.
        assertEquals(file.absolutePath, nextStarted()!!.getStringExtra("video_file_input_path"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        list.option("second", "Edit")
        val edit = nextStarted()!!
        assertEquals(EditVideoActivity::class.java.name, edit.component?.className)
        // Edit passes a file URI whose path is the saved file.
        assertEquals(file.absolutePath, edit.getParcelableExtra<Uri>("video_file_uri")?.path)

        list.option("second", "Share")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/*", share.type)
        assertEquals(contentUri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        list.option("second", "Repost")
        val repost = nextStarted()!!
        // Repost targets one fixed package with the provider URI as its stream.
        assertEquals("com.instagram.android", repost.`package`)
        assertEquals(contentUri, repost.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        list.option("second", "Info")
        // Info lists name without extension, folder, date, formatted size, extension and the
        // clip's 320x240 size, one per line.
        assertEquals("Name : second\nLocation : ${file.parent}\nCreated At : ${VideoUiUtils.formatDate(file.lastModified())}" +
            "\nSize : ${FileUtils.formatFileSize(file.length())}\nType : mp4\nResolution : (320x240)",
            texts(latestAlert().findViewById<ViewGroup>(R.id.custom)!!).first())
    }

    @Test
    fun deleteOptionRemovesTheFileItsRowAndOnlyThatRow() {
        val list = openVideosList("first", "second", "third")
        val second = saved("second")
        // "No" keeps it.
        list.option("second", "Delete")
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).tap()
        assertEquals(listOf("first", "second", "third"), list.titles())
        // "Yes" deletes the file, its MediaStore row and its list row.
        list.option("second", "Delete")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion runs in the background, so the test waits for the row to go.
        await { list.titles().size == 2 }
        assertEquals(listOf("first", "third"), list.titles())
        assertFalse(second.exists())
        assertEquals(0, mediaRows(second))
        // Deleting the rest, the last one too, ends on the empty view.
        for (title in listOf("third", "first")) {
            list.option(title, "Delete")
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            await { !list.titles().contains(title) }
        }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_message_textview).visibility)
    }

    @Test
    fun selectionModeCountsSelectsAllAndLeavesOnBack() {
        val list = openVideosList("first", "second", "third")
        // Select enters selection mode with that row's checkbox shown and checked, and the title
        // counts 1.
        list.option("second", "Select")
        assertEquals("Selected 1", list.title())
        assertTrue(list.row("second").findViewById<CheckBox>(R.id.video_select_checkbox).run { isShown && isChecked })
        // In selection mode a row tap selects rather than plays.
        list.row("first").tap()
        assertEquals("Selected 2", list.title())
        list.tap(R.id.item_select_all)
        assertEquals("Selected 3", list.title())
        // Back leaves selection mode first, then closes the screen.
        list.onBackPressedDispatcher.onBackPressed()
        // Back is dispatched through the looper. The first press only leaves selection mode.
        passTime()
        assertEquals("My Videos", list.title())
        assertFalse(list.isFinishing)
        list.onBackPressedDispatcher.onBackPressed()
        passTime()
        assertTrue(list.isFinishing)
    }

    @Test
    fun deletingTheSelectedVideosAsksThenShowsProgress() {
        val list = openVideosList("first", "second", "third")
        // Edit enters selection mode with nothing selected.
        list.tap(R.id.item_edit)
        assertEquals("Selected 0", list.title())
        // Nothing selected: a toast, no question.
        list.findViewById<View>(R.id.item_delete).performClick()
        assertEquals("No items selected.", ShadowToast.getTextOfLatestToast())
        list.row("first").performClick()
        list.row("third").tap()
        list.findViewById<View>(R.id.item_delete).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running pending tasks without advancing time shows the LoadingDialog while the deletion
        // is still going.
        passTime(0)
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        await { list.titles() == listOf("second") }
        assertFalse(saved("first").exists())
        assertFalse(saved("third").exists())
        // A finished batch delete also leaves selection mode.
        assertEquals("My Videos", list.title())
    }

    /** A list item, and the server's mail reply, travel in a parcel as a bundle or intent carries them. */
    @Test
    fun itemsCrossAParcelAndHoldNoFileDescriptors() {
        // date is left unset to check that null survives the round trip.
        val item = VideosListModel().apply { title = "Trip"; files = arrayOf(saved("Trip")) }
        // The parcel is rewound before reading. Otherwise createFromParcel would start past the
        // written data.
        val parcel = Parcel.obtain().apply { item.writeToParcel(this, 0); setDataPosition(0) }
        val copy = VideosListModel.CREATOR.createFromParcel(parcel)
        assertEquals("Trip", copy.title)
        assertNull(copy.date)
        assertEquals(listOf(saved("Trip")), copy.files!!.toList())
        // 0 means the parcel holds no file descriptors.
        assertEquals(0, item.describeContents())
        // The reply is written as a boolean then a string, the order this test expects
        // ResponseSentMail's CREATOR to read.
        val reply = Parcel.obtain().apply { writeValue(true); writeString("session"); setDataPosition(0) }
        assertEquals(0, ResponseSentMail.CREATOR.createFromParcel(reply).describeContents())
    }
}
