/*
 * Lists the app languages and stores a newly tapped one in AppPreferences, then recreates the
 * activity so the screen is rebuilt. Continue opens WelcomeActivity at once if the welcome has not
 * been seen. Otherwise it opens MainActivity after 3 seconds. The ad manager loads a banner and
 * follows the pause, resume and destroy lifecycle.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.addsoundtovideo.view.TappableButton
import com.garlevan.add.music.to.video.R
import unnamed.BannerAdListener
import unnamed.AdManager
import unnamed.ImageFilterUtils
import unnamed.ViewClipper
import unnamed.AppConfig
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.LanguageAdapter
import unnamed.AppLanguages

class LanguagesActivity : BaseActivity() {

    private val continueButton: TappableButton by lazy { findViewById(R.id.continue_button) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.recycler_view) }
    private val bannerAdView: FrameLayout by lazy { findViewById(R.id.banner_ad_view) }

    /**
     * Read from preferences in initLanguageList and replaced by the tapped language before being
     * saved.
     */
    private var selectedLanguage: String? = null

    override fun onBackNavigation() {
        super.onBackNavigation()
        finish()
    }

    private val languageAdapter: LanguageAdapter<Int, String, String> by lazy {
        LanguageAdapter(AppLanguages.getAll(this), "KEY_APP_LANGUAGE_SELECTED")
    }

    /**
     * initialize and preloadAds run once, on first access, which is setupBanner during onCreate.
     */
    private val adHelper: AdManager by lazy {
        AdManager.create(this).apply {
            initialize()
            preloadAds()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_languages)

        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())

        initLanguageList()
        setupListeners()
        setupBanner()
    }

    private fun launchActivity(target: Class<*>) {
        startActivity(Intent(self, target))
    }

    private fun initLanguageList() {
        selectedLanguage = AppPreferences.getInstance().getLanguage()
        recyclerView.layoutManager = LinearLayoutManager(self)
        recyclerView.adapter = languageAdapter
    }

    private fun setupListeners() {
        // Tapping the row that is already selected does nothing. Any other row saves both its
        // position and language, then recreates.
        languageAdapter.setOnItemClick { _, position, language ->
            if (languageAdapter.selectedPosition() != position) {
                setSelectedLanguage(language)
                AppPreferences.getInstance().setLanguagePosition(position)
                AppPreferences.getInstance().setLanguage(selectedLanguage)
                recreateOnUiThread()
            }
        }

        continueButton.setOnClickListener(::onContinueClicked)
    }

    private fun onContinueClicked(view: View) {
        ViewClipper.of(continueButton).then {
            if (!AppPreferences.getInstance().hasSeenWelcome()) {
                launchActivity(WelcomeActivity::class.java)
            } else {
                // Drops any earlier pending launch before posting. Two taps within 3 seconds
                // therefore open MainActivity once, not twice.
                handler.removeCallbacksAndMessages(null)
                val runnable = Runnable {
                    launchActivity(MainActivity::class.java)
                }
                handler.postDelayed(runnable, 3000)
            }
        }
    }

    private fun setupBanner() {
        adHelper.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdFailed(err: String?) {
                super.onAdFailed(err)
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

    /**
     * Posts recreate to the UI thread through runOnUiThread, even when called from the adapter's
     * click callback.
     */
    private fun recreateOnUiThread() {
        runOnUiThread(::recreateNow)
    }

    private fun recreateNow() {
        recreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        adHelper.destroy()
        // Clears the shared handler so a pending MainActivity launch does not fire after this
        // screen is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        adHelper.pause()
    }

    override fun onResume() {
        super.onResume()
        adHelper.resume()
    }

    private fun setSelectedLanguage(language: String) {
        selectedLanguage = language
    }

    companion object {
        /**
         * Main-looper handler shared by all instances of this activity through the companion
         * object.
         */
        private val handler = Handler(Looper.getMainLooper())
    }
}
