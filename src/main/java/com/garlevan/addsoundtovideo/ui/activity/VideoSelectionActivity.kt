/*
 * Shows the device's videos as an album list beside a two-column grid, and opens the editing
 * screen for the video tapped in the grid. onCreate builds the layout, theme, toolbar, click
 * listeners, lists and permission panel in that order, then loads a banner ad. When storage
 * permission is missing the permission panel replaces the lists; once permission is granted, the
 * video list is reloaded through the application object and the activity is recreated. A bouncing
 * toolbar icon shows an ad one second after a tap, and back navigation shows an interstitial whose
 * callbacks close the screen.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import java.io.File
import unnamed.transitToActivity
import unnamed.AdSettings
import unnamed.AdManager
import unnamed.AlbumAdapter
import unnamed.SnackbarBuilder
import unnamed.SnackbarType
import unnamed.AppConfig
import unnamed.ImageFilterUtils
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.VideoUiUtils
import unnamed.ItemClickListener
import unnamed.PermissionHandler
import unnamed.ResultLauncher
import unnamed.RewardedCallbackAdapter
import unnamed.VideoAdapter
import unnamed.VideoItem
import unnamed.PermissionHelper
import unnamed.ViewClipper

class VideoSelectionActivity : BaseActivity() {
    /**
     * Set by onPause and cleared by onResume, so the grid is refreshed only when the screen comes
     * back from the background, not on its first resume after onCreate.
     */
    private var paused: Boolean = false
    private val toolbar by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }

    /**
     * One instance, inflated without a parent, is both animated in setupRecyclerViews and set as
     * the ads menu item's action view in onCreateOptionsMenu.
     */
    private val animatedAdView by lazy {
        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).
        inflate(R.layout.animated_ad_view, null) as ImageView
    }

    private val progressBar by lazy { findViewById<ProgressBar>(R.id.pb_loading) }
    private val panelContainer by lazy { findViewById<LinearLayout>(R.id.panel_container) }
    private val albumRecyclerView by lazy { findViewById<RecyclerView>(R.id.album_recyclerview) }
    private val imagesRecyclerView by lazy { findViewById<RecyclerView>(R.id.images_recyclerview) }
    private val permissionView by lazy { findViewById<View>(R.id.permission_view) }
    private val alertParent by lazy { findViewById<LinearLayout>(R.id.alert_parent) }
    private val permissionLabel by lazy { findViewById<TextView>(R.id.tv_permission_denied_label) }
    private val permissionText by lazy { findViewById<TextView>(R.id.tv_permission_denied_text) }
    private val allowAccessButton by lazy { findViewById<Button>(R.id.btn_permission_denied) }
    private val bannerAdView by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    private val albumAdapter by lazy { AlbumAdapter(this) }
    private val imageAdapter by lazy { VideoAdapter(this) }
    private val adHelper by lazy { AdManager.create(this) }
    /**
     * Built at construction rather than lazily; it serves both the allow-access button's request
     * and the results forwarded from onRequestPermissionsResult.
     */
    private val permissionCallbacks = PermissionCallbacks(self, resultLauncher())

    /**
     * The screen is not finished here directly; finishWithTransition is reached only through the
     * interstitial's callbacks in loadInterstitialAd.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        loadInterstitialAd()
    }

    companion object {
        /**
         * Shared by every instance and bound to the main looper, so the delayed ad display in
         * setupAdapterListeners runs on the UI thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_video_selection)
        this.applyBackgroundTheme()
        this.setupToolbar()
        this.setupAdapterListeners()
        this.setupRecyclerViews()
        this.setupPermissionPanel()
        this.loadBannerAd()
    }

    private fun applyBackgroundTheme() {
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setTitle(R.string.select_video)
            it.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
        }
    }

    private fun setupAdapterListeners() {
        // An album tap ignores the view, position and item it receives and only makes the video
        // grid rebind all its rows.
        albumAdapter.setClickListener(object : ItemClickListener<VideoItem> {
            override fun onItemClick(view: View, position: Int, item: VideoItem?) {
                imageAdapter.notifyDataSetChanged()
            }
        })

        imageAdapter.setClickListener(object : ItemClickListener<VideoItem> {
            override fun onItemClick(view: View, position: Int, item: VideoItem?) {
                openEditVideo(Uri.fromFile(File(item!!.path.toString())))
            }
        })

        with (this@VideoSelectionActivity) {
            animatedAdView.setOnClickListener {
                VideoUiUtils.showStarBurst(this@VideoSelectionActivity, it)

                // The star burst plays at once, and the ad is requested 1000 ms later.
                mainHandler.postDelayed({
                    // The network name is compared without case, so "fan" or "FAN" takes the
                    // interstitial branch and any other value takes the rewarded branch.
                    if (AdSettings.getAdNetwork().equals(other = "fan", ignoreCase = true)) {
                        adHelper.showInterstitial(
                            self,
                            false,
                            object : CallbackAdapter() {
                                override fun onMessage(msg: String?) {
                                    super.onMessage(msg)
                                    // Both branches react to onMessage in the same way.
                                    ViewClipper.clip(self)
                                }
                            }
                        )
                    } else {
                        adHelper.showRewardedAd(
                            self,
                            object : RewardedCallbackAdapter() {
                                override fun onMessage(msg: String?) {
                                    super.onMessage(msg)
                                    ViewClipper.clip(self)
                                }
                            }
                        )
                    }
                }, 1000)
            }
        }
    }

    private fun setupRecyclerViews() {
        // The progress bar is hidden here and again in both branches of setupPermissionPanel.
        progressBar.visibility = View.GONE

        albumRecyclerView.also {
            it.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )

            it.itemAnimator = DefaultItemAnimator()
            it.adapter = albumAdapter
        }

        imagesRecyclerView.also {
            it.layoutManager = GridLayoutManager(this, 2)
            it.itemAnimator = DefaultItemAnimator()
            it.adapter = imageAdapter
        }

        // A failure to start the endless bounce is caught and printed, so onCreate still goes on
        // to the permission panel and the banner.
        try {
            YoYo.with(Techniques.Bounce).duration(700).repeat(YoYo.INFINITE).playOn(animatedAdView)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun setupPermissionPanel() {
        permissionLabel.also {
            it.text = resources.getString(R.string.permission_required_label)
        }

        permissionText.also {
            val format = resources.getString(R.string.permission_denied_text)
            val appName = resources.getString(R.string.app_name)

            // The app name is the only argument, filling the single placeholder the permission
            // text is expected to hold.
            it.text = String.format(
                format,
                appName
            )
        }

        allowAccessButton.also {
            it.text = resources.getString(R.string.allow_access_label)

            // The request is made only inside the continuation passed to then, not straight from
            // the click.
            it.setOnClickListener { view ->
                ViewClipper.of(view).then {
                    permissionCallbacks.requestPermission()
                }
            }
        }

        // Exactly one of the lists and the permission view ends up visible. This runs only in
        // onCreate, so a later grant becomes visible through recreate() in onPermissionGranted.
        if (!PermissionHelper.hasStoragePermissions(this)) {
            progressBar.visibility = View.GONE
            panelContainer.visibility = View.GONE
            permissionView.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
            permissionView.visibility = View.GONE
            panelContainer.visibility = View.VISIBLE
        }
    }

    private fun loadBannerAd() {
        // The banner container is shown when an ad loads and hidden when loading fails or the ad
        // closes.
        adHelper.loadBanner(
            bannerAdView,
            object : BannerAdListener() {
                override fun onAdFailed(errorMsg: String?) {
                    super.onAdFailed(errorMsg)

                    bannerAdView.also {
                        it.visibility = View.GONE
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()

                    bannerAdView.also {
                        it.visibility = View.VISIBLE
                    }
                }

                override fun onAdClosed() {
                    super.onAdClosed()

                    bannerAdView.also {
                        it.visibility = View.GONE
                    }
                }
            })

        ViewClipper.registerForBroadCast(bannerAdView)
    }

    private fun loadInterstitialAd() {
        // Each of the three handled callbacks closes the screen, so whichever of them the ad
        // manager fires ends the back navigation.
        adHelper.showInterstitial(
            activity = self,
            callback = object : CallbackAdapter() {
                override fun onSecondary() {
                    super.onSecondary()
                    finishWithTransition()
                }

                override fun onMessage(msg: String?) {
                    super.onMessage(msg)
                    finishWithTransition()
                }

                override fun onError(error: String?) {
                    super.onError(error)
                    finishWithTransition()
                }
            }
        )
    }

    private fun finishWithTransition() {
        // Set before finish so that the exit animation applies to this close.
        overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        val item = menu.findItem(R.id.action_ads)

        with (item) {
            // The menu item shows the bouncing image in place of its usual view.
            actionView = animatedAdView
            isVisible = true
        }

        // Returning true makes the inflated menu appear.
        return true
    }

    private fun openEditVideo(uri: Uri) {
        val intent = Intent(this, EditVideoActivity::class.java)
        // The Uri is stored as a Parcelable extra under this key, so the editing screen must read
        // the same key.
        intent.putExtra("video_file_uri", uri)
        window.decorView.transitToActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handing the result to permissionCallbacks leads to its onPermissionGranted or
        // onPermissionDenied.
        permissionCallbacks.onPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad manager is released after the base class has run its own destroy step.
        adHelper.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Ads are paused, and the flag records that the next onResume is a return from the
        // background.
        adHelper.pause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        adHelper.resume()
        // onResume already runs on the UI thread, so this block runs at once rather than being
        // queued.
        runOnUiThread {
            if (this@VideoSelectionActivity.paused) {
                this@VideoSelectionActivity.paused = false

                // Permission is checked again because it may have changed while the screen was in
                // the background; without it the grid is left untouched.
                if (PermissionHelper.hasStoragePermissions(self)) {
                    imageAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Declared as an inner class so the callbacks can reach the activity's self reference, its
     * resources and alertParent.
     */
    inner class PermissionCallbacks(host: AppCompatActivity, launcher: ResultLauncher<Intent, ActivityResult>) : PermissionHandler(host, launcher) {
        override fun onPermissionDenied(code: Int) {
            // A full-width info snackbar anchored to alertParent shows the denial message for 3000
            // ms.
            SnackbarBuilder.create(self, SnackbarType.INFO)
                .setFullWidth(true)
                .setDurationMs(3000)
                .anchorTo(alertParent)
                .setMessage(resources.getString(R.string.permission_access_msg))
                .show()
        }

        override fun onPermissionGranted(code: Int) {
            // The list is reloaded first, and recreate() then runs on the UI thread, so the new
            // onCreate shows the lists instead of the permission view.
            SongToVideoApp.instance.loadVideoList {
                runOnUiThread {
                    recreate()
                }
            }
        }
    }
}
