/*
 * Drives the screen where a picked video is trimmed, optionally paired with a song, and sent on to
 * ExportVideoActivity. onCreate sizes the trimmer view, sets the title by edit mode, wires the
 * buttons, hands the trimmer the URI from the intent and loads a banner. onResume registers the
 * activity with the app, so a song chosen in SongsLibraryActivity comes back through
 * onMusicSelected and setSelectedMusic. The done item pauses audio and asks the trimmer for its
 * range, and the onVideoReady callback packs the range into an intent using the keys in Args. Ads
 * run alongside: an interstitial on back, on export and on song removal, a rewarded ad behind the
 * watermark dialog, and a bouncing ad icon in the toolbar; the song choice lives in the app
 * object, so removal clears it there and then redraws from it.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.services.SongToVideoService
import com.garlevan.addsoundtovideo.trimmer.VideoTrimmerView
import com.garlevan.addsoundtovideo.ui.model.MusicData
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import java.io.File
import unnamed.AdSettings
import unnamed.AdManager
import unnamed.SimpleDialog
import unnamed.AppConfig
import unnamed.AppLogger
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.DialogActionListener
import unnamed.EditMode
import unnamed.ExportListener
import unnamed.FileUtils
import unnamed.ImageFilterUtils
import unnamed.transitToActivity
import unnamed.ContextColors
import unnamed.AdReward
import unnamed.RewardedAdListener
import unnamed.SelectionListener
import unnamed.ToastHelper
import unnamed.AppPreferences
import unnamed.VideoUiUtils
import unnamed.ViewClipper

/**
 * Acts as the trimmer's listener, registered in setupListeners, and as the export listener; most
 * interface callbacks land here.
 */
