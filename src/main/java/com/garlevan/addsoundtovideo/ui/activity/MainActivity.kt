/*
 * Runs the home screen, where a navigation drawer and a set of buttons lead to video selection,
 * the videos list, settings, rating, sharing and other apps, with an interstitial or rewarded ad
 * placed before most of these moves. The add, remove and library taps go through ad callbacks into
 * a storage-permission check, and onRequestPermissionsResult uses the request code to send a grant
 * back to the flow that asked. The header area tries a native ad, then an in-app ad, then a
 * banner, and each stage switches the loading, header, native, banner and in-app views as it
 * reports. onStart registers the Play in-app update listener and onStop removes it, while onCreate
 * also asks a version endpoint whether a newer build is listed. Back navigation shows an exit
 * bottom sheet that runs its own chain of ads.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.easyappsofficial.inapp.view.InAppNativeAdView
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.server.retrofit.model.CheckVersion
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.AdManager
import unnamed.AdReward
import unnamed.AdSettings
import unnamed.AppConfig
import unnamed.SimpleDialog
import unnamed.AppLogger
import unnamed.AppPreferences
import unnamed.ToastHelper
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.ContextColors
import unnamed.DialogActionListener
import unnamed.HttpClientProvider
import unnamed.ImageFilterUtils
import unnamed.InAppAdRequest
import unnamed.InterstitialAdListener
import com.garlevan.addsoundtovideo.ui.activity.NativeAdListener
import unnamed.OurAppsLauncher
import unnamed.PermissionHelper
import unnamed.RegularClickListener
import unnamed.RewardedAdListener
import unnamed.ShapeBuilder
import unnamed.ShareData
import unnamed.EditMode
import unnamed.StoreHelper
import unnamed.VersionApi
import unnamed.VideoUiUtils
import unnamed.ViewClipper
import unnamed.transitToActivity

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, InstallStateUpdatedListener {

  /**
   * Every view field here is looked up lazily, and the lookup runs only once with its result kept,
   * so the first access must come after setContentView in onCreate.
   */
  private val toolbar by lazy {
    findViewById<CenteredToolbar>(R.id.toolbar)
  }

  /**
   * Inflated with no parent, this view serves three roles: it is a click target in onClick, the
   * bouncing image started by animateAdView, and the action view of the menu item added in
   * onCreateOptionsMenu.
   */
  private val animatedAdView by lazy {
    (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.animated_ad_view, null) as ImageView
  }
  private val drawerLayout by lazy {
    findViewById<DrawerLayout>(R.id.drawer_layout)
  }
  private val navView by lazy {
    findViewById<NavigationView>(R.id.nav_view)
  }
  private val addSoundButton by lazy {
    findViewById<TappableButton>(R.id.add_sound_button)
  }
  private val removeSoundButton by lazy {
    findViewById<TappableButton>(R.id.remove_sound_button)
  }
  private val libraryButton by lazy {
    findViewById<TappableButton>(R.id.library_button)
  }
  private val settingButton by lazy {
    findViewById<TappableButton>(R.id.setting_button)
  }
  private val rateAppButton by lazy {
    findViewById<TappableButton>(R.id.rate_app_button)
  }
  private val ourAppsButton by lazy {
    findViewById<TappableButton>(R.id.our_apps_button)
  }

  private val headerCard by lazy {
    findViewById<CardView>(R.id.parent_home_header)
  }
  private val headerImage by lazy {
    findViewById<ImageView>(R.id.header_imageview)
  }

  /**
   * Set in onStart through checkForInAppUpdate, with a new instance on each start, and null before
   * the first start.
   */
  private var updateManager: AppUpdateManager? = null

  /**
   * Handle to the endless bounce, kept so that onDestroy can stop it; it stays null if starting
   * the animation threw.
   */
  private var adBounce: YoYo.YoYoString? = null

  private val loadingView by lazy {
    findViewById<View>(R.id.loading_indicator_view)
  }
  private val nativeView by lazy {
    findViewById<FrameLayout>(R.id.native_view)
  }
  private val bannerView by lazy {
    findViewById<FrameLayout>(R.id.banner_ad_view)
  }
  private val inAppAdView by lazy {
    findViewById<InAppNativeAdView>(R.id.inapp_native_view)
  }

  /**
   * Created and initialized on first use, which is showNativeAd during onCreate; pause, resume and
   * destroy then act on this same instance.
   */
  private val adManager by lazy {
    AdManager.create(self).apply {
      initialize()
    }
  }

  internal companion object {
    /**
     * The add/remove sound request and the library request ask for the same storage permissions
     * under their own codes, so onRequestPermissionsResult opens the screen of the flow that asked.
     */
    internal const val requestCodePermissionReadWrite = 1
    internal const val requestCodePermissionWrite = 2
    internal val canonicalName: String? = MainActivity::class.java.canonicalName
    /**
     * Handler bound to the main looper, used to post work from ad and network callbacks onto the
     * main thread; as a companion member it is shared by every instance of the activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
  }

  /**
   * A back press while the drawer is open only closes the drawer; otherwise the exit bottom sheet
   * is shown instead of the screen finishing directly.
   */
  override fun onBackNavigation() {
    super.onBackNavigation()
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START)
    } else {
      showInAppExitDialog()
    }
  }

  /**
   * Called when an item in the navigation menu is selected.
   *
   * @param item The selected item
   * @return true to display the item as the selected item and false if the item should not be selected
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {

    // About and Settings open through transitToActivity on the navigation view, while Issues uses
    // a plain startActivity; store, rating and sharing items stay in this activity's helpers.
    when (item.itemId) {

      R.id.nav_about -> {
        navView.transitToActivity(Intent(self, AboutActivity::class.java))
      }

      R.id.nav_issues -> {
        startActivity(Intent(self, FeedbackActivity::class.java))
      }

      R.id.nav_moreApps -> {
        StoreHelper.goToGooglePlayDeveloperPage(self)
      }

      R.id.nav_rateIt -> {
        rateApp()
      }

      R.id.nav_share -> {
        shareApp()
      }

      R.id.nav_settings -> {
        navView.transitToActivity(Intent(self, SettingsActivity::class.java))
      }

    }

    // The drawer is closed after any item, including an id that no branch matches, and returning
    // true marks the item as selected.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START)
    }

    return true
  }

  /**
   * All seven views share this activity as their listener, and onClick tells them apart by
   * comparing the clicked view against each field.
   */
  private fun setClickListeners() {
    addSoundButton.setOnClickListener(this)
    removeSoundButton.setOnClickListener(this)
    settingButton.setOnClickListener(this)
    libraryButton.setOnClickListener(this)
    rateAppButton.setOnClickListener(this)
    ourAppsButton.setOnClickListener(this)
    animatedAdView.setOnClickListener(this)
  }

  override fun onClick(v: View?) {
    // The dispatch runs inside the RegularClickListener given to ViewClipper, and the when matches
    // v by equality against each field, so a view not listed here does nothing.
    ViewClipper.of(v)
        .then(object : RegularClickListener {
          override fun onRegularClick() {
            super.onRegularClick()
            when (v) {
              addSoundButton -> {
                // The edit mode is stored before the lock check, so it stays set even if the user
                // then closes the watch-ad dialog without watching.
                SongToVideoApp.instance.setEditMode(EditMode.ADD)
                // While the button is locked, the reward callback here only unlocks it, so a later
                // tap goes through the unlocked branch below.
                if (addSoundButton.hasLocked) {
                  val message = String.format(
                      ContextColors.getString(self, R.string.watch_ad_reward_message),
                      ContextColors.getString(self, R.string.add_audio_to_video_label)
                  )
                  showWatchAdDialog(message) {
                    addSoundButton.setLock(false)
                  }
                } else {
                  // Closing the interstitial, failing to load it and failing to show it all go on
                  // to the permission check, so the flow carries on whether or not an ad appears.
                  adManager.showInterstitial(self, callback = object : InterstitialAdListener() {
                    override fun onAdClosed() {
                      super.onAdClosed()
                      onCallForPermissionOfReadWrite()
                    }

                    override fun onAdFailedToLoad(error: String?) {
                      super.onAdFailedToLoad(error)
                      onCallForPermissionOfReadWrite()
                    }

                    override fun onAdFailedToShow(error: String?) {
                      super.onAdFailedToShow(error)
                      onCallForPermissionOfReadWrite()
                    }
                  })
                }
              }
              removeSoundButton -> {
                SongToVideoApp.instance.setEditMode(EditMode.REMOVE)
                if (removeSoundButton.hasLocked) {
                  val message = String.format(
                      ContextColors.getString(self, R.string.watch_ad_reward_message),
                      ContextColors.getString(self, R.string.remove_audio_from_video_label)
                  )
                  // Unlike the add branch, this reward callback unlocks the button and goes
                  // straight on to the permission check.
                  showWatchAdDialog(message) {
                    removeSoundButton.setLock(false)
                    onCallForPermissionOfReadWrite()
                  }
                } else {
                  adManager.showInterstitial(self, callback = object : InterstitialAdListener() {
                    override fun onAdClosed() {
                      super.onAdClosed()
                      onCallForPermissionOfReadWrite()
                    }

                    override fun onAdFailedToLoad(error: String?) {
                      super.onAdFailedToLoad(error)
                      onCallForPermissionOfReadWrite()
                    }

                    override fun onAdFailedToShow(error: String?) {
                      super.onAdFailedToShow(error)
                      onCallForPermissionOfReadWrite()
                    }
                  })
                }
              }
              settingButton -> {
                navView.transitToActivity(Intent(self, SettingsActivity::class.java))
              }
              libraryButton -> {
                // Same ad-then-continue pattern as the add and remove branches, but it leads to
                // the write check, which has its own request code and opens the videos list.
                adManager.showInterstitial(self, callback = object : InterstitialAdListener() {
                  override fun onAdClosed() {
                    super.onAdClosed()
                    onCallForPermissionOfWrite()
                  }

                  override fun onAdFailedToLoad(error: String?) {
                    super.onAdFailedToLoad(error)
                    onCallForPermissionOfWrite()
                  }

                  override fun onAdFailedToShow(error: String?) {
                    super.onAdFailedToShow(error)
                    onCallForPermissionOfWrite()
                  }
                })
              }
              rateAppButton -> {
                rateApp()
              }
              ourAppsButton -> {
                OurAppsLauncher.open(self)
              }
              animatedAdView -> {
                VideoUiUtils.showStarBurst(self, v)
                // The ad starts 1000 ms after the star burst begins; whichever ad type is chosen,
                // a failure to load opens the other-apps launcher instead.
                mainHandler.postDelayed({
                  // Facebook Audience Network gets an interstitial instead of a rewarded ad
                  if (AdSettings.getAdNetwork().equals("fan", ignoreCase = true)) {
                    adManager.showInterstitial(self, false, object : InterstitialAdListener() {
                      override fun onAdFailedToLoad(error: String?) {
                        super.onAdFailedToLoad(error)
                        OurAppsLauncher.open(self)
                      }
                    })
                  } else {
                    adManager.showRewardedAd(self, object : RewardedAdListener() {
                      override fun onAdFailedToLoad(error: String?) {
                        super.onAdFailedToLoad(error)
                        OurAppsLauncher.open(self)
                      }
                    })
                  }
                }, 1000L)
              }
            }
          }
        })
  }

  private fun goForVideosList() {
    libraryButton.transitToActivity(Intent(self, VideosListActivity::class.java))
  }

  private fun goForAddSoundToVideo() {
    addSoundButton.transitToActivity(Intent(self, VideoSelectionActivity::class.java))
  }


  /**
   * Set Navigation Drawer
   */
  private fun setNavigationDrawer() {
    // Disabling the drawer indicator after syncState replaces the hamburger with the custom icon
    // set at the end, and the toggle then passes toolbar navigation clicks to the listener below,
    // which opens the drawer itself.
    val actionBarDrawerToggle = ActionBarDrawerToggle(self, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
    drawerLayout.addDrawerListener(actionBarDrawerToggle)
    actionBarDrawerToggle.syncState()
    actionBarDrawerToggle.isDrawerIndicatorEnabled = false
    navView.setNavigationItemSelectedListener(this)

    navView.background = ContextColors.getDrawable(self, R.drawable.background)

    navView.itemIconTintList = ColorStateList.valueOf(ContextColors.getColor(self, R.color.iconTintColor))
    navView.itemTextColor = ColorStateList.valueOf(ContextColors.getColor(self, R.color.textTintColor))

    navView.clipToPadding = true
    ImageFilterUtils.applyGaussianBlur(navView, AppConfig.current())

    actionBarDrawerToggle.setToolbarNavigationClickListener {
      drawerLayout.openDrawer(GravityCompat.START)
    }

    actionBarDrawerToggle.setHomeAsUpIndicator(ContextColors.getDrawable(self, R.drawable.ic_side_menu))
    // Assumes the navigation view's layout gives it at least one header view at index 0.
    ImageFilterUtils.applyStyle(self, navView.getHeaderView(0), AppConfig.current())
  }


  private fun setToolBar() {
    // setSupportActionBar must run before the supportActionBar calls below, which would otherwise
    // act on no action bar and be skipped by the safe calls.
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeAsUpIndicator(ContextColors.getDrawable(self, R.drawable.ic_side_menu))

    supportActionBar?.setTitle(resources.getString(R.string.app_name))
  }


  /**
   * Styles the whole window decor, then starts a 700 ms bounce that repeats without end on the ad
   * icon; a failure to start it is printed and setup goes on, leaving adBounce null.
   */
  private fun animateAdView() {
    ImageFilterUtils.applyStyle(self, window.decorView, AppConfig.current())
    try {
      adBounce = YoYo.with(Techniques.Bounce)
          .duration(700)
          .repeat(YoYo.INFINITE)
          .playOn(animatedAdView)
    } catch (exception: Throwable) {
      exception.printStackTrace()
    }

    VideoUiUtils.setTintedIcon(resources, headerImage)
  }

  /**
   * Last stage of the header ad chain; every outcome hides the loading view and shows the header
   * card, only onAdLoaded hides the native view and shows the banner, and onAdError leaves the
   * banner's visibility as it was.
   */
  private fun showBannerAd() {
    adManager.loadBanner(bannerView, object : BannerAdListener() {
      override fun onAdFailed(error: String?) {
        super.onAdFailed(error)
        loadingView.visibility = View.GONE
        headerCard.visibility = View.VISIBLE
        bannerView.visibility = View.GONE
      }

      override fun onAdLoaded() {
        super.onAdLoaded()
        loadingView.visibility = View.GONE
        headerCard.visibility = View.VISIBLE
        nativeView.visibility = View.GONE
        bannerView.visibility = View.VISIBLE
      }

      override fun onAdError(error: String?) {
        super.onAdError(error)
        loadingView.visibility = View.GONE
        headerCard.visibility = View.VISIBLE
      }

      override fun onAdSkipped() {
        super.onAdSkipped()
        loadingView.visibility = View.GONE
        headerCard.visibility = View.VISIBLE
        bannerView.visibility = View.GONE
      }
    })

    ViewClipper.registerForBroadCast(bannerView)
  }

  /**
   * First stage of the header ad chain: an AdMob native ad, then on failure the in-app ad below,
   * and if that also fails to load, showBannerAd.
   */
  private fun showNativeAd() {
    // in-app ad used when the AdMob native ad fails
    val inAppAdTask = Runnable {
      // The request is built from AppConfig values and a fixed path; onAdFailedToLoad falls
      // through to the banner, while onAdError hides every ad view and shows the header, which
      // ends the chain without a banner.
      inAppAdView.loadAd(
          InAppAdRequest(
              AppConfig.getInAppBaseUrl(),
              AppConfig.getInAppEncryptionKey(),
              AppConfig.getConnectionString(),
              AppConfig.getPackageName(),
              "android/inappad/addsoundtovideo"
          ), object : InAppNativeAdView.AdListener {
        override fun onAdFailedToLoad(error: String?) {
          AppLogger.log(TAG = "ERROR_LOAD_NATIVE", message = error)
          showBannerAd()
        }

        override fun onAdClicked() {

        }

        override fun onAdError(error: String?) {
          loadingView.visibility = View.GONE
          headerCard.visibility = View.VISIBLE
          nativeView.visibility = View.GONE
          bannerView.visibility = View.GONE
          inAppAdView.visibility = View.GONE
        }

        // A loaded in-app ad leaves the header card and the native view as they were.
        override fun onAdLoaded() {
          bannerView.visibility = View.GONE
          inAppAdView.visibility = View.VISIBLE
          loadingView.visibility = View.GONE
        }
      })
    }

    adManager.loadNativeAd(self, nativeView,
        listener = object : NativeAdListener() {
          override fun onAdFailedToLoad(error: String?) {
            super.onAdFailedToLoad(error)
            // The in-app load is posted through the main-looper handler rather than run inside
            // this callback.
            mainHandler.post(inAppAdTask)
            AppLogger.log(TAG = "ADMOB_LOAD_NATIVE", message = error.toString())
          }

          override fun onAdLoaded() {
            super.onAdLoaded()
            // Of all the stages, only a loaded native ad hides the header card; the banner stage
            // shows it and the in-app stage leaves it alone.
            headerCard.visibility = View.GONE
            inAppAdView.visibility = View.GONE
            nativeView.visibility = View.VISIBLE
            bannerView.visibility = View.GONE
            loadingView.visibility = View.GONE
            AppLogger.log(TAG = "ADMOB_LOAD_NATIVE", message = "onAdLoaded()")
          }
        }
    )

  }


  /**
   * On Call for Permission
   */
  private fun onCallForPermissionOfReadWrite() {
    // Below API 23 storage permissions are granted at install, so the flow goes straight on; on
    // newer versions a missing grant is requested with code 1 and the answer comes back to
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (PermissionHelper.hasStoragePermissions(self)) {
        allowPermissionOfReadAndWrite()

      } else {
        requestPermissions(PermissionHelper.storagePermissions(), requestCodePermissionReadWrite)
      }
    } else {
      allowPermissionOfReadAndWrite()
    }
  }

  /**
   * On Call for Permission
   */
  private fun onCallForPermissionOfWrite() {
    // Same check as the read-write flow, but the request uses code 2, so a later grant leads to
    // the videos list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (PermissionHelper.hasStoragePermissions(self)) {
        allowPermissionOfWrite()

      } else {
        requestPermissions(PermissionHelper.storagePermissions(), requestCodePermissionWrite)
      }
    } else {
      allowPermissionOfWrite()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Results under other request codes are not handled here.
    if (requestCode == requestCodePermissionReadWrite || requestCode == requestCodePermissionWrite) {
      // After a denial the retry button calls requestStoragePermission with the same code, so a
      // later grant still reaches the flow that asked.
      if (!PermissionHelper.isAllGranted(grantResults)) {
        showRationalDialog(
            arrayOf(R.string.permissions_not_granted, R.string.retry_label, R.string.cancel_label),
            object : DialogActionListener {
              override fun onPositiveClick(dialogInterface: DialogInterface?) {
                super.onPositiveClick(dialogInterface)
                requestStoragePermission(requestCode)
              }
            }
        )
      } else {
        // On a full grant this goes back through the check of the flow that asked, which now passes
        // and opens video selection or the videos list.
        if (requestCode == requestCodePermissionWrite) onCallForPermissionOfWrite() else onCallForPermissionOfReadWrite()
      }
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  private fun allowPermissionOfReadAndWrite() {
    goForAddSoundToVideo()
  }

  private fun allowPermissionOfWrite() {
    goForVideosList()
  }

  /**
   * When the system would show a rationale for neither permission, the request goes out directly;
   * otherwise the rationale dialog comes first and its OK button makes the request. Below API 23
   * nothing happens.
   */
  private fun requestStoragePermission(requestCode: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(self, "android.permission.READ_EXTERNAL_STORAGE")
          && !ActivityCompat.shouldShowRequestPermissionRationale(self, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        requestPermissions(PermissionHelper.storagePermissions(), requestCode)
      } else {
        showRationalDialog(
            arrayOf(R.string.permission_storage_rationale, R.string.ok_label, R.string.cancel_label),
            object : DialogActionListener {
              override fun onPositiveClick(dialogInterface: DialogInterface?) {
                super.onPositiveClick(dialogInterface)
                requestPermissions(PermissionHelper.storagePermissions(), requestCode)
              }
            }
        )
      }
    }
  }


  /**
   * Show the Rational dialog
   */
  private fun showRationalDialog(ids: Array<Int>, listener: DialogActionListener?) {
    // The ids array is read by position as message, positive text and negative text, so it needs
    // at least three entries; the negative button only dismisses, and the positive button
    // dismisses and then calls the caller's listener.
    SimpleDialog.create(self)
        .setMessage(ContextColors.getString(self, ids[0]))
        .setPositiveText(ContextColors.getString(self, ids[1]))
        .setNegativeText(ContextColors.getString(self, ids[2]))
        .setListener(object : DialogActionListener {
          override fun onNegativeClick(dialogInterface: DialogInterface?, which: Int) {
            super.onNegativeClick(dialogInterface, which)
            dialogInterface?.dismiss()
          }

          override fun onPositiveClick(dialogInterface: DialogInterface?) {
            super.onPositiveClick(dialogInterface)
            dialogInterface?.dismiss()
            listener?.onPositiveClick(dialogInterface!!)
          }
        })
        .build()
        .show()
  }

  /**
   * Each outcome of the rewarded ad is handled here: a failed load still runs onRewarded and
   * closes the dialog, a failed show only shows a toast and keeps the dialog open, a shown ad
   * closes it, and closing the ad loads the next rewarded ad.
   */
  private fun showWatchAdDialog(message: String, onRewarded: (() -> Unit)?) {
    val dialog = SimpleDialog.create(self)
    val view = LayoutInflater.from(self).inflate(R.layout.ad_reward_layout, null)
    view.findViewById<TextView>(R.id.description_textview).text = message
    view.findViewById<TappableButton>(R.id.watch_ad_button).setOnClickListener { button ->
      ViewClipper.of(button).then {
        adManager.showRewardedAd(self, object : RewardedAdListener() {
          override fun onAdFailedToLoad(error: String?) {
            super.onAdFailedToLoad(error)
            onRewarded?.invoke()
            dialog.dismiss()
          }

          override fun onAdFailedToShow(error: String?) {
            super.onAdFailedToShow(error)
            ToastHelper.makeText(self, getString(R.string.no_internet_access), 1).show()
          }

          override fun onAdShown(isShown: Boolean) {
            super.onAdShown(isShown)
            dialog.dismiss()
          }

          override fun onUserEarnedReward(reward: AdReward) {
            super.onUserEarnedReward(reward)
            AppLogger.log(TAG = "REWARD_SHOW_AD", message = reward.amount.toString())
            // A reward amount of zero unlocks nothing, while for example an amount of 1 stores the
            // unlock flag, runs onRewarded and dismisses the dialog, all through runOnUiThread.
            if (reward.amount > 0) {
              runOnUiThread {
                AppPreferences.getInstance().setRewardUnlocked(true)
                onRewarded?.invoke()
                dialog.dismiss()
              }
            }
          }

          override fun onAdClosed() {
            super.onAdClosed()
            adManager.loadRewardedAd()
            AppLogger.log(TAG = "REWARD_SHOW_AD", message = "onRewardAdClosed")
          }
        })
      }
    }
    view.findViewById<TappableButton>(R.id.no_thanks_button).setOnClickListener { button ->
      ViewClipper.of(button).then {
        dialog.dismiss()
      }
    }
    dialog.setView(view)
    dialog.setCancelable(true)
    dialog.build()
    dialog.show()
  }

  /**
   * Registers this activity before querying, so download progress from a flexible update reaches
   * onStateUpdate; onStop removes the listener again.
   */
  private fun checkForInAppUpdate() {
    updateManager = AppUpdateManagerFactory.create(self)
    updateManager?.registerListener(this)
    listenInAppUpdate()
  }

  private fun listenInAppUpdate() {
    // An available update that allows the flexible type starts the flexible flow, while an update
    // already downloaded but not installed gets the install snackbar instead.
    updateManager!!.getAppUpdateInfo()
        .addOnSuccessListener { appUpdateInfo ->
          if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
              if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                updateManager?.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, self, 11)
              }
            } catch (e: IntentSender.SendIntentException) {
              e.printStackTrace()
            }

          } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            // the update is downloaded but not installed, ask the user to complete it
            navigateToUpdateInCompletedSnackBar()
          } else {
            // other states need no action
            "checkForAppUpdateAvailability: something else ${appUpdateInfo.updateAvailability()}"
          }
        }
  }

  /**
   * Builds a Retrofit client on each call, using a client from HttpClientProvider made with the
   * in-app encryption key, and queries the version list for this package.
   */
  private fun checkLatestVersion() {
    // Kept as a Runnable so the response callback can post it to the main handler.
    val updateDialogTask = Runnable {
      // A response that arrives after the screen has closed has no window to show the dialog in.
      if (isFinishing || isDestroyed) return@Runnable
      val view = LayoutInflater.from(this).inflate(R.layout.update_latest_version_layout, null)
      val dialog = SimpleDialog.create(this)
          .setTitle(ContextColors.getString(self, R.string.update_available_label))
          .setView(view)
          .setCancelable(false)
          .build()
          .show()
      view.findViewById<TappableButton>(R.id.upgrade_button).setOnClickListener {
        dialog.dismiss()
        StoreHelper.openAppPage(self, packageName)
      }
      view.findViewById<View>(R.id.no_thanks_button).setOnClickListener {
        dialog.dismiss()
      }
    }
    val clientProvider = HttpClientProvider.getInstance(this)
    val baseUrl = AppConfig.getInAppBaseUrl()
    val encryptionKey = AppConfig.getInAppEncryptionKey()
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(clientProvider.createClient(encryptionKey))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(VersionApi::class.java)
        .getVersions(AppConfig.getConnectionString(), AppConfig.getPackageName(), "android/version")
        .enqueue(object : Callback<List<CheckVersion>> {
          override fun onFailure(call: Call<List<CheckVersion>>, t: Throwable) {
            AppLogger.log(TAG = "CURRENT_VERSION", message = "Error " + t.message)
          }

          override fun onResponse(call: Call<List<CheckVersion>>, response: Response<List<CheckVersion>>) {
            AppLogger.log(TAG = "CURRENT_VERSION", message = response.body().toString())
            try {
              // Only entries whose targeted field equals packageName exactly, case included, are
              // considered; each match with a versionCode above 11 posts its own dialog, so 12
              // shows the dialog while 11 is only logged.
              if (response.isSuccessful && response.body() != null) {
                response.body()?.forEach { version ->
                  if (version.targeted.equals(packageName, ignoreCase = false)) {
                    val versionCode = version.versionCode
                    if (versionCode > 11) {
                      mainHandler.post(updateDialogTask)
                    }
                    AppLogger.log(TAG = "CURRENT_VERSION", message = "New version is live now  $versionCode old version is 11")
                  }
                }
              }
            } catch (e: Exception) {
              e.printStackTrace()
            }
          }
        })
  }

  /**
   * Each start makes a fresh update manager and registers the listener, which matches the
   * unregister call in onStop.
   */
  override fun onStart() {
    super.onStart()
    checkForInAppUpdate()
  }

  /**
   * onPause and onResume pass the lifecycle on to the ad manager so it can pause and resume its
   * ads.
   */
  override fun onPause() {
    super.onPause()
    adManager.pause()
  }

  override fun onResume() {
    super.onResume()
    adManager.resume()
  }

  override fun onStop() {
    super.onStop()
    updateManager?.unregisterListener(this)
  }

  /**
   * Stops the endless bounce and releases the ads when the activity is destroyed.
   */
  override fun onDestroy() {
    super.onDestroy()
    adBounce?.stop()
    adManager.destroy()
  }

  /**
   * Needs a view with id snack_container in the layout; the indefinite snackbar stays until its
   * action is tapped, and that action asks Play to install the downloaded update.
   */
  private fun navigateToUpdateInCompletedSnackBar() {
    val snackbar: Snackbar = Snackbar.make(
        findViewById(R.id.snack_container),
        ContextColors.getString(self, R.string.new_version_ready_msg),
        Snackbar.LENGTH_INDEFINITE
    )
    snackbar.setAction(ContextColors.getString(self, R.string.install_label)) {
      updateManager?.completeUpdate()
    }
    snackbar.setActionTextColor(ContextColors.getColor(self, R.color.colorAccent))
    snackbar.show()
  }

  /**
   * A downloaded state shows the install snackbar, an installed state removes the listener, and
   * every other state is left alone.
   */
  override fun onStateUpdate(installState: InstallState) {
    if (installState.installStatus() == InstallStatus.DOWNLOADED) {
      // the update is downloaded but not installed, ask the user to complete it
      navigateToUpdateInCompletedSnackBar()
    } else if (installState.installStatus() == InstallStatus.INSTALLED) {
      updateManager?.unregisterListener(this)
    } else {
      // other states need no action
      "InstallStateUpdatedListener: state: ${installState.installStatus()}"
    }
  }


  /**
   * Runs the Play in-app review flow when review info can be obtained, and opens the store rating
   * page when the request fails; the launch result tells nothing about whether a review was left.
   */
  internal fun rateApp() {
    val manager = ReviewManagerFactory.create(self)
    val request = manager.requestReviewFlow()
    request.addOnCompleteListener { task: Task<ReviewInfo> ->
      if (task.isSuccessful) {
        // We can get the ReviewInfo object
        val reviewInfo: ReviewInfo = task.result
        val flow = manager.launchReviewFlow(self, reviewInfo)
        flow.addOnCompleteListener { _: Task<Void?>? ->
          // nothing to do once the flow has finished
        }
      } else {
        StoreHelper.openRateAppPage(self)
      }
    }
  }


  /**
   * Hands StoreHelper the share details, built from string resources and a contact entry.
   */
  internal fun shareApp() {
    StoreHelper.shareApp(self,
        ShareData(
            "contact@apps.example",
            ContextColors.getString(self, R.string.app_name),
            ContextColors.getString(self, R.string.share_app_label),
            ContextColors.getString(self, R.string.share_body),
            ContextColors.getString(self, R.string.share_with)
        ))
  }


  /**
   * setContentView must come first, because every lazy view field resolves from it;
   * checkLatestVersion and showNativeAd then start async work whose callbacks change this screen.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    animateAdView()
    setToolBar()
    setClickListeners()
    setNavigationDrawer()
    checkLatestVersion()
    showNativeAd()
  }


  /**
   * The item's visibility comes from AdSettings.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Adds the ad shortcut to the action bar.
    menu.add(0, 0, 0, resources.getString(R.string.ad_flag)).setIcon(R.drawable.ic_ads)
        .setVisible(AdSettings.isAdFlagVisible())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)


    // The item is found again by its id 0, and the bouncing animatedAdView becomes its action
    // view, so taps reach onClick through the listener set in setClickListeners.
    menu.findItem(0).actionView = animatedAdView
    return true
  }

  /**
   * Not cancelable, so the sheet closes only through its buttons: the positive one dismisses it
   * and calls finishAffinity, the negative one only dismisses it, and the rate button dismisses it
   * and opens the store rating page.
   */
  private fun showInAppExitDialog() {
    val dialog: BottomSheetDialog = BottomSheetDialog(this, R.style.inapp_BottomSheetDialogTheme)
    dialog.setCancelable(false)
    dialog.setOnShowListener { dialogInterface ->
      mainHandler.postDelayed({
        val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
      }, 0L)
    }

    val view = LayoutInflater.from(self).inflate(R.layout.exit_app_layout, null)

    val parent = view.findViewById<LinearLayout>(R.id.parent_container)
    // The parent container and the name label get the same color and corner radius.
    parent.background = ShapeBuilder(self)
        .setColor(ContextColors.getColor(self, R.color.inapp_dialog_background_color))
        .setCornerRadius(resources.getDimensionPixelSize(R.dimen.inapp_bottom_dialog_corner))
        .build()

    val name = view.findViewById<TextView>(R.id.name_textview)
    name.background = ShapeBuilder(self)
        .setColor(ContextColors.getColor(self, R.color.inapp_dialog_background_color))
        .setCornerRadius(resources.getDimensionPixelSize(R.dimen.inapp_bottom_dialog_corner))
        .build()

    val progressView = view.findViewById<View>(R.id.loading_indicator_view)
    val inappAdView = view.findViewById<InAppNativeAdView>(R.id.inapp_native_ad_view)
    val enabledNativeView = view.findViewById<FrameLayout>(R.id.native_view)
    val enabledBannerView = view.findViewById<FrameLayout>(R.id.banner_ad_view)
    val description = view.findViewById<TextView>(R.id.tv_description)

    val positive = view.findViewById<TappableButton>(R.id.positive_button)
    val negative = view.findViewById<TappableButton>(R.id.negative_button)
    val rateApp = view.findViewById<TappableButton>(R.id.rate_app_button)

    positive.setOnClickListener { button ->
      ViewClipper.of(button).then {
        dialog.dismiss()
        finishAffinity()
      }
    }
    negative.setOnClickListener { button ->
      ViewClipper.of(button).then {
        dialog.dismiss()
      }
    }

    rateApp.setOnClickListener { button ->
      ViewClipper.of(button).then {
        dialog.dismiss()
        StoreHelper.openRateAppPage(self)
      }
    }

    ImageFilterUtils.applyStyle(self, view, AppConfig.current())

    // When in-app ads are enabled, the sheet runs the same chain as the home screen, from an AdMob
    // native ad to an in-app ad to a banner; otherwise it hides the banner, the in-app view and
    // the progress view, and leaves the native view as laid out.
    if (AdSettings.isInAppAdEnabled()) {
      val backupAdTask = Runnable {
        // The banner fallback hides itself and the progress view on failure, takes the in-app
        // view's place on load, and on error also hides the native view and the description.
        adManager.loadBanner(enabledBannerView, object : BannerAdListener() {
          override fun onAdFailed(error: String?) {
            super.onAdFailed(error)
            enabledBannerView.visibility = View.GONE
            progressView?.visibility = View.GONE
          }

          override fun onAdLoaded() {
            super.onAdLoaded()
            inappAdView.visibility = View.GONE
            progressView.visibility = View.GONE
            enabledBannerView.visibility = View.VISIBLE
          }

          override fun onAdError(error: String?) {
            super.onAdError(error)
            enabledBannerView.visibility = View.GONE
            enabledNativeView.visibility = View.GONE
            progressView.visibility = View.GONE
            description.visibility = View.GONE
          }
        })

        ViewClipper.registerForBroadCast(enabledBannerView)
      }

      val nativeAd = Runnable {
        inappAdView.loadAd(
            InAppAdRequest(
                AppConfig.getInAppBaseUrl(),
                AppConfig.getInAppEncryptionKey(),
                AppConfig.getConnectionString(),
                AppConfig.getPackageName(),
                "android/inappad/addsoundtovideo"
            ), object : InAppNativeAdView.AdListener {

          // A failed in-app load hides the description and posts the banner fallback.
          override fun onAdFailedToLoad(error: String?) {
            description.visibility = View.GONE
            AppLogger.log(TAG = "ERROR_LOAD_NATIVE", message = error)
            mainHandler.post(backupAdTask)
          }

          override fun onAdClicked() {
          }

          override fun onAdError(error: String?) {
            enabledNativeView.visibility = View.GONE
            enabledBannerView.visibility = View.GONE
            progressView.visibility = View.GONE
          }

          // The description is shown only beside a loaded in-app ad.
          override fun onAdLoaded() {
            enabledNativeView.visibility = View.GONE
            enabledBannerView.visibility = View.GONE
            progressView.visibility = View.GONE
            description.visibility = View.VISIBLE
          }
        })
      }

      adManager.loadNativeAd(view.context, enabledNativeView,
          listener = object : NativeAdListener() {
            override fun onAdFailedToLoad(error: String?) {
              super.onAdFailedToLoad(error)
              mainHandler.post(nativeAd)
            }

            override fun onAdLoaded() {
              super.onAdLoaded()
              AppLogger.log(TAG = "ADMOB_LOAD_NATIVE", message = "onAdLoaded()")
              enabledNativeView.visibility = View.VISIBLE
              inappAdView.visibility = View.GONE
              progressView.visibility = View.GONE
              enabledBannerView.visibility = View.GONE
            }
          }
      )
    } else {
      enabledBannerView.visibility = View.GONE
      inappAdView.visibility = View.GONE
      progressView.visibility = View.GONE
    }

    dialog.setContentView(view)
    // Expands the sheet fully once it is shown, with the state change made in a task posted after
    // the show callback returns.
    dialog.setOnShowListener { dialogInterface ->
      mainHandler.postDelayed({
        val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
      }, 0L)
    }
    // A transparent window background leaves the rounded parent background as the visible edge of
    // the sheet.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // The sheet is shown only while the activity is not finishing and the dialog is not already
    // showing.
    if (!this.isFinishing) {
      if (!dialog.isShowing) {
        dialog.show()
      }
    }
  }

}
