/*
 * Lists the saved videos found by a content-resolver query and lets the user play, edit, share,
 * repost, inspect or delete them. onCreate builds the toolbar, list and listeners, then loadVideos
 * fills videoItems in a BackgroundTask and hands the result to the adapter through onLoadStarted
 * and onLoadDone. videoItems and the adapter hold the same items in the same order, so an adapter
 * position indexes videoItems directly for play, options, info and single deletes. Edit mode swaps
 * the menu groups and home icon and drives multi-select deletion, and back navigation leaves edit
 * mode before it ends the screen.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.model.VideosListModel
import com.garlevan.addsoundtovideo.view.EmptyRecyclerView

import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import unnamed.transitToActivity
import unnamed.AdManager
import unnamed.SimpleDialog
import unnamed.AppLogger
import unnamed.AudioUriProvider
import unnamed.BackgroundTask
import unnamed.AppConfig
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.ContextColors
import unnamed.DialogActionListener
import unnamed.FileUtils
import unnamed.InterstitialAdListener
import unnamed.ItemClickListener
import unnamed.LoadingDialog
import unnamed.MediaInfoUtils
import unnamed.VideoUiUtils
import unnamed.OptionItem
import unnamed.OptionsAdapter
import unnamed.RepostUtils
import unnamed.ImageFilterUtils
import unnamed.ShareUtils
import unnamed.ToastHelper
import unnamed.VideoListAdapter
import unnamed.ViewClipper

class VideosListActivity : BaseActivity() {

    companion object {
        /**
         * Log tag taken from the class's canonical name; used for click and dialog-dismiss
         * logging.
         */
        private val TAG = VideosListActivity::class.java.canonicalName
    }

    /**
     * Kept from onCreateOptionsMenu so edit-mode changes can switch menu groups later; null until
     * the menu is first created, so the ?. calls before then only change the editing flag and
     * title.
     */
    private var optionsMenu: Menu? = null
    /**
     * Holds the progress dialog of the delete currently running; each delete replaces it, and the
     * start, done and failed handlers show or dismiss whatever it holds at that moment.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * The dialog currently shown (options or info), kept so an option click can dismiss it and
     * onDestroy can close it.
     */
    private var dialog: SimpleDialog? = null
    /**
     * Backing list for the adapter; positions reported by the adapter index into it, so both must
     * change together on every removal.
     */
    private var videoItems: ArrayList<VideosListModel> = ArrayList()
    /**
     * True while multi-select edit mode is on; read by onCreateOptionsMenu and back navigation.
     */
    private var editing = false
    /**
     * Checked first on back navigation; when true, back opens MainActivity instead of leaving edit
     * mode or showing an ad.
     */
    private var openMainOnBack = false

    /**
     * Lazy view lookups only work once setContentView has run in onCreate; touching them earlier
     * would find no view.
     */
    private val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.toolbar)
    }

    private val recyclerView: EmptyRecyclerView by lazy {
        findViewById<EmptyRecyclerView>(R.id.recycler_view)
    }

    /**
     * Created on first use; setupRecyclerView attaches it and the listeners and load callbacks
     * reuse this single instance.
     */
    private val videoAdapter: VideoListAdapter by lazy {
        VideoListAdapter()
    }

    private val progressBar: ProgressBar by lazy {
        findViewById<ProgressBar>(R.id.pb_loading)
    }

    private val emptyMessageView: TextView by lazy {
        findViewById<TextView>(R.id.empty_message_textview)
    }

    private val bannerView: FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.banner_ad_view)
    }

    /**
     * One ad manager per activity; its pause, resume and destroy calls are tied to the matching
     * lifecycle callbacks below.
     */
    private val adHelper: AdManager by lazy {
        AdManager.create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the enter animation for this screen, paired with the right-out animation that
        // finishWithTransition uses.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_videos)
        // Styling is applied to the whole decor view once the layout is inflated, using the
        // current app configuration.
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        // Loading starts before the banner is set up; the list and the ad load independently.
        loadVideos()
        setupBanner()
    }

    /**
     * Wires the empty-state view and the adapter callbacks; must run after setupRecyclerView so
     * the attached adapter gets the listeners.
     */
    private fun setupListeners() {
        emptyMessageView.setOnClickListener { view -> onAddClicked(this, view) }
        videoAdapter.setSelectionListener(object : VideoListAdapter.SelectionListener {
            override fun onSelectionChanged(i: Int) {
                // Builds the title from the selection count: with i = 3 it reads the items label
                // followed by " 3", and with i = -1 only the label is shown.
                supportActionBar?.setTitle("${ContextColors.getString(self, R.string.items_label)}${if (i != -1) " $i" else ""}")
            }

            override fun onItemClick(v: View, i: Int) {
                // Logging and playback run inside the block handed to ViewClipper.of(v).then
                // rather than directly in the click.
                ViewClipper.of(v).then {
                    AppLogger.log(TAG, i.toString())
                    playVideo(v, i)
                }
            }

        })
        videoAdapter.setOptionsClickListener(object : VideoListAdapter.OptionsClickListener {
            override fun onOptionsClick(v: View, i: Int) {
                // The options button opens the per-item action dialog for that adapter position.
                showItemOptions(i)
            }
        })
    }

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.view_album, menu)
        optionsMenu = menu
        // Group visibility follows the editing flag, so a menu re-created while editing still
        // shows the editing actions rather than the default ones.
        if (editing) {
            menu.setGroupVisible(R.id.default_menu, false)
            optionsMenu?.setGroupVisible(R.id.editing_menu, true)
        } else {
            menu.setGroupVisible(R.id.default_menu, true)
            optionsMenu?.setGroupVisible(R.id.editing_menu, false)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dialogs are dismissed and the references cleared so nothing keeps the destroyed window
        // alive; the ad manager is released last.
        dialog?.dismiss()
        progressDialog?.dismiss()
        progressDialog = null
        dialog = null
        adHelper.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_delete -> {
                // Multi-delete works on whatever the adapter reports as selected, not on
                // videoItems directly.
                val deleteVideoItems = videoAdapter.getSelectedItems()
                // With at least one selection the confirmation dialog is shown and the method
                // returns false without calling super; deletion only starts from the dialog's
                // positive button.
                if (deleteVideoItems.size >= 1) {
                    confirmDelete { deleteItems(deleteVideoItems) }
                    return false
                }
                // Reached only when nothing is selected; the user gets a short toast and the item
                // falls through to super.
                ToastHelper.makeText(
                    self,
                    getString(R.string.no_items_selected_msg),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // -1 enters edit mode with no item preselected, unlike the options dialog, which
            // passes the tapped position.
            R.id.item_edit -> enterEditMode(-1)
            // Selecting all is delegated to the adapter; the title count updates through the
            // selection listener.
            R.id.item_select_all -> videoAdapter.selectAll()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Ads are paused and resumed with the activity so they follow its visible lifetime.
        adHelper.pause()
    }

    override fun onResume() {
        super.onResume()
        adHelper.resume()
    }

    override fun onBackNavigation() {
        super.onBackNavigation()
        // Branch order matters: an open-main request wins over edit mode, and only when neither
        // applies does back show the interstitial and finish.
        when {
            openMainOnBack -> {
                recyclerView.transitToActivity(
                    Intent(self, MainActivity::class.java)
                )
                finish()
            }

            // While editing, back just leaves edit mode and keeps the screen open.
            editing -> exitEditMode()
            else -> showInterstitialThenFinish()
        }
    }

    private fun setupRecyclerView() {
        recyclerView.apply {
            // Orientation 1 is RecyclerView's vertical layout; the divider uses the same
            // orientation so separators sit between rows.
            val linearLayoutManager = LinearLayoutManager(self, 1, false)
            addItemDecoration(
                DividerItemDecoration(
                    self,
                    linearLayoutManager.orientation
                ).apply {
                    // The divider drawable is force-unwrapped; a missing drawable would throw here
                    // during onCreate.
                    setDrawable(
                        ContextColors.getDrawable(
                            self,
                            R.drawable.background
                        )!!
                    )
                }
            )
            itemAnimator = DefaultItemAnimator()
            layoutManager = linearLayoutManager
            adapter = videoAdapter
        }
    }

    /**
     * Restores the default title, return-arrow icon and menu group, then clears the adapter's
     * selection; both delete-done handlers call it as well as back navigation.
     */
    private fun exitEditMode() {
        editing = false
        supportActionBar?.setTitle(getString(R.string.saved_videos_label))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
        optionsMenu?.setGroupVisible(R.id.default_menu, true)
        optionsMenu?.setGroupVisible(R.id.editing_menu, false)
        videoAdapter.clearSelection()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // Enables the home button as an up indicator; back handling decides what a press does,
        // based on the flags above.
        supportActionBar?.let { it ->
            it.setDisplayShowHomeEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
            it.setTitle(ContextColors.getString(self, R.string.saved_videos_label))
        }
    }

    private fun setupBanner() {
        // The banner container is shown only once an ad loads and hidden again when loading fails
        // or the ad closes.
        adHelper.loadBanner(
            bannerView,
            object : BannerAdListener() {
                override fun onAdFailed(t: String?) {
                    super.onAdFailed(t)
                    bannerView.visibility = View.GONE
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    bannerView.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    bannerView.visibility = View.VISIBLE
                }
            }
        )
        ViewClipper.registerForBroadCast(bannerView)
    }

    private fun finishWithTransition() {
        // The exit animation must be set before finish so the closing transition uses it.
        overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
        finish()
    }

    /**
     * i is an adapter position and indexes videoItems directly, relying on both lists sharing
     * order; the file path goes to the player as a string extra.
     */
    private fun playVideo(v: View, i: Int) {
        videoItems[i].let {
            v.transitToActivity(
                Intent(self, VideoPlayerActivity::class.java).putExtra(
                    "video_file_input_path",
                    it.filePath
                )
            )
        }
    }

    /**
     * Opened from the empty-state message, so with no saved videos a tap on the message leads to
     * picking a video.
     */
    private fun onAddClicked(activity: VideosListActivity, view: View) {
        view.transitToActivity(
            Intent(
                activity,
                VideoSelectionActivity::class.java
            )
        )
    }

    /**
     * The activity finishes from any of three callbacks: after the ad closes, or when it fails to
     * show or to load, so leaving does not depend on an ad appearing.
     */
    private fun showInterstitialThenFinish() {
        adHelper.showInterstitial(
            self,
            callback = object : InterstitialAdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    finishWithTransition()
                }

                override fun onAdFailedToShow(e: String?) {
                    super.onAdFailedToShow(e)
                    finishWithTransition()
                }

                override fun onAdFailedToLoad(d: String?) {
                    super.onAdFailedToLoad(d)
                    finishWithTransition()
                }
            }
        )
    }

    /**
     * Refused with a toast when the list is empty. pos is passed to startSelection as the item to
     * preselect, with -1 meaning none.
     */
    private fun enterEditMode(pos: Int) {
        if (videoItems.size >= 1) {
            optionsMenu?.setGroupVisible(R.id.default_menu, false)
            optionsMenu?.setGroupVisible(R.id.editing_menu, true)
            editing = true
            videoAdapter.startSelection(pos, 0)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_exit)
            // The title starts at the selected count: 1 from the options dialog, 0 from the menu.
            supportActionBar?.setTitle("${ContextColors.getString(self, R.string.items_label)} ${videoAdapter.getSelectedItems().size}")
        } else {
            ToastHelper.makeText(
                self,
                resources.getString(R.string.there_no_item_msg),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a yes/no dialog; u runs only from the positive button, so a negative answer or
     * dismissal deletes nothing.
     */
    private fun confirmDelete(u: (() -> Unit)?) {
        SimpleDialog
            .create(self)
            .apply {
                setMessage(ContextColors.getString(self, R.string.delete_item_selected_msg))
                setPositiveText(ContextColors.getString(self, R.string.yes_label))
                setNegativeText(ContextColors.getString(self, R.string.no_label))
                setListener(
                    object : DialogActionListener {
                        override fun onPositiveClick(dialog: DialogInterface?) {
                            super.onPositiveClick(dialog)
                            u?.invoke()
                        }
                    }
                )
                build()
                show()
            }
    }

    /**
     * Deletes several videos in a BackgroundTask, reporting progress through the shared
     * progressDialog and finishing UI work in onDeleteDone or onDeleteFailed via runOnUiThread.
     */
    private fun deleteItems(deleteItems: ArrayList<VideosListModel>) {
        progressDialog = LoadingDialog.create(
            self,
            getString(R.string.deleting_label),
            false
        ).build().also {
            // Cancelling the dialog resets deleteDialogShowing, while dismissing only logs.
            it?.setTextSize(15F)
            // Cancelling resets deleteDialogShowing. Dismissing only logs.
            it?.setOnCancelListener(::onDismissListDialog)
            it?.setOnDismissListener(::logDismissListDialog)
        }
        object : BackgroundTask() {
            override fun doInBackground() {
                // Files are processed in selection order and progress counts files handled so far:
                // with 3 items the dialog receives 1, 2 and then 3.
                deleteItems.forEachIndexed { i, model ->
                    File(model.filePath.toString()).let { file ->
                        FileUtils.deleteFromMediaStore(
                            self,
                            file
                        ) { result: FileUtils.DeleteResult, e: Exception? ->
                            when (result) {
                                // A successful delete removes the model from videoItems right
                                // away; an EXCEPTION result rethrows the reported error wrapped in
                                // a new Exception, and any other result leaves the list unchanged.
                                FileUtils.DeleteResult.SUCCESS -> videoItems.remove(model)
                                FileUtils.DeleteResult.EXCEPTION -> throw Exception(e)
                                else -> {}
                            }
                        }
                    }
                    publishProgress(i + 1)
                }
            }

            override fun onProgress(n: Int) {
                progressDialog?.setProgress(n)
                AppLogger.log(
                    "THREAD_PROGRESS_WORKING",
                    n.toString()
                )
            }

            override fun onError(e: Exception) {
                // UI callbacks from the task are routed through runOnUiThread before touching
                // dialogs or views.
                runOnUiThread { onDeleteFailed(this@VideosListActivity) }
            }

            override fun onComplete() {
                // The same list passed in is handed to onDeleteDone so it can remove these models
                // from the adapter.
                runOnUiThread { onDeleteDone(this@VideosListActivity, deleteItems) }
            }

            override fun onPreExecute() {
                runOnUiThread { onDeleteStarted(this@VideosListActivity) }
            }
        }.start()
    }

    /**
     * Single-video counterpart of deleteItems, started from the options dialog; position
     * identifies the row to drop once deletion completes.
     */
    private fun deleteVideo(
        videoFilePath: String,
        position: Int
    ) {
        progressDialog = LoadingDialog.create(
            self,
            getString(R.string.deleting_label),
            false
        ).build().also {
            it?.setTextSize(15F)
            it?.setOnCancelListener(::onDismissVideoDialog)
            it?.setOnDismissListener(::logDismissVideoDialog)
        }
        object : BackgroundTask() {
            override fun doInBackground() {
                // Only an EXCEPTION result is acted on here; videoItems is changed later in
                // onVideoDeleteDone by position, not in the callback.
                File(videoFilePath.toString()).let { file ->
                    FileUtils.deleteFromMediaStore(
                        self,
                        file
                    ) { result: FileUtils.DeleteResult, e: Exception? ->
                        when (result) {
                            FileUtils.DeleteResult.EXCEPTION -> throw Exception(e)
                            else -> {}
                        }
                    }
                }
                // A single file always reports progress 1 once the delete call returns.
                publishProgress(1)
            }

            override fun onProgress(n: Int) {
                progressDialog?.setProgress(n)
            }

            override fun onError(e: Exception) {
                runOnUiThread { onVideoDeleteFailed(this@VideosListActivity) }
            }

            override fun onComplete() {
                runOnUiThread { onVideoDeleteDone(this@VideosListActivity, position) }
            }

            override fun onPreExecute() {
                runOnUiThread { onVideoDeleteStarted(this@VideosListActivity) }
            }
        }.start()
    }

    /**
     * Wraps the single delete in the same yes/no confirmation used for multi-delete.
     */
    private fun confirmDeleteVideo(videoFilePath: String, position: Int) {
        confirmDelete {
            deleteVideo(videoFilePath, position)
        }
    }

    private fun showItemOptions(position: Int) {
        SimpleDialog(self)
            .apply {
                setTitle(ContextColors.getString(self, R.string.take_action_label))
                setView(createOptionsView(position))
                build()
                show()
                // Stored so a choice in the options list can dismiss this dialog and onDestroy can
                // close it.
                this@VideosListActivity.dialog = this
            }
    }

    /**
     * Queries the media store for rows whose path contains the /SongToVideo/ folder, newest first
     * by date_added, and turns every row whose file still exists on disk into a list model.
     */
    private fun loadVideos() {
        object : BackgroundTask() {
            override fun doInBackground() {
                val uri = AudioUriProvider.getUri()
                val projection = arrayOf("_id", "title", "_data", "datetaken", "_size")
                // The like pattern wraps the folder in % wildcards so any path containing that
                // segment matches, at any depth.
                val cursor: Cursor? = contentResolver.query(
                    uri,
                    projection,
                    "_data like ? ",
                    arrayOf("%/SongToVideo/%"),
                    "date_added DESC"
                )
                // An empty or null cursor skips the loop, leaving videoItems empty so onLoadDone
                // shows the empty view.
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndexOrThrow: Int =
                        cursor.getColumnIndexOrThrow("_id")
                    val columnIndexOrThrow2: Int =
                        cursor.getColumnIndexOrThrow("title")
                    val columnIndexOrThrow3: Int =
                        cursor.getColumnIndexOrThrow("datetaken")
                    val columnIndexOrThrow4: Int =
                        cursor.getColumnIndexOrThrow("_data")
                    val columnIndexOrThrow5: Int =
                        cursor.getColumnIndexOrThrow("_size")
                    do {
                        val filePath = cursor.getString(columnIndexOrThrow4)
                        // Rows whose file is gone are skipped, so the list can hold fewer items
                        // than the cursor has rows.
                        if (File(filePath.toString()).exists()) {
                            val trackId = cursor.getInt(columnIndexOrThrow)
                            val title = cursor.getString(columnIndexOrThrow2)
                            cursor.getLong(columnIndexOrThrow3)
                            val videoFileSize =
                                cursor.getLong(columnIndexOrThrow5)
                            // A MediaMetadataRetriever is opened per file to read width and height
                            // and released right after, before the model is built.
                            val media =
                                MediaMetadataRetriever().apply {
                                    setDataSource(filePath)
                                }
                            val videoHeight: String? =
                                media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            val videoWidth: String? =
                                media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            media.release()
                            videoItems.add(
                                VideosListModel().apply {
                                    id = trackId
                                    this.title = title
                                    // The shown date comes from the file's last-modified time on
                                    // disk, not from a cursor column.
                                    date = Date(File(filePath).lastModified())
                                    this.filePath = filePath
                                    thumbnailPath = filePath
                                    duration = (
                                        VideoUiUtils.formatVideoDurationHms(
                                            self,
                                            Uri.parse(filePath)
                                        )
                                    )
                                    // Resolution joins the two metadata strings: width 1920 and
                                    // height 1080 give "1920x1080".
                                    resolution = "${videoWidth}x${videoHeight}"
                                    size = FileUtils.formatFileSize(videoFileSize)
                                }
                            )
                        }
                    } while (cursor.moveToNext())
                }
                // The cursor is closed after the loop, on the path where the query returned one.
                cursor?.close()
            }

            override fun onError(e: Exception) {
                AppLogger.log("ERROR", e.message)
                runOnUiThread {
                    // On failure the screen still leaves the loading state, showing an empty list
                    // with the empty-state message.
                    onLoadFailed(this@VideosListActivity)
                }
            }

            override fun onComplete() {
                AppLogger.log(
                    "LOAD_VIDEOS_FINISH",
                    videoItems.isNotEmpty().toString()
                )
                // videoItems is fully built by this point; onLoadDone passes it to the adapter on
                // the UI thread.
                runOnUiThread { onLoadDone(this@VideosListActivity) }
            }

            override fun onProgress(n: Int) = Unit

            override fun onPreExecute() {
                // Runs first so the progress bar is shown and both lists are cleared before the
                // query fills videoItems.
                runOnUiThread { onLoadStarted(this@VideosListActivity) }
            }
        }.start()
    }

    /**
     * A failed multi-delete only closes the progress dialog; edit mode and the current selection
     * stay as they were.
     */
    private fun onDeleteFailed(activity: VideosListActivity) {
        activity.progressDialog?.dismiss()
    }

    /**
     * Finishes a multi-delete on the UI thread: closes the dialog, leaves edit mode, removes the
     * deleted models from the list and the adapter, and attaches the empty view when nothing
     * remains.
     */
    private fun onDeleteDone(
        activity: VideosListActivity,
        deleteItems: ArrayList<VideosListModel>
    ) {
        activity.progressDialog?.dismiss()
        activity.exitEditMode()
        AppLogger.log(
            "LOAD_VIDEOS_FINISH",
            activity.videoItems.isNotEmpty().toString()
        )
        // Models already removed during the background loop are simply absent here, so removeAll
        // changes nothing for them.
        activity.videoItems.removeAll(deleteItems)
        activity.videoAdapter.removeItems(deleteItems)
        if (activity.videoItems.isEmpty()) {
            activity.emptyMessageView.let {
                activity.recyclerView.emptyView = (
                    it
                )
            }
        }
        // Called in both cases so the list switches between rows and the empty message after
        // removal.
        activity.recyclerView.refreshEmptyState()
    }

    private fun onDeleteStarted(activity: VideosListActivity) {
        // deleteDialogShowing is true while the progress dialog is up. The cancel listeners set it
        // back to false.
        activity.deleteDialogShowing = true
        activity.progressDialog?.show()
    }

    private fun onVideoDeleteFailed(activity: VideosListActivity) {
        activity.progressDialog?.dismiss()
    }

    /**
     * Removes the row at position from videoItems and from the adapter in the same call, keeping
     * both in the same order for later positions.
     */
    private fun onVideoDeleteDone(
        activity: VideosListActivity,
        position: Int
    ) {
        activity.progressDialog?.dismiss()
        activity.exitEditMode()
        activity.videoItems.removeAt(position)
        activity.videoAdapter.removeItem(position)
        if (activity.videoItems.isEmpty()) activity.emptyMessageView.let {
            activity.recyclerView.emptyView = (
                it
            )
        }
        activity.recyclerView.refreshEmptyState()
    }

    /**
     * Marks the delete dialog as showing, then shows it; paired with onVideoDeleteFailed and
     * onVideoDeleteDone, which dismiss it.
     */
    private fun onVideoDeleteStarted(activity: VideosListActivity) {
        activity.deleteDialogShowing = true
        activity.progressDialog?.show()
    }

    /**
     * Passing null to setItems leaves the adapter with no rows, and the empty-state view is
     * attached so the user sees the message instead of a blank list.
     */
    private fun onLoadFailed(activity: VideosListActivity) {
        activity.recyclerView.visibility = View.VISIBLE
        activity.progressBar.visibility = View.GONE
        activity.videoAdapter.setItems(null)
        activity.recyclerView.emptyView = activity.emptyMessageView
        activity.recyclerView.refreshEmptyState()
    }

    /**
     * With no items the adapter is left as cleared by onLoadStarted, and the empty view is attached
     * instead.
     */
    private fun onLoadDone(activity: VideosListActivity) {
        // Here the adapter receives the same list instance the activity keeps, so later removals
        // are applied to both sides separately.
        if (activity.videoItems.isNotEmpty()) {
            activity.videoAdapter.setItems(activity.videoItems)
        } else {
            activity.recyclerView.emptyView = activity.emptyMessageView
        }
        activity.recyclerView.refreshEmptyState()
        activity.recyclerView.visibility = View.VISIBLE
        activity.progressBar.visibility = View.GONE
    }

    /**
     * Hides the list and shows the spinner; clearing videoItems here means a repeated load starts
     * from an empty list rather than appending.
     */
    private fun onLoadStarted(activity: VideosListActivity) {
        activity.recyclerView.visibility = View.GONE
        activity.progressBar.visibility = View.VISIBLE
        activity.videoAdapter.clear()
        activity.videoItems.clear()
    }

    /**
     * Builds an info dialog for the item at pos from the file on disk, not from the cached model
     * fields apart from the path.
     */
    private fun showVideoInfo(pos: Int) {
        val model = videoItems[pos]
        val infoDialog = SimpleDialog(self)
        infoDialog.setTitle(ContextColors.getString(self, R.string.info_label))
        val layout = FrameLayout(self)
        val textView = TextView(self)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text fills the dialog's width and
        // wraps its height.
        textView.layoutParams = FrameLayout.LayoutParams(-1, -2)
            .apply {
                topMargin = layout.resources.getDimensionPixelSize(R.dimen._10sdp)
            }
        textView.background = ContextColors.getDrawable(self, R.drawable.background)
        ImageFilterUtils.applyStyle(
            self,
            textView,
            AppConfig.current()
        )
        val file = File(model.filePath.toString())
        var directorySize = 0L
        // For a directory the size is the sum of its direct children's lengths, one level deep; a
        // regular file uses its own length.
        if (file.isDirectory) {
            file.listFiles()?.forEach { children ->
                directorySize += children.length()
            }
        }
        textView.setLineSpacing(1.0f, 1.6f)
        val siz = layout.resources.getDimensionPixelSize(R.dimen._12sdp)
        textView.setPadding(
            siz,
            siz,
            siz,
            siz
        )
        textView.setTextColor(getColor(R.color.textTintColor))
        textView.textSize = 14.0f
        // The text lists name without extension, parent folder, last-modified date, formatted size
        // and type, then resolution for files or child count for folders.
        textView.text = StringBuilder()
            .append("Name : ")
            .append(FileUtils.removeExtension(file.name))
            .append("\nLocation : ")
            .append(file.parent)
            .append("\nCreated At : ")
            .append(VideoUiUtils.formatDate(file.lastModified()))
            .append("\nSize : ")
            .append(FileUtils.formatFileSize(if (!file.isDirectory) file.length() else directorySize))
            .append("\nType : ")
            .append(
                if (file.isDirectory) {
                    "Folder"
                } else {
                    // Extension is lowercased with the root locale, so "MP4" shows as "mp4"
                    // regardless of device language.
                    FileUtils.getExtension(file.absolutePath).lowercase(Locale.ROOT)
                }
            )
            .append(
                if (!file.isDirectory && file.isFile) {
                    val videoRes = MediaInfoUtils.getVideoResolution(file, self)
                    "\nResolution : (" + videoRes.first + "x" + videoRes.second
                } else {
                    ""
                }
            )
            .append(
                if (file.isDirectory) {
                    "\nItems : (" + file.listFiles()?.size
                } else {
                    ""
                }
            )
            .append(')')
            .toString()
        layout.addView(textView)
        infoDialog.setView(layout)
        infoDialog.build()
        infoDialog.show()
        // Replaces the stored dialog reference so onDestroy dismisses the info dialog.
        dialog = infoDialog
    }

    /**
     * Inflates the action list for the item at pos; the model is captured once, so every option
     * works on the path read when the dialog was opened.
     */
    private fun createOptionsView(pos: Int, callback: (() -> Unit)? = null): View {
        val model = videoItems[pos]
        val optionsView = LayoutInflater
            .from(self)
            .inflate(
                R.layout.video_opt_layout,
                null
            )
        // The options appear in insertion order: play, edit, share, repost, select, delete, info.
        val list: ArrayList<OptionItem> = ArrayList()
        optionsView
            .findViewById<RecyclerView>(R.id.recycler_view)
            .apply {
                val linearLayoutManager = LinearLayoutManager(self, 1, false)
                addItemDecoration(
                    DividerItemDecoration(
                        self,
                        linearLayoutManager.orientation
                    ).apply {
                        setDrawable(
                            ContextColors.getDrawable(
                                self,
                                R.drawable.background
                            )!!
                        )
                    }
                )
                layoutManager = linearLayoutManager
                adapter = OptionsAdapter()
                    .apply {
                        setItems(
                            list.apply {
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_play,
                                        ContextColors.getString(
                                            self,
                                            R.string.play_video_label
                                        ),
                                        R.drawable.ic_play
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_edit,
                                        ContextColors.getString(
                                            self,
                                            R.string.edit_label
                                        ),
                                        R.drawable.ic_edit
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_share,
                                        ContextColors.getString(
                                            self,
                                            R.string.share_label
                                        ),
                                        R.drawable.ic_share
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_repost,
                                        ContextColors.getString(
                                            self,
                                            R.string.repost_label
                                        ),
                                        R.drawable.ic_repost
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_select,
                                        ContextColors.getString(
                                            self,
                                            R.string.select_label
                                        ),
                                        R.drawable.ic_check_mark_multiple
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_remove,
                                        ContextColors.getString(
                                            self,
                                            R.string.delete_label
                                        ),
                                        R.drawable.ic_delete
                                    )
                                )
                                list.add(
                                    OptionItem(
                                        R.id.option_menu_info,
                                        ContextColors.getString(
                                            self,
                                            R.string.info_label
                                        ),
                                        R.drawable.ic_info
                                    )
                                )
                            }
                        )
                        setOnItemClickListener(object : ItemClickListener<Int> {
                            // option is the id of the chosen OptionItem and selects the branch
                            // below.
                            override fun onItemClick(view: View, i: Int, option: Int?) {
                                val mediaPath: String = model.filePath.toString()
                                // The options dialog is dismissed and its reference cleared before
                                // acting, so an action that opens a new dialog can store it in the
                                // same field.
                                this@VideosListActivity.dialog?.dismiss()
                                this@VideosListActivity.dialog = null
                                when (option) {
                                    R.id.option_menu_play -> playVideo(view, pos)
                                    // The edit screen receives the path as a parsed Uri under
                                    // "video_file_uri", unlike playback, which receives the plain
                                    // path string.
                                    R.id.option_menu_edit -> view.transitToActivity(
                                        Intent(
                                            self,
                                            EditVideoActivity::class.java
                                        ).putExtra(
                                            "video_file_uri",
                                            Uri.parse(mediaPath)
                                        )
                                    )

                                    R.id.option_menu_share -> ShareUtils.shareFile(
                                        self,
                                        mediaPath,
                                        "video/*",
                                        this@VideosListActivity.resources.getString(R.string.share_vid_via_label)
                                    )

                                    R.id.option_menu_repost -> RepostUtils.repost(
                                        self,
                                        "video/*",
                                        mediaPath
                                    )

                                    // Enters edit mode with this row preselected, which is why the
                                    // title then starts at 1.
                                    R.id.option_menu_select -> enterEditMode(pos)
                                    // Deletion goes through the yes/no confirmation and then
                                    // removes this position from the list.
                                    R.id.option_menu_remove -> confirmDeleteVideo(
                                        mediaPath,
                                        pos
                                    )

                                    R.id.option_menu_info -> showVideoInfo(pos)
                                }
                            }
                        })
                    }
            }
        return optionsView
    }

    /**
     * Cancel listener for the multi-delete progress dialog; it only clears the showing flag.
     */
    private fun onDismissListDialog(dialog: DialogInterface) {
        deleteDialogShowing = false
    }

    private fun logDismissListDialog(dialog: DialogInterface) {
        AppLogger.debug(TAG, "setOnDismissListener ")
    }

    /**
     * Cancel listener for the single-delete progress dialog; clears the same flag as the
     * multi-delete one.
     */
    private fun onDismissVideoDialog(dialog: DialogInterface) {
        deleteDialogShowing = false
    }

    /**
     * Dismiss listener for the single-delete dialog; only writes a debug log line.
     */
    private fun logDismissVideoDialog(dialog: DialogInterface) {
        AppLogger.debug(TAG, "setOnDismissListener")
    }

    private var deleteDialogShowing = false
}
