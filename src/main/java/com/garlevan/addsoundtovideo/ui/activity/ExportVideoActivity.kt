/*
 * Runs the last step of an edit: the user names the output, a background service renders the
 * video, and the result can then be played or shared. onCreate reads the edit settings from the
 * launching intent, suggests a file name and sets up the export choices, toolbar and ad slots. The
 * export button checks the name and starts SongToVideoService with those settings. Progress,
 * completion and errors come back through the ExportCallback methods, which hand each update to
 * the UI thread. isExporting, outputFilePath and the app-wide export-finished flag decide what
 * back navigation and the share icons do.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.easyappsofficial.inapp.view.InAppNativeAdView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.services.SongToVideoService
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import unnamed.AdSettings
import unnamed.AdManager
import unnamed.AppConfig
import unnamed.AppLogger
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.EditMode
import unnamed.RewardedCallbackAdapter
import unnamed.ExportCallback
import unnamed.ExportType
import unnamed.FileUtils
import unnamed.ImageFilterUtils
import unnamed.InAppAdRequest
import com.garlevan.addsoundtovideo.ui.activity.NativeAdListener
import unnamed.ContextColors
import unnamed.transitToActivity
import unnamed.ShareIntentHelper
import unnamed.ToastHelper
import unnamed.VideoUiUtils
import unnamed.ViewClipper
import java.io.File
import java.io.FileFilter

/**
 * Activity responsible for exporting/rendering the final video.
 * Implements OnClickListener, SeekBar listeners, and ExportCallback.
 */
