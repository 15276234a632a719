/*
 * Start screen that waits for a network connection, loads audiences and an app-open ad, then moves
 * on to the next screen. A connectivity change or the try-again button calls fetchAudiences, and
 * its result calls loadAppOpenAd. When AdManager is ready, AppOpenAdReady polls until the app is
 * initialized, creates an AppOpenManager, and shows the ad once it loads. An ad failure or close
 * calls navigateNextStep. The adDone and adShowing flags stop the ad from being shown twice and
 * stop a late failure from navigating again. All delayed work runs on the companion's shared main
 * handler, which onDestroy clears.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.google.android.material.card.MaterialCardView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.services.receiver.NetworkStateReceiver
import com.garlevan.addsoundtovideo.view.TappableButton
import com.garlevan.adsmanager.AppOpenManager
import unnamed.AdManager
import unnamed.AppConfig
import unnamed.AppLogger
import unnamed.AppOpenAdCallbackBase
import unnamed.AppPreferences
import unnamed.AudienceRequest
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.NetworkChecker
import unnamed.NetworkChangeListener
import unnamed.PermissionHelper
import unnamed.ToastHelper
import unnamed.ViewClipper

class SplashActivity : BaseActivity(), NetworkChangeListener {

    private val noConnectionContainerLazy by lazy { findViewById<MaterialCardView>(R.id.no_connection_container) }

    private val tryAgainButtonLazy by lazy { findViewById<TappableButton>(R.id.try_again_button) }

    private fun fetchAudiences() {
        // The two results of the audience load are ignored; the app-open ad is loaded whatever
        // they are.
        AdManager.loadAudiences(self, AudienceRequest(AppConfig.getInAppBaseUrl(), AppConfig.apiKey(), AppConfig.getPackageName(), AppConfig.versionName(), "android/audiences")) { _, _ ->
            loadAppOpenAd()
        }
    }

    /**
     * Finishes so Back from the next screen doesn't return here.
     */
    private fun openActivity(cls: Class<*>) { startActivity(Intent(self, cls)); finish() }

    private var adManager: AdManager? = null

    private fun loadAppOpenAd() {
        // Each call replaces adManager, which is why both callers destroy the old one first.
        adManager = AdManager.create(self, true, onReady = AppOpenAdReady())
    }

    private inner class AppOpenAdReady : () -> Unit {
        override fun invoke() {
            // adShowing is set before show runs, so a second onAdLoaded doesn't post another show.
            val show = Runnable { adShowing = true; appOpenManager?.show(this@SplashActivity, appOpenAdCloseCallback) }
            val create = Runnable { appOpenManager = AppOpenManager(SongToVideoApp.instance, listener = AppOpenAdCallback(show)) }
            getHandler().post(AdReadyPoller(create))
        }
    }

    /** Re-posts itself until the app has finished initializing, then runs the given task. */
    private class AdReadyPoller(private val runnable: Runnable) : Runnable {
        /**
         * Polls every 100 ms. For example, if initialization finishes at 250 ms, the runs at 0,
         * 100 and 200 re-post and the run at 300 posts the task. removeCallbacks then drops any
         * other queued copy of this poller.
         */
        override fun run() {
            if (SongToVideoApp.isInitialized) {
                getHandler().post(runnable)
                getHandler().removeCallbacks(this)
            } else {
                getHandler().postDelayed(this, 100)
            }
        }
    }

    private var appOpenManager: AppOpenManager? = null
    private var adShowing = false

    private inner class AppOpenAdCallback(private val show: Runnable) : AppOpenAdCallbackBase() {
        override fun onAdFailed(message: String) {
            super.onAdFailed(message)
            AppLogger.log("APP_OPEN_ADS", "onAdFailed($message)")
            // A failure navigates only if the ad flow hasn't already finished, so the next screen
            // isn't opened twice.
            if (!adDone) { navigateNextStep() }
        }
        override fun onAdLoaded() {
            super.onAdLoaded()
            AppLogger.log("APP_OPEN_ADS", "onAdLoaded(DONE)")
            if (!adShowing) { getHandler().post(show) }
        }
    }

    /**
     * Becomes true when the ad's secondary callback fires or when navigateNextStep starts.
     */
    private var adDone = false

    private val appOpenAdCloseCallback = object : CallbackAdapter() {
        override fun onSecondary() { super.onSecondary(); adDone = true; navigateNextStep() }
        // onMessage doesn't set adDone itself; navigateNextStep does.
        override fun onMessage(message: String?) { super.onMessage(message); navigateNextStep() }
    }

    private var networkReceiver: NetworkStateReceiver? = null

    override fun onConnectivityChanged(context: Context?, intent: Intent?) {
        // Every connected event destroys the old manager and restarts the whole load, so repeated
        // events start the sequence again.
        if (NetworkChecker.from(self).isConnected()) {
            noConnectionContainerLazy.visibility = View.GONE
            adManager?.destroy(); adManager = null
            fetchAudiences()
        } else {
            noConnectionContainerLazy.visibility = View.VISIBLE
        }
    }

    private fun navigateNextStep() {
        // Clearing the manager and setting both flags means later onAdLoaded or onAdFailed calls
        // neither show the ad nor navigate again.
        appOpenManager = null
        adDone = true; adShowing = true
        AppPreferences.getInstance().setFirstRun(false)
        SongToVideoApp.setAppOpenAdEnabled(true)
        AppPreferences.getInstance().setTermsAccepted(false)
        SongToVideoApp.instance.loadMusicTracks()

        // The first unmet step wins: with a language set but the welcome not yet seen,
        // WelcomeActivity opens at once. Otherwise MainActivity opens after 3 s if storage
        // permission is granted, and PermissionsActivity after 1 s if not.
        if (!AppPreferences.getInstance().hasLanguage()) { openActivity(LanguagesActivity::class.java); return }
        if (!AppPreferences.getInstance().hasSeenWelcome()) { openActivity(WelcomeActivity::class.java); return }
        if (PermissionHelper.hasStoragePermissions(self)) {
            getHandler().postDelayed({ openActivity(MainActivity::class.java) }, 3000)
        } else {
            getHandler().postDelayed({ openActivity(PermissionsActivity::class.java) }, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        networkReceiver = NetworkStateReceiver(self)
        tryAgainButtonLazy.setOnClickListener { v ->
            ViewClipper.of(v).then { retryConnection() }
        }
    }

    private fun retryConnection() {
        if (NetworkChecker.from(self).isConnected()) {
            noConnectionContainerLazy.visibility = View.GONE
            adManager?.destroy(); adManager = null
            fetchAudiences()
        } else {
            ToastHelper.makeText(self, getString(R.string.no_network_found_txt), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clearing the shared handler also drops a waiting AdReadyPoller and any delayed navigation.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkReceiver?.unregister()
        appOpenManager = null
        getHandler().removeCallbacksAndMessages(null)
    }

    /**
     * The listener is registered on every resume and unregistered only in onDestroy.
     */
    override fun onResume() { super.onResume(); networkReceiver?.registerListener(this) }

    companion object {
        /** Shared main-thread handler. */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Exposed so the nested AdReadyPoller, which has no outer instance, can reach the handler.
         */
        fun getHandler(): Handler = mainHandler
    }
}