class EditVideoActivity : BaseActivity(), SelectionListener,
    ExportListener {

    /**
     * Resolved on first use through AppProvider, which returns the app singleton; the selected
     * music, the edit mode and the music listener all go through it.
     */
    private val app: SongToVideoApp by lazy { AppProvider() }
    /**
     * One ad manager per screen; onPause, onResume and onDestroy forward the lifecycle to it, and
     * the nested callback classes reach it through the activity.
     */
    private val adsManager by lazy { AdManager.create(this) }

    private val toolbar by lazy {
        this.findViewById<com.garlevan.addsoundtovideo.view.CenteredToolbar>(
            R.id.toolbar
        )
    }

    /**
     * Inflated without a parent so it can become the action view of the ad menu item; the bounce
     * animation and the tap listener are both attached to this same instance.
     */
    private val animatedAdView by lazy {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.animated_ad_view, null) as ImageView
    }

    private val optContainer by lazy { findViewById<LinearLayout>(R.id.opt_container) }
    private val videoTrimmerView by lazy { findViewById<VideoTrimmerView>(R.id.video_trimmer_view) }
    private val musicIcon by lazy { findViewById<ImageView>(R.id.music_icon) }
    private val addSongButton by lazy { findViewById<TappableButton>(R.id.add_song_button) }
    private val removeSongButton by lazy { findViewById<TappableButton>(R.id.remove_song_button) }
    private val musicNameText by lazy { findViewById<TextView>(R.id.music_name_text) }
    private val bannerAdView by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    /**
     * Holds the path of the last non-null song given to setSelectedMusic; the null branch leaves
     * it unchanged.
     */
    private var selectedSongPath: String? = null
    /**
     * Kept so onDestroy can stop the endlessly repeating bounce.
     */
    private var adBounce: YoYo.YoYoString? = null

    /**
     * Function object used by the app lazy delegate; invoking it returns SongToVideoApp.instance.
     */
    object AppProvider : () -> SongToVideoApp {
        override fun invoke(): SongToVideoApp = SongToVideoApp.instance
    }

    /**
     * Runs super's handling first, then an interstitial whose callbacks close the screen.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        showInterstitialAd()
    }

    /**
     * Left empty, like onVideoError, onVideoPrepared and onRangeChanged: the interfaces require
     * them and this screen takes no action on them.
     */
    override fun onStarted() {}

    override fun onVideoError(what: Int, extra: Int) {}

    override fun onVideoPrepared() {}

    /**
     * The intent is ignored; the song is read back from the app, where the library screen left the
     * choice.
     */
    override fun onMusicSelected(intent: Intent?) {
        setSelectedMusic(app.getSelectedMusic())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_edit_video)
        ImageFilterUtils.applyStyle(self, window.decorView, AppConfig.current())
        // A failure to start the bounce is only printed, so the rest of setup still runs.
        try {
            adBounce = YoYo.with(Techniques.Bounce)
                .duration(700)
                .repeat(YoYo.INFINITE)
                .playOn(animatedAdView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // setupListeners registers this activity on the trimmer before loadVideoFromIntent gives
        // the trimmer its URI.
        measureLayoutHeights()
        setupActionBar()
        setupListeners()
        loadVideoFromIntent()
        setupBannerAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        // Item id 0 is looked up again just below to attach the bouncing icon as its action view;
        // its visibility follows AdSettings.
        menu.add(0, 0, 0, resources.getString(R.string.ad_flag))
            .setIcon(R.drawable.ic_ads)
            .setVisible(AdSettings.isAdFlagVisible())
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.findItem(0).actionView = animatedAdView
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Audio is paused, ads released and the music selection listener cleared after super.
     */
    override fun onDestroy() {
        super.onDestroy()
        videoTrimmerView.pauseAudio()
        adBounce?.stop()
        // The ad posted by a tap on the ad icon is dropped with the screen.
        mainHandler.removeCallbacksAndMessages(null)
        adsManager.destroy()
        app.setMusicSelectionListener(null)
    }

    /**
     * Only the done item is handled here; every item, done included, still passes on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_done) {
            confirmTrim()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        videoTrimmerView.pauseAudio()
        adsManager.pause()
    }

    /**
     * Offers a rewarded ad; the action passed in only hides the watermark in the trimmer, while
     * the stored preference is set by RewardAdCallback.
     */
    override fun onRemoveWatermark(v: View) {
        showRewardAdDialog(
            description = ContextColors.getString(self, R.string.watermark_remove_msg)
        ) {
            videoTrimmerView.setWatermarkHidden(true)
        }
    }

    /**
     * Re-registers for song picks on every resume, since onDestroy clears the listener. While the
     * export service runs, this screen forwards to the export screen and closes instead of staying
     * open.
     */
    override fun onResume() {
        super.onResume()
        adsManager.resume()
        app.setMusicSelectionListener(this)
        if (SongToVideoService.isRunning()) {
            openActivityAndFinish(targetClass = ExportVideoActivity::class.java)
        }
    }

    override fun onRangeChanged(thumbIndex: Int, percentage: Float) {}

    override fun onVideoReady(
        uri: Uri?,
        startDuration: Long,
        endDuration: Long,
        totalDuration: Long,
        isMusicFound: Boolean,
        videoVolume: Int,
        songVolume: Int
    ) {
        AppLogger.log(
            TAG = "VIDEO_END_DURATION",
            message = "TotalDuration: $totalDuration  StartDuration: $startDuration   EndDuration: $endDuration  isMusic: $isMusicFound videoVolume: $videoVolume songVolume: $songVolume"
        )
        // Example: start 2000, end 10000 gives a value of 10000 -
        // 2000 = 8000.
        val videoFileLength = endDuration - startDuration
        // The interstitial is requested before the export screen starts, and this activity is not
        // finished, so back returns here.
        adsManager.showInterstitial(self)
        val intent = Intent(self, ExportVideoActivity::class.java).apply {
            // Requires a non-null uri, since the !! throws otherwise; only its path string is
            // passed on.
            putExtra(Args.VIDEO_FILE_INPUT_PATH, uri!!.path.toString())
            putExtra(Args.VIDEO_START_DURATION, startDuration)
            putExtra(Args.VIDEO_END_DURATION, endDuration)
            putExtra(Args.VIDEO_FILE_DURATION, videoFileLength)
            putExtra(Args.VIDEO_IS_MUSIC_FOUND, isMusicFound)
            putExtra(Args.VIDEO_VOLUME, videoVolume)
            putExtra(Args.AUDIO_VOLUME, songVolume)
        }
        startActivity(intent)
    }

    /**
     * Finishes right after starting the target, so this screen leaves the back stack.
     */
    private fun openActivityAndFinish(targetClass: Class<*>) {
        val intent = Intent(self, targetClass)
        startActivity(intent)
        finish()
    }

    /**
     * The height left for the trimmer is the display height minus the toolbar, the option bar and
     * a fixed margin.
     */
    private fun measureLayoutHeights() {
        val height = windowManager.defaultDisplay.height
        var toolbarHeight = 0
        var optContainerHeight = 0

        // Each listener removes itself on its first call, so each height is recorded once, from
        // the first layout pass.
        toolbar.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    toolbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    toolbarHeight = toolbar.measuredHeight
                }
            }
        )

        optContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    optContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    optContainerHeight = optContainer.measuredHeight
                }
            }
        )

        // Uses whatever heights the listeners have stored by the time this runs; a height not yet
        // stored counts as 0. Example: display 1920, toolbar 160, option bar 300 and a margin of
        // 240 px give 1920 - 160 - 300 - 240 = 1220.
        optContainer.post {
            val params = videoTrimmerView.layoutParams
            params.height =
                height - toolbarHeight - optContainerHeight - resources.getDimensionPixelSize(
                    R.dimen._80sdp
                )
            videoTrimmerView.layoutParams = params
            videoTrimmerView.requestLayout()
        }
    }

    /**
     * The title follows the app's edit mode: REMOVE shows the remove label, and any other mode
     * shows the add label.
     */
    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(
            if (app.getEditMode() == EditMode.REMOVE) {
                R.string.remove_audio_from_video_label
            } else {
                R.string.add_audio_to_video_label
            }
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
    }

    /**
     * A missing extra gives a null URI, which is passed to the trimmer as is.
     */
    private fun loadVideoFromIntent() {
        val videoUri: Uri? = intent?.getParcelableExtra(Args.VIDEO_FILE_URI)
        videoTrimmerView.setVideoURI(videoUri)
        videoTrimmerView.setWatermarkHidden(AppPreferences.getInstance().isWatermarkRemoved())

        // In REMOVE mode the song controls and the trimmer's volume controls are hidden, so no
        // song can be added.
        if (app.getEditMode() == EditMode.REMOVE) {
            optContainer.visibility = View.GONE
            videoTrimmerView.hideVolumeControls()
        } else {
            optContainer.visibility = View.VISIBLE
        }
    }

    private fun setupListeners() {
        // Starts disabled until setSelectedMusic receives a song. Its tap runs AddSongClickAction,
        // which asks before removing the current song.
        removeSongButton.apply {
            setEnableButton(false)
            setOnClickListener { ViewClipper.of(this).then(AddSongClickAction(this@EditVideoActivity)) }
        }

        addSongButton.apply {
            setOnClickListener { ViewClipper.of(this).then(ChooseSongAction(this@EditVideoActivity)) }
        }

        videoTrimmerView.setVideoInformationVisibility(true)
        videoTrimmerView.setOnK4LVideoListener(this)

        // A tap shows a star burst, then after one second shows an interstitial when the ad
        // network is "fan" in any letter case, otherwise a rewarded ad; the handler in either path
        // calls ViewClipper.clip.
        animatedAdView.setOnClickListener { view ->
            VideoUiUtils.showStarBurst(this, view)
            // Posted on the shared handler, so onDestroy can drop it if the screen goes first.
            mainHandler.postDelayed({
                if (AdSettings.getAdNetwork().equals("fan", ignoreCase = true)) {
                    adsManager.showInterstitial(
                        self,
                        false,
                        SongAdFailureHandler(this@EditVideoActivity)
                    )
                } else {
                    adsManager.showRewardedAd(self, SongAdFailureHandlerAlt(this@EditVideoActivity))
                }
            }, 1000)
        }
    }

    /**
     * The banner container shows only after a load, and hides again on a failure or a click.
     */
    private fun setupBannerAd() {
        adsManager.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdFailed(error: String?) {
                super.onAdFailed(error)
                bannerAdView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerAdView.visibility = View.VISIBLE
            }

            override fun onAdClicked() {
                super.onAdClicked()
                bannerAdView.visibility = View.GONE
            }
        })
        ViewClipper.registerForBroadCast(bannerAdView)
    }

    /**
     * The transition is set before finish so the exit uses these animations.
     */
    private fun closeWithTransition() {
        overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
        finish()
    }

    /**
     * Called from onMusicSelected and after a song is removed. A song enables removal and prepares
     * its audio; null restores the empty label and icon, disables removal and passes null to the
     * trimmer.
     */
    fun setSelectedMusic(musicData: MusicData?) {
        if (musicData != null) {
            selectedSongPath = musicData.path.toString()
            videoTrimmerView.prepareAudio(selectedSongPath)
            musicNameText.text = musicData.title
            musicIcon.setImageResource(R.drawable.ic_music)
            removeSongButton.setEnableButton(true)
        } else {
            musicNameText.text = ContextColors.getString(self, R.string.no_music_added_yet_msg)
            musicIcon.setImageResource(R.drawable.ic_no_music)
            removeSongButton.setEnableButton(false)
            videoTrimmerView.prepareAudio(null)
        }
    }

    private fun showInterstitialAd() {
        // The screen closes only from these three callbacks, so it stays open until the ad manager
        // reports one of them.
        adsManager.showInterstitial(self, callback = object : CallbackAdapter() {
            override fun onSecondary() {
                super.onSecondary()
                closeWithTransition()
            }

            override fun onMessage(msg: String?) {
                super.onMessage(msg)
                closeWithTransition()
            }

            override fun onError(msg: String?) {
                super.onError(msg)
                closeWithTransition()
            }
        })
    }

    /**
     * The action runs only on the yes button, through ConfirmDeleteListener; with a null action,
     * yes does nothing more.
     */
    private fun showDeleteConfirmDialog(action: (() -> Unit)?) {
        val alertDialog = SimpleDialog.create(self)
        alertDialog.setMessage(ContextColors.getString(self, R.string.confirm_delete_music_msg))
        alertDialog.setPositiveText(ContextColors.getString(self, R.string.yes_label))
        alertDialog.setNegativeText(ContextColors.getString(self, R.string.no_label))
        alertDialog.setListener(ConfirmDeleteListener(action))
        alertDialog.build()
        alertDialog.show()
    }

    /**
     * Watch ad hands the dialog and action to WatchAdAction, and no thanks just dismisses; the
     * dialog can also be cancelled without running anything.
     */
    private fun showRewardAdDialog(description: String, action: (() -> Unit)?) {
        val alertDialog = SimpleDialog.create(self)
        val view = LayoutInflater.from(self).inflate(R.layout.ad_reward_layout, null)
        view.findViewById<TextView>(R.id.description_textview).text = description

        val watchAdButton = view.findViewById<TappableButton>(R.id.watch_ad_button)
        watchAdButton.apply {
            setOnClickListener { ViewClipper.of(this).then(WatchAdAction(this@EditVideoActivity, alertDialog, action)) }
        }

        val noThanksButton = view.findViewById<TappableButton>(R.id.no_thanks_button)
        noThanksButton.apply {
            setOnClickListener { ViewClipper.of(this).then(DismissAdAction(alertDialog)) }
        }

        alertDialog.setView(view)
        alertDialog.setCancelable(true)
        alertDialog.build()
        alertDialog.show()
    }

    /**
     * Audio is paused before the trimmer is asked for the chosen range.
     */
    private fun confirmTrim() {
        videoTrimmerView.pauseAudio()
        videoTrimmerView.extractDuration()
    }

    /**
     * Run by the remove button; it confirms and then removes the selected song.
     */
    class AddSongClickAction(private val activity: EditVideoActivity) : () -> Unit {
        override fun invoke() {
            addSongAction()
        }

        /**
         * Video and audio are paused before the dialog or toast appears. With a selection, yes on
         * the dialog runs ExtractAudioAction; with none, a long toast says no music is added yet.
         */
        private fun addSongAction() {
            activity.videoTrimmerView.pauseVideo()
            activity.videoTrimmerView.pauseAudio()
            val selectedMusic = activity.app.getSelectedMusic()
            if (selectedMusic != null) {
                activity.showDeleteConfirmDialog(ExtractAudioAction(activity, selectedMusic))
            } else {
                Toast.makeText(
                    activity.self,
                    ContextColors.getString(activity.self, R.string.no_music_added_yet_msg),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    class ExtractAudioAction(
        private val activity: EditVideoActivity,
        private val data: MusicData
    ) : () -> Unit {
        override fun invoke() {
            extractAudio()
        }

        /**
         * Playback stops before the song's file is removed through FileUtils; the callback does
         * the rest.
         */
        private fun extractAudio() {
            activity.videoTrimmerView.stopAudio()
            val musicFile = File(data.path)
            FileUtils.deleteFromMediaStore(
                activity.self,
                musicFile,
                ExtractAudioCallback(activity)
            )
        }

        class ExtractAudioCallback(
            private val activity: EditVideoActivity
        ) : (FileUtils.DeleteResult, Exception?) -> Unit {
            override fun invoke(result: FileUtils.DeleteResult, error: Exception?) {
                onExtracted(result, error)
            }

            /**
             * Takes the same steps whatever the result or error: an interstitial, releasing the
             * trimmer's audio, resetting its radio buttons, then clearing the app's selection.
             * Reading that selection back gives null, so setSelectedMusic takes its empty branch.
             */
            private fun onExtracted(result: FileUtils.DeleteResult, error: Exception?) {
                activity.adsManager.showInterstitial(activity.self)
                activity.videoTrimmerView.releaseAudio()
                activity.videoTrimmerView.resetRadioButtons()
                activity.app.setSelectedMusic(null)
                activity.setSelectedMusic(activity.app.getSelectedMusic())
            }
        }
    }

    class ChooseSongAction(private val activity: EditVideoActivity) : () -> Unit {
        override fun invoke() {
            chooseSong()
        }

        /**
         * Tracks are loaded and playback is halted before leaving for the library; the choice
         * returns through onMusicSelected while this screen is registered.
         */
        private fun chooseSong() {
            activity.app.loadMusicTracks()
            activity.videoTrimmerView.pauseVideo()
            activity.videoTrimmerView.stopAudio()

            activity.window.decorView.transitToActivity(
                Intent(activity.self, SongsLibraryActivity::class.java)
            )
        }
    }

    /**
     * Used with the interstitial from the ad icon; only onMessage is overridden.
     */
    class SongAdFailureHandler(
        private val activity: EditVideoActivity
    ) : CallbackAdapter() {
        override fun onMessage(msg: String?) {
            super.onMessage(msg)
            ViewClipper.clip(activity.self)
        }
    }

    /**
     * Used with the rewarded ad from the ad icon; only a failed load is acted on.
     */
    class SongAdFailureHandlerAlt(
        private val activity: EditVideoActivity
    ) : RewardedAdListener() {
        override fun onAdFailedToLoad(error: String?) {
            super.onAdFailedToLoad(error)
            ViewClipper.clip(activity.self)
        }
    }

    /**
     * Closes the reward dialog and runs nothing else.
     */
    class DismissAdAction(private val dialog: SimpleDialog) : () -> Unit {
        override fun invoke() {
            dismissDialog()
        }

        private fun dismissDialog() {
            dialog.dismiss()
        }
    }

    class WatchAdAction(
        private val activity: EditVideoActivity,
        private val dialog: SimpleDialog,
        private val action: (() -> Unit)?
    ) : () -> Unit {
        override fun invoke() {
            watchAd()
        }

        /**
         * The dialog stays open while the ad loads; RewardAdCallback closes it once the ad is
         * shown.
         */
        private fun watchAd() {
            activity.adsManager.showRewardedAd(activity.self, RewardAdCallback(dialog, activity, action))
        }

        class RewardAdCallback(
            private val dialog: SimpleDialog,
            private val activity: EditVideoActivity,
            private val action: (() -> Unit)?
        ) : RewardedAdListener() {
            /**
             * When the ad fails to load, the action still runs; hiding the watermark stores the
             * preference too.
             */
            override fun onAdFailedToLoad(error: String?) {
                super.onAdFailedToLoad(error)
                action?.invoke()
            }

            /**
             * When the ad loads but cannot be shown, no action runs; only a toast appears.
             */
            override fun onAdFailedToShow(msg: String?) {
                super.onAdFailedToShow(msg)
                ToastHelper.makeText(
                    activity.self, activity.getString(R.string.no_internet_access), Toast.LENGTH_LONG
                ).show()
            }

            override fun onAdShown(value: Boolean) {
                super.onAdShown(value)
                dialog.dismiss()
            }

            /**
             * The amount is logged, and the reward applies only when it is above 0. The work is
             * moved to the UI thread since the action touches views.
             */
            override fun onUserEarnedReward(reward: AdReward) {
                super.onUserEarnedReward(reward)
                AppLogger.log(TAG = "REWARD_SHOW_AD", message = reward.amount.toString())
                if (reward.amount > 0) {
                    activity.runOnUiThread { grantRewardAndRun(action) }
                }
            }

            /**
             * A fresh rewarded ad is loaded after each close, so the next offer has one ready.
             */
            override fun onAdClosed() {
                super.onAdClosed()
                activity.adsManager.loadRewardedAd()
                AppLogger.log(TAG = "REWARD_SHOW_AD", message = "onRewardAdClosed")
            }

            /**
             * The preference is stored before the action runs, so loadVideoFromIntent keeps the
             * watermark hidden on later loads.
             */
            private fun grantRewardAndRun(action: (() -> Unit)?) {
                AppPreferences.getInstance().setWatermarkRemoved(true)
                action?.invoke()
            }
        }
    }

    /**
     * Only the positive button runs the action; the other overrides just defer to the interface
     * defaults.
     */
    class ConfirmDeleteListener(private val action: (() -> Unit)?) : DialogActionListener {
        override fun onShow(di: DialogInterface?) {
            super.onShow(di)
        }

        override fun onCancel(di: DialogInterface?) {
            super.onCancel(di)
        }

        override fun onPositiveClick(di: DialogInterface?) {
            super.onPositiveClick(di)
            action?.invoke()
        }

        override fun onNegativeClick(di: DialogInterface?, index: Int) {
            super.onNegativeClick(di, index)
        }
    }

    /**
     * Intent extra keys: VIDEO_FILE_URI is read in loadVideoFromIntent, and the rest are written
     * by onVideoReady for the export screen.
     */
    object Args {
        const val VIDEO_VOLUME = "video_volume"
        const val AUDIO_VOLUME = "audio_volume"
        const val VIDEO_FILE_URI = "video_file_uri"
        const val VIDEO_START_DURATION = "video_start_duration"
        const val VIDEO_END_DURATION = "video_end_duration"
        const val VIDEO_FILE_DURATION = "video_file_duration"
        const val VIDEO_IS_MUSIC_FOUND = "video_is_music_found"
        const val VIDEO_FILE_INPUT_PATH = "video_file_input_path"
    }

    companion object {
        /**
         * Held in the companion, so every instance shares it; onDestroy clears all pending
         * callbacks on it, including those posted by other instances.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