class ExportVideoActivity :
        BaseActivity(),
        View.OnClickListener,
        ExportCallback,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Set by generateOutputName and used only in the suggested default file name.
     */
    private var timestamp: Long = 0
    /**
     * Set only when storage is mounted. validateOutputName uses it as the parent folder of the
     * output file.
     */
    private var outputDir: File? = null
    private var outputFileName: String? = null
    /**
     * The volume and trim values are copied from the launching intent into the service intent
     * without change. Missing extras become 0.
     */
    private var videoVolume: Int = 0
    private var videoStartDuration: Long = 0L
    /**
     * Stays null until validateOutputName accepts a name. ExportFinishedRunnable then replaces it
     * with the path the service reports, and onClick does nothing while it is null.
     */
    private var outputFilePath: String? = null
    private var audioVolume: Int = 0
    private var videoEndDuration: Long = 0L
    private var inputVideoPath: String? = null
    private var videoDuration: Long = 0L

    /**
     * Read from the intent. Outside REMOVE mode it decides whether the mix/music-only choice is
     * shown and which export type starts out selected.
     */
    private var isMusicFound: Boolean = false
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so the clamp in
     * onProgressChanged applies only while the user drags.
     */
    private var isSeeking: Boolean = false
    /**
     * Set by ExportResetRunnable and cleared on completion or error. While it is true,
     * navigateBack refuses to leave.
     */
    private var isExporting: Boolean = false

    /**
     * In REMOVE mode setupExportViews leaves this default in place, so REMOVE_MUSIC is sent unless
     * the radio group changes it. In other modes it is replaced by MUSIC_MIXING or NON_MUSIC.
     */
    private var exportType: ExportType = ExportType.REMOVE_MUSIC

    /**
     * Keeps the endless bounce animation so onDestroy can stop it.
     */
    private var adBounce: YoYo.YoYoString? = null

    // Toolbar and Views
    private val toolbar: CenteredToolbar by
            lazy { findViewById(R.id.toolbar) }
    /**
     * Inflated without a parent instead of being found in the layout. onCreateOptionsMenu puts it
     * into the toolbar as the ad menu item's action view.
     */
    private val animatedAdView: ImageView by
            lazy {
                (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.animated_ad_view, null) as
                        ImageView
            }
    private val progressLabel: TextView by
            lazy { findViewById(R.id.progress_label) }
    private val progressMessage: TextView by
            lazy { findViewById(R.id.progress_message) }
    private val radioGroup: RadioGroup by
            lazy { findViewById(R.id.group_option) }
    private val musicOnlyRadio: AppCompatRadioButton by
            lazy { findViewById(R.id.rb_music_only) }
    private val mixMusicRadio: AppCompatRadioButton by
            lazy { findViewById(R.id.rb_mix_music) }

    private val contentContainer: LinearLayout by
            lazy { findViewById(R.id.content_container) }
    private val optContainer: LinearLayout by
            lazy { findViewById(R.id.opt_container) }
    private val exportVideoContainer: LinearLayout by
            lazy { findViewById(R.id.export_video_container) }
    private val nameContainer: RelativeLayout by
            lazy { findViewById(R.id.name_container) }
    private val videoNameEditText: EditText by
            lazy { findViewById(R.id.video_name_edit_text) }
    private val exportVideoButton: TappableButton by
            lazy { findViewById(R.id.export_video_button) }
    private val thumbnailImageView: ImageView by
            lazy { findViewById(R.id.video_thumbnail_imageview) }
    private val facebookImageView: ImageView by
            lazy { findViewById(R.id.facebook_imageview) }
    private val instagramImageView: ImageView by
            lazy { findViewById(R.id.instagram_imageview) }
    private val twitterImageView: ImageView by
            lazy { findViewById(R.id.twitter_imageview) }
    private val whatsappImageView: ImageView by
            lazy { findViewById(R.id.whatsapp_imageview) }
    private val shareImageView: ImageView by
            lazy { findViewById(R.id.share_imageview) }
    private val loadingIndicatorView: View by
            lazy { findViewById(R.id.loading_indicator_view) }
    private val bannerAdView: FrameLayout by
            lazy { findViewById(R.id.banner_ad_view) }
    private val nativeAdView: FrameLayout by
            lazy { findViewById(R.id.native_view) }

    // In-app native ad view
    private val inAppNativeView: InAppNativeAdView by
            lazy { findViewById(R.id.inapp_native_view) }

    /**
     * Shared application object that holds the edit mode, the export-finished flag and the export
     * listener.
     */
    private val songToVideoApp: SongToVideoApp by
            lazy { SongToVideoApp.instance }
    /**
     * Created on first use. Paused, resumed and destroyed along with the activity lifecycle.
     */
    private val adManager: AdManager by
            lazy { AdManager.create(this) }

    /**
     * Leaving goes through an interstitial first. The actual navigation happens in navigateBack,
     * which the ad callbacks in showInterstitialAd call.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        showInterstitialAd()
    }

    /**
     * The same two buttons map to different types depending on edit mode. For example,
     * rb_music_only gives VIDEO_SOUND_ONLY in REMOVE mode and MUSIC_ONLY otherwise, while
     * rb_mix_music gives REMOVE_MUSIC or MUSIC_MIXING. Any other id leaves exportType as it was.
     */
    fun onRadioChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.rb_music_only ->
                    exportType =
                            if (songToVideoApp.getEditMode() == EditMode.REMOVE) {
                                ExportType.VIDEO_SOUND_ONLY
                            } else {
                                ExportType.MUSIC_ONLY
                            }
            R.id.rb_mix_music ->
                    exportType =
                            if (songToVideoApp.getEditMode() == EditMode.REMOVE) {
                                ExportType.REMOVE_MUSIC
                            } else {
                                ExportType.MUSIC_MIXING
                            }
        }
    }

    fun onExportClicked(button: TappableButton, view: View) {
        ViewClipper.of(button).then { runExportAndHide(view) }
    }

    /**
     * The keyboard is hidden even when startExportService returns early because the name was
     * rejected.
     */
    private fun runExportAndHide(view: View) {
        startExportService()
        VideoUiUtils.hideKeyboard(view)
    }

    /**
     * The delay goes through the shared mainHandler, so onDestroy can drop the ad if the screen
     * closes within the second.
     */
    fun onAdIconClicked(view: View) {
        VideoUiUtils.showStarBurst(this, view)
        mainHandler.postDelayed({ showExportAd() }, 1000L)
    }

    private fun showExportAd() {
        // The network name is compared without regard to case, so "FAN" and "fan" both choose the
        // rewarded path for that network. The developer's apps open when either path reports a message.
        if (AdSettings.getAdNetwork().equals("fan", ignoreCase = true)) {
            // Only onMessage is overridden in both branches. Every other callback event keeps the
            // adapter's default behaviour.
            adManager.showInterstitial(self, false, object : CallbackAdapter() {
                override fun onMessage(msg: String?) {
                    super.onMessage(msg)
                    ViewClipper.clip(self)
                }
            })
        } else {
            adManager.showRewardedAd(self, object : RewardedCallbackAdapter() {
                override fun onMessage(msg: String?) {
                    super.onMessage(msg)
                    ViewClipper.clip(self)
                }
            })
        }
    }

    /**
     * readIntentExtras must run before setupExportViews, which reads isMusicFound and
     * videoDuration. Listeners are attached after the views are configured, and loadNativeAd
     * starts the ad fallback chain last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_export_video)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
        readIntentExtras()

        setupExportViews()
        setupToolbar()
        setupClickListeners()
        loadNativeAd()
    }

    /**
     * All six image views share onClick, which tells them apart by identity.
     */
    private fun setupClickListeners() {
        facebookImageView.setOnClickListener(this)
        whatsappImageView.setOnClickListener(this)
        instagramImageView.setOnClickListener(this)
        twitterImageView.setOnClickListener(this)
        shareImageView.setOnClickListener(this)
        thumbnailImageView.setOnClickListener(this)

        radioGroup.setOnCheckedChangeListener { group, checkedId -> onRadioChanged(group, checkedId) }

        // Setup for the export button
        exportVideoButton.setOnClickListener { view -> onExportClicked(exportVideoButton, view) }

        // The animated ad icon shows a star burst and then an ad after a delay
        animatedAdView.setOnClickListener { view -> onAdIconClicked(view) }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(R.string.video_ready_to_export_label)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
    }

    /**
     * Initializes the layout and all interactive views, setting initial states.
     */
    private fun setupExportViews() {
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())

        try {
            // The bounce goes on until onDestroy stops it. A failure here is only logged so the
            // rest of the setup still runs.
            adBounce = YoYo.with(Techniques.Bounce)
                    .duration(700)
                    .repeat(YoYo.INFINITE)
                    .playOn(animatedAdView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // If the service is already rendering when this screen is created, the controls switch
        // straight to the exporting state. On the main thread runOnUiThread runs the runnable at
        // once.
        if (SongToVideoService.isRunning()) {
            runOnUiThread(ExportResetRunnable())
        }

        // In REMOVE mode only the labels change. The option container's visibility and the current
        // exportType are left as they are.
        if (songToVideoApp.getEditMode() == EditMode.REMOVE) {
            mixMusicRadio?.text = ContextColors.getString(this, R.string.remove_sound_label)
            musicOnlyRadio?.text = ContextColors.getString(this, R.string.keep_sound_label)
        } else {
            mixMusicRadio?.text = ContextColors.getString(this, R.string.mix_video_audio_label)
            musicOnlyRadio?.text = ContextColors.getString(this, R.string.music_only_label)
            // With no music found the choice is hidden and NON_MUSIC is used, so the radio group
            // cannot change the type.
            if (isMusicFound) {
                optContainer?.visibility = View.VISIBLE
                exportType = ExportType.MUSIC_MIXING
            } else {
                optContainer?.visibility = View.GONE
                exportType = ExportType.NON_MUSIC
            }
        }

        // Fills the name field before the labels are set. If storage is not mounted the field
        // receives outputFileName unchanged.
        generateOutputName()
        // videoDuration is narrowed to Int before formatting, so it must fit in an Int of
        // milliseconds.
        progressLabel.text =
                String.format(
                        ContextColors.getString(this, R.string.video_ready_to_export_message),
                        VideoUiUtils.formatMillisShort(videoDuration.toInt())
                )

        // The progress message starts at 0 until ProgressUpdateRunnable replaces the button's
        // progress text.
        progressMessage.text =
                String.format(
                        ContextColors.getString(applicationContext, R.string.making_in_progress),
                        0
                )
    }

    /** Loads the banner ad and updates UI visibility on load/failure. */
    private fun loadBannerAd() {
        // Last ad in the chain. A load shows the banner and hides the native slot and spinner. A
        // failure or close hides the banner and spinner.
        adManager.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                loadingIndicatorView.visibility = View.GONE
                nativeAdView.visibility = View.GONE
                bannerAdView.visibility = View.VISIBLE
            }

            override fun onAdFailed(errorMessage: String?) {
                super.onAdFailed(errorMessage)
                loadingIndicatorView.visibility = View.GONE
                bannerAdView.visibility = View.GONE
            }

            override fun onAdClosed() {
                super.onAdClosed()
                loadingIndicatorView.visibility = View.GONE
                bannerAdView.visibility = View.GONE
            }
        })
        ViewClipper.registerForBroadCast(bannerAdView)
    }

    /** Loads the native ad and updates UI visibility on load/failure. */
    private fun loadNativeAd() {
        // Posted to load the in-app ad when the native ad fails
        val loadInAppRunnable = Runnable { loadInAppAd() }

        // Fallback chain: the native ad is tried first, then the in-app ad is posted on failure,
        // and that falls back to the banner through loadBannerAd.
        adManager.loadNativeAd(
                self,
                nativeAdView,
                listener = object : NativeAdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        inAppNativeView.visibility = View.GONE
                        nativeAdView.visibility = View.VISIBLE
                        bannerAdView.visibility = View.GONE
                        loadingIndicatorView.visibility = View.GONE
                        AppLogger.log("ADMOB_LOAD_NATIVE", "onAdLoaded()")
                    }

                    override fun onAdFailedToLoad(errorMessage: String?) {
                        super.onAdFailedToLoad(errorMessage)

                        // Posting through mainHandler runs loadInAppAd on the main thread.
                        // onDestroy's removeCallbacksAndMessages drops it if it has not run yet.
                        mainHandler.post(loadInAppRunnable)

                        AppLogger.log("ADMOB_LOAD_NATIVE", errorMessage.toString())
                    }
                }
        )
    }

    /**
     * Loads the in-app native ad. Called via a Handler.post() when the AdMob native ad fails.
     */
    private fun loadInAppAd() {
        // The request combines four AppConfig values with a fixed path that identifies this app's
        // ad slot.
        inAppNativeView.loadAd(
                InAppAdRequest(
                        AppConfig.getInAppBaseUrl(),
                        AppConfig.getInAppEncryptionKey(),
                        AppConfig.getConnectionString(),
                        AppConfig.getPackageName(),
                        "android/inappad/addsoundtovideo"
                ),
                object : InAppNativeAdView.AdListener {
                    // The native slot is not touched here. It is still in whatever state the
                    // failed native load left it.
                    override fun onAdLoaded() {
                        // When the in-app ad is successfully loaded, show it and hide AdMob banner
                        bannerAdView.visibility = View.GONE
                        inAppNativeView.visibility = View.VISIBLE
                        loadingIndicatorView.visibility = View.GONE
                    }

                    // No ad available hides every ad slot. An error instead falls back to the
                    // banner.
                    override fun onAdError(reason: String?) {
                        // Hide every ad view
                        loadingIndicatorView.visibility = View.GONE
                        nativeAdView.visibility = View.GONE
                        bannerAdView.visibility = View.GONE
                        inAppNativeView.visibility = View.GONE
                    }

                    // Only this outcome goes on to the banner. onAdError above ends the chain with
                    // every slot hidden.
                    override fun onAdFailedToLoad(message: String?) {
                        // Fall back to the banner ad
                        AppLogger.log("ERROR_LOAD_NATIVE", message)
                        loadBannerAd()
                    }

                }
        )
    }

    /**
     * Three outcomes. While exporting, it shows a toast and stays. After a finished export, it
     * opens MainActivity and finishes. Otherwise it finishes with a slide-out animation.
     */
    private fun navigateBack() {
        // Leaving is refused while an export runs. Once an export has finished (exportFinished set in
        // ExportFinishedRunnable), back goes to MainActivity instead of just finishing.
        if (isExporting) {
            ToastHelper.makeText(this, ContextColors.getString(this, R.string.wait_until_process_complete_msg), Toast.LENGTH_LONG).show()
        } else if (songToVideoApp.isExportFinished()) {
            val homeIntent = Intent(this@ExportVideoActivity, MainActivity::class.java)
            window.decorView.transitToActivity(homeIntent)
            finish()
        } else {
            overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
            finish()
        }
    }

    /**
     * Missing extras fall back to null, 0 or false. A missing input path later becomes the string
     * "null" in validateOutputName's extension lookup.
     */
    private fun readIntentExtras() {
        val extras = intent
        inputVideoPath = extras.getStringExtra("video_file_input_path")
        videoStartDuration = extras.getLongExtra("video_start_duration", 0L)
        videoEndDuration = extras.getLongExtra("video_end_duration", 0L)
        videoDuration = extras.getLongExtra("video_file_duration", 0L)
        videoVolume = extras.getIntExtra("video_volume", 0)
        audioVolume = extras.getIntExtra("audio_volume", 0)
        isMusicFound = extras.getBooleanExtra("video_is_music_found", false)
    }

    /** Enables or disables the input controls. */
    private fun setControlsEnabled(enabled: Boolean) {
        videoNameEditText.isEnabled = enabled
        exportVideoButton.setEnableButton(enabled)
        mixMusicRadio.isEnabled = enabled
        musicOnlyRadio.isEnabled = enabled

        // Tint the text children of the name container to match the state
        val container: ViewGroup = nameContainer
        // Only direct TextView children are recoloured. The EditText counts too, since it is a
        // TextView, and nested layouts are skipped.
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(
                        ContextColors.getColor(this, if (enabled) R.color.textTintColor else R.color.editTextHintColor)
                )
            }
        }
    }

    /**
     * Called by the export side, possibly off the main thread, so the button update is posted to
     * the UI thread.
     */
    override fun onProgress(progress: Float) {
        runOnUiThread(ProgressUpdateRunnable(progress))
    }

    /** Shows the interstitial ad and ensures navigation back handles the outcome. */
    private fun showInterstitialAd() {
        // Each of the three outcomes ends in navigateBack, so a back press leaves only once the ad
        // flow reports back.
        adManager.showInterstitial(self, callback = object : CallbackAdapter() {
            override fun onSecondary() {
                super.onSecondary()
                navigateBack()
            }

            override fun onMessage(msg: String?) {
                super.onMessage(msg)
                navigateBack()
            }

            override fun onError(errorMessage: String?) {
                super.onError(errorMessage)
                navigateBack()
            }
        })
    }

    /**
     * Brings the screen back to the editable state so the user can change the name and try again.
     * The progress animation stops.
     */
    override fun onError(errorMessage: String) = runOnUiThread {
        AppLogger.log("WHILE_CONVERTING_ERROR", errorMessage)
        setControlsEnabled(true)
        isExporting = false
        // Ensure button is reset on error
        exportVideoButton.setEnableButton(true)
        exportVideoButton.stopProgress()
    }

    /**
     * The path passed here replaces the one computed in validateOutputName.
     */
    override fun onComplete(outputPath: String) {
        runOnUiThread(ExportFinishedRunnable(outputPath))
    }

    /** Animates the hiding of the content container. */
    private fun collapseOptionsView() {
        // Animates from the container's current measured value down to 0 over 400 ms. Each frame
        // writes the value into the layout params' height, so the container ends fully collapsed.
        val heightAnimator = ValueAnimator.ofInt(contentContainer.measuredHeightAndState, 0)
        heightAnimator.addUpdateListener { animation ->
            val height = animation.animatedValue as Int
            val layoutParams = contentContainer.layoutParams
            layoutParams.height = height
            contentContainer.layoutParams = layoutParams
        }
        heightAnimator.duration = 400
        heightAnimator.start()
    }

    /** Prepares and starts the background service for video rendering. */
    private fun startExportService() {
        // The service starts only when validation passes.
        if (!validateOutputName()) return

        // The explicit class makes this an explicit intent. Its extra keys match those read in
        // readIntentExtras, plus the chosen output path and export type.
        val serviceIntent = Intent("ACTION_BEGIN_EXPORT").apply {
            setClass(self, SongToVideoService::class.java)
            putExtra("video_file_input_path", inputVideoPath)
            putExtra("video_file_output_path", outputFilePath)
            putExtra("video_start_duration", videoStartDuration)
            putExtra("video_end_duration", videoEndDuration)
            putExtra("video_file_duration", videoDuration)
            putExtra("video_volume", videoVolume)
            putExtra("audio_volume", audioVolume)
            putExtra("video_export_type", exportType)
        }
        // The exporting state is not set here. onExportStarted applies it when that callback
        // arrives.
        startService(serviceIntent)
    }

    /**
     * Does nothing while outputFilePath is null. The MIME type comes from the output path's
     * extension through FileUtils.
     */
    override fun onClick(view: View) {
        ViewClipper.of(view).then {
            outputFilePath?.let {
                val mimeType = FileUtils.getMimeType(outputFilePath.toString())

                when (view) {
                    facebookImageView -> ShareIntentHelper.shareToApp(this, outputFilePath.toString(), mimeType, "com.facebook.katana", ContextColors.getString(this, R.string.facebook_label))
                    whatsappImageView -> ShareIntentHelper.shareToApp(this, outputFilePath.toString(), mimeType, "com.whatsapp", ContextColors.getString(this, R.string.whatsapp_label))
                    instagramImageView -> ShareIntentHelper.shareToApp(this, outputFilePath.toString(), mimeType, "com.instagram.android", ContextColors.getString(this, R.string.instagram_label))
                    twitterImageView -> ShareIntentHelper.shareToApp(this, outputFilePath.toString(), mimeType, "com.twitter.android", ContextColors.getString(this, R.string.twitter_label))
                    // The general share sheet gets an empty string as its third argument. The
                    // thumbnail instead opens the player.
                    shareImageView -> ShareIntentHelper.shareVideo(this, outputFilePath.toString(), "")
                    thumbnailImageView -> openVideoPlayer(outputFilePath.toString())
                }
            }
        }
    }

    /**
     * A single item with id 0 is added, then looked up again by that id. Its visibility follows
     * AdSettings, and its action view is the bouncing icon, whose click listener was set in
     * setupClickListeners.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 0, 0, resources.getString(R.string.ad_flag))
                .setIcon(R.drawable.ic_ads)
                .setVisible(AdSettings.isAdFlagVisible())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val adItem = menu.findItem(0)
        adItem.actionView = animatedAdView

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further export callbacks to this destroyed screen. mainHandler belongs to the
        // companion object, so the clear below removes pending posts from every instance,
        // including a queued loadInAppRunnable.
        songToVideoApp.setListener(null)
        adBounce?.stop()
        // The ad posted by a tap on the ad icon is dropped with the screen.
        mainHandler.removeCallbacksAndMessages(null)
        adManager.destroy()
    }

    override fun onPause() {
        super.onPause()
        adManager.pause()
    }

    /**
     * While dragging, progress cannot pass the secondary value. For example, a drag to 80 with
     * secondaryProgress 50 is set back to 50.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (isSeeking) {
            seekBar.progress = progress.coerceAtMost(seekBar.secondaryProgress)
        }
    }

    /**
     * Registered on every resume. onPause does not unregister, so callbacks keep arriving until
     * onDestroy clears the listener.
     */
    override fun onResume() {
        super.onResume()
        songToVideoApp.setListener(this)
        adManager.resume()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isSeeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isSeeking = false
    }

    // --- Utility Functions ---

    /** Generates a default, unique file name based on the current time. */
    private fun generateOutputName() {
        // The name joins the current time with one more than the number of files in the folder.
        // For example, with 4 files it becomes "Video_<timestamp>_5". Folders in the directory are
        // not counted.
        timestamp = System.currentTimeMillis()
        if (FileUtils.isMounted()) {
            outputDir = File(FileUtils.getOutputDirPath())

            val existingFileCount = outputDir!!.listFiles(FileFilter { file -> !file.isDirectory })!!.size
            outputFileName = "Video_${timestamp}_${existingFileCount + 1}"
        }
        videoNameEditText?.setText(outputFileName)
    }

    /**
     * Reuses the same runnable that setupExportViews uses when the service is already running.
     */
    override fun onExportStarted() {
        runOnUiThread(ExportResetRunnable())
    }

    /** Validates the user-provided output file name and sets the final output file path. */
    private fun validateOutputName(): Boolean {
        if (FileUtils.isMounted()) {
            // Surrounding whitespace is removed. A name made only of spaces is rejected as blank.
            val userInputName = videoNameEditText!!.text.trim()

            if (userInputName.isBlank()) {
                // Show error if field is empty
                ToastHelper.makeText(this, ContextColors.getString(this, R.string.enter_valid_name_field_required_text), Toast.LENGTH_LONG).show()
                return false
            }

            // Append the correct file extension
            outputFileName = "$userInputName.${FileUtils.getExtension(inputVideoPath.toString())}"

            // Determine the initial path and check for conflicts
            outputFilePath = File(outputDir, outputFileName.toString()).absolutePath
            // An existing file with that name blocks the export, but outputFilePath keeps the
            // rejected path until the next successful check.
            if (File(outputFilePath.toString()).exists()) {
                // Name conflict found
                ToastHelper.makeText(this, ContextColors.getString(this, R.string.name_exists_msg_label), Toast.LENGTH_LONG).show()
                return false
            }

            // If unique, set the final, valid path
            outputFilePath = File(outputDir, outputFileName.toString()).absolutePath
            return true
        } else {
            // Storage not writable
            ToastHelper.makeText(this,
                    ContextColors.getString(this, R.string.write_error_msg), Toast.LENGTH_LONG).show()
            return false
        }
    }

    /** Opens the video player to view the finished export result. */
    private fun openVideoPlayer(outputPath: String) {
        // The interstitial is requested and the player opens right away. This screen then
        // finishes, so returning from the player does not come back here.
        adManager.showInterstitial(self)

        val playerIntent = Intent(this, VideoPlayerActivity::class.java).apply {
            putExtra("video_file_input_path", outputPath)
            // Tells the player it was opened from the finished export rather than from an input
            // selection.
            putExtra("video_file_path_from_progress", true)
        }
        window.decorView.transitToActivity(playerIntent)
        finish()
    }

    /** Handles updates to the export progress indicator. */
    inner class ProgressUpdateRunnable(private val progress: Float) : Runnable {
        /**
         * Fractional progress is truncated, so 42.7 shows as 42. The label is the progress message
         * formatted with an empty string.
         */
        override fun run() {
            exportVideoButton.updateProgress(progress.toInt(), String.format(getString(R.string.making_in_progress), ""))
        }
    }

    /** Puts the screen into the exporting state. */
    inner class ExportResetRunnable : Runnable {
        /**
         * Enters the exporting state: the button shows progress, back is blocked, ads are switched
         * off through AdSettings, and the inputs are disabled.
         */
        override fun run() {
            exportVideoButton.startProgress()
            isExporting = true
            AdSettings.setAdsEnabled(false)
            setControlsEnabled(false)
        }
    }

    /**
     * Moves the screen to the finished state on the UI thread, with the new path, thumbnail,
     * collapsed options, shown share row and new title.
     */
    inner class ExportFinishedRunnable(private val outputPath: String) : Runnable {
        override fun run() {
            adManager.showInterstitial(self)

            exportVideoButton.stopProgress()
            outputFilePath = outputPath
            // The thumbnail is loaded from the rendered file itself.
            Glide.with(self).load(outputFilePath).into(thumbnailImageView)
            collapseOptionsView()

            isExporting = false
            // Setting exportFinished changes what navigateBack does on the next back press.
            songToVideoApp.setExportFinished(true)
            // The share row becomes visible only here, after the output exists.
            exportVideoContainer.visibility = View.VISIBLE
            supportActionBar?.setTitle(R.string.video_export_finish_label)
        }
    }

    companion object {
        /**
         * Fully qualified name of this activity class, available without an instance.
         */
        val className: String = ExportVideoActivity::class.java.canonicalName
        /**
         * One handler on the main looper shared by every instance. It is used for the delayed ad
         * and the in-app ad fallback.
         */
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
