/*
 * Plays a video whose path comes from the launching intent, and offers share buttons, a banner ad
 * and a bouncing ad icon in the toolbar. onCreate reads the intent extras first, then sets up the
 * animation, toolbar, click handlers, player and banner, so the path is known before the player is
 * given it. A tap on a share icon goes through a ViewClipper gate and then to ShareIntentHelper
 * with the path and its MIME type, while the play icon opens the file in an outside viewer. A tap
 * on the ad icon plays a star burst and shows an interstitial or rewarded ad one second later,
 * chosen by the ad network setting. Back navigation returns to MainActivity only when the app-wide
 * export-finished flag is set.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.VideoPlayerView
import java.io.File
import unnamed.AdManager
import unnamed.transitToActivity
import unnamed.AppConfig
import unnamed.AppLogger
import unnamed.BaseActivity
import unnamed.BannerAdListener
import unnamed.CallbackAdapter
import unnamed.ContextColors
import unnamed.FileUtils
import unnamed.ImageFilterUtils
import unnamed.RewardedCallbackAdapter
import unnamed.ShareIntentHelper
import unnamed.ViewClipper
import unnamed.VideoPlayerListener
import unnamed.VideoUiUtils
import unnamed.AdSettings

class VideoPlayerActivity : BaseActivity(), View.OnClickListener, VideoPlayerListener {

    private val toolbar by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }
    /**
     * Inflated with no parent so it can become the action view of the ads menu item. It is lazy,
     * so startBounceAnimation in onCreate creates it, and onCreateOptionsMenu later attaches that
     * same instance.
     */
    private val animatedAdView by lazy {
        val view = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view.inflate(R.layout.animated_ad_view, null) as ImageView
    }
    private val videoPlayerView by lazy { findViewById<VideoPlayerView>(R.id.video_player_view) }

    private val facebookImageView by lazy { findViewById<ImageView>(R.id.facebook_imageview) }
    private val instagramImageView by lazy { findViewById<ImageView>(R.id.instagram_imageview) }
    private val twitterImageView by lazy { findViewById<ImageView>(R.id.twitter_imageview) }
    private val whatsappImageView by lazy { findViewById<ImageView>(R.id.whatsapp_imageview) }
    private val shareImageView by lazy { findViewById<ImageView>(R.id.share_imageview) }
    private val playImageView by lazy { findViewById<ImageView>(R.id.play_imageview) }

    private val playParent by lazy { findViewById<LinearLayout>(R.id.play_parent) }

    private val bannerAdView by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    private val bannerController by lazy { AdManager.create(this) }

    /**
     * Filled from the "video_file_input_path" extra and null when the extra is absent, in which
     * case every tap in onClick does nothing.
     */
    var videoPath: String? = null

    var fromProgress = false

    /**
     * Kept so onDestroy can stop the bounce, which repeats without end. It stays null if starting
     * the animation threw.
     */
    private var adBounce: YoYo.YoYoString? = null

    /**
     * The export flag is app-wide, so it is cleared here before leaving, and a later back press
     * takes the plain finish path with the slide-out animation.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        if (SongToVideoApp.instance.isExportFinished()) {
            SongToVideoApp.instance.setExportFinished(false)
            val intent = Intent(this, MainActivity::class.java)
            window.decorView.transitToActivity(intent)
            finish()
        } else {
            overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adBounce?.stop()
        // The ad posted by a tap on the ad icon is dropped with the screen.
        mainHandler.removeCallbacksAndMessages(null)
        bannerController.destroy()
    }

    /**
     * The banner is paused and the player released on every pause, while onResume only resumes the
     * banner.
     */
    override fun onPause() {
        super.onPause()
        bannerController.pause()
        videoPlayerView.releasePlayer()
    }

    override fun onResume() {
        super.onResume()
        bannerController.resume()
    }

    override fun onVideoCompleted() {
        AppLogger.log(TAG, "onVideoCompleted()")
        // An interstitial is requested each time playback reaches the end.
        bannerController.showInterstitial(self)
    }

    override fun onVideoError(what: Int, extra: Int) {
        AppLogger.log(TAG, "onErrorWhileViewingVideo($what, $extra)")
    }

    override fun onVideoPrepared() {
        AppLogger.log(TAG, "onVideoPrepared()")
    }

    private fun setupClickListeners() {
        facebookImageView.setOnClickListener(this)
        whatsappImageView.setOnClickListener(this)
        instagramImageView.setOnClickListener(this)
        twitterImageView.setOnClickListener(this)
        shareImageView.setOnClickListener(this)
        playImageView.setOnClickListener(this)

        // The ad icon does not use this activity's onClick. Its taps go to the companion's
        // onAdIconClick, which delays the ad.
        animatedAdView.setOnClickListener { view -> onAdIconClick(this, view) }
    }

    /**
     * Bounces over 700 ms per cycle, repeating indefinitely. Any Throwable is printed and
     * swallowed, so a failed start never stops the screen from loading.
     */
    private fun startBounceAnimation() {
        try {
            adBounce = YoYo.with(Techniques.Bounce)
                    .duration(700)
                    .repeat(YoYo.INFINITE)
                    .playOn(animatedAdView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setupBannerAd() {
        // The container is shown only after a load succeeds, and is hidden again if the load fails
        // or the ad is closed.
        bannerController.loadBanner(bannerAdView, object : BannerAdListener() {

            override fun onAdFailed(s: String?) {
                super.onAdFailed(s)
                bannerAdView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerAdView.visibility = View.VISIBLE
            }

            override fun onAdClosed() {
                super.onAdClosed()
                bannerAdView.visibility = View.GONE
            }

        })
        ViewClipper.registerForBroadCast(bannerAdView)
    }

    private fun setupVideoPlayer() {
        videoPlayerView?.setVideoPath(videoPath)
        videoPlayerView?.setListener(this)
        playParent.visibility = View.VISIBLE
    }

    /**
     * With no intent, videoPath stays null and fromProgress stays false, the default that is also
     * used when the boolean extra is missing.
     */
    private fun readIntentExtras() {
        val intent = intent
        if (intent != null) {
            videoPath = intent.getStringExtra("video_file_input_path")
            fromProgress = intent.getBooleanExtra("video_file_path_from_progress", false)
        }
    }

    private fun openWithExternalApp(mimeType: String?) {
        // Only reached from onClick after videoPath was checked for null, so toString never sees a
        // null here.
        val file = File(videoPath.toString())
        val uri = FileUtils.getFileUri(self, file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mimeType.toString())
        // Lets the receiving viewer read the content URI that FileUtils builds for the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setTitle(R.string.video_player_label)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
        }
    }

    override fun onClick(v: View?) {
        val onClickEvent = ViewClipper.of(v)
        onClickEvent.then {
            val videoPath1 = videoPath
            if (videoPath1 != null) {
                val mimeType: String = FileUtils.getMimeType(videoPath1) ?: "video/*"
                AppLogger.log("VIDEO_MIME_TYPE", mimeType)
                // The four brand icons each pass a fixed package name and a display label to
                // shareToApp. The generic share icon uses shareVideo with an empty string, and the
                // play icon opens the file in an outside viewer.
                if (v == facebookImageView) {
                    ShareIntentHelper.shareToApp(this@VideoPlayerActivity, videoPath1, mimeType,
                            "com.facebook.katana",
                            (ContextColors.getString(this@VideoPlayerActivity, R.string.facebook_label)))
                } else if (v == whatsappImageView) {
                    ShareIntentHelper.shareToApp(this@VideoPlayerActivity, videoPath1, mimeType, "com.whatsapp",
                            ContextColors.getString(this@VideoPlayerActivity, R.string.whatsapp_label))
                } else if (v == instagramImageView) {
                    ShareIntentHelper.shareToApp(this@VideoPlayerActivity, videoPath1, mimeType, "com.instagram.android",
                            ContextColors.getString(this@VideoPlayerActivity, R.string.instagram_label))
                } else if (v == twitterImageView) {
                    ShareIntentHelper.shareToApp(this@VideoPlayerActivity, videoPath1, mimeType, "com.twitter.android",
                            ContextColors.getString(this@VideoPlayerActivity, R.string.twitter_label))
                } else if (v == shareImageView) {
                    ShareIntentHelper.shareVideo(this@VideoPlayerActivity, videoPath1, "")
                } else if (v == playImageView) {
                    openWithExternalApp(mimeType)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entry transition is set before the layout. readIntentExtras must run before
        // setupVideoPlayer, because that call passes videoPath to the player.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_video_player)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
        readIntentExtras()
        startBounceAnimation()
        setupActionBar()
        setupClickListeners()
        setupVideoPlayer()
        setupBannerAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        val menuItem = menu.findItem(R.id.action_ads)
        // Uses the same lazily built view that startBounceAnimation is already animating, so the
        // bounce shows in the toolbar.
        menuItem.actionView = animatedAdView
        menuItem.setVisible(true)
        return true
    }

    companion object {

        val TAG: String? = VideoPlayerActivity::class.java!!.getCanonicalName()
        /**
         * One handler on the main looper, shared by every instance of this activity. Any
         * instance's onDestroy therefore clears runnables posted by every instance.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        private fun showVideoAd(videoPlayerActivity: VideoPlayerActivity) {
            // The network name is compared ignoring case. A match shows an interstitial with
            // FanSaveCallback, and any other value shows a rewarded ad with ShareSaveCallback.
            if (AdSettings.getAdNetwork().equals("fan", true)) {
                videoPlayerActivity.bannerController.showInterstitial(videoPlayerActivity.self, false, FanSaveCallback(videoPlayerActivity))
                return
            }
            videoPlayerActivity.bannerController.showRewardedAd(videoPlayerActivity.self, ShareSaveCallback(videoPlayerActivity))
        }

        // Plays the tap effect on the animated ad icon, then shows an ad one second later.
        public fun onAdIconClick(videoPlayerActivity: VideoPlayerActivity, v: View) {
            VideoUiUtils.showStarBurst(videoPlayerActivity, v)
            // Waits 1000 ms so the star-burst effect plays before the ad appears. The runnable
            // holds the activity until it runs or onDestroy removes it.
            mainHandler.postDelayed(Runnable {
                showVideoAd(videoPlayerActivity)
            }, 1000)
        }

        /**
         * On each message from the ad callback, calls ViewClipper.clip with the activity held at
         * construction.
         */
        internal class FanSaveCallback(private val videoPlayerActivity: VideoPlayerActivity) : CallbackAdapter() {
            override fun onMessage(str: String?) {
                super.onMessage(str)
                ViewClipper.clip(videoPlayerActivity.self)
            }
        }

        /**
         * Same as FanSaveCallback, for the default ad
         * path.
         */
        internal class ShareSaveCallback(private val videoPlayerActivity: VideoPlayerActivity) : RewardedCallbackAdapter() {
            override fun onMessage(str: String?) {
                super.onMessage(str)
                ViewClipper.clip(videoPlayerActivity.self)
            }
        }
    }

}
