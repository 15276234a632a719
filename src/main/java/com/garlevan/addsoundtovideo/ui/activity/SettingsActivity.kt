/*
 * Runs the settings screen: it toggles dark mode and push notifications, clears the cache, changes
 * the app language, and shows ads. onCreate sets the layout first, because every view field is a
 * lazy findViewById and would resolve to nothing before that. The ads load through a chain of
 * fallbacks. The native ad is tried first, then the in-app native view, then the banner, and each
 * end state hides the loading indicator. Ad callbacks, dialogs and snackbars all run on the main
 * thread, either directly or through the shared mainHandler, which onDestroy clears.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.easyappsofficial.inapp.view.InAppNativeAdView
import com.google.android.material.snackbar.Snackbar
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.view.CenteredToolbar

import unnamed.AdManager
import unnamed.AdSettings
import unnamed.SimpleDialog
import unnamed.AppConfig
import unnamed.AppLanguages
import unnamed.AppLogger
import unnamed.AppPreferences
import unnamed.BannerAdListener
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.ChoiceListAdapter
import unnamed.ContextColors
import unnamed.DialogActionListener
import unnamed.FileUtils
import unnamed.RewardedCallbackAdapter
import unnamed.ImageFilterUtils
import unnamed.InAppAdRequest
import com.garlevan.addsoundtovideo.ui.activity.NativeAdListener
import unnamed.OnItemSelectedListener
import unnamed.StringMatcher
import unnamed.VideoUiUtils
import unnamed.ViewClipper

class SettingsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Inflated with no parent and used as the action view of the ad menu item. Taps on it
     * therefore reach onClick through its own click listener instead of through menu item
     * selection.
     */
    private val adImageView: ImageView by lazy {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.animated_ad_view, null) as ImageView
    }

    private val clearCacheLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.layout_clear_cache) }

    private val bannerAdView: FrameLayout by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }

    private val changeLanguageLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.layout_change_language) }

    private val darkModeSwitch: SwitchCompat by lazy { findViewById<SwitchCompat>(R.id.switch_dark_mode) }

    private val pushNotificationSwitch: SwitchCompat by lazy { findViewById<SwitchCompat>(R.id.switch_push_notification) }

    private val languageText: TextView by lazy { findViewById<TextView>(R.id.language_text) }

    private val adManager: AdManager by lazy { AdManager.create(this) }

    /**
     * Lists the languages from AppLanguages under the given preference key. Its selected position
     * is compared against the tapped row to decide whether the language actually changed.
     */
    private val languageAdapter: ChoiceListAdapter<Int, String, String> by lazy {
        ChoiceListAdapter(this, AppLanguages.getAll(this), "KEY_APP_LANGUAGE_SELECTED")
    }

    private val loadingIndicator: View by lazy { findViewById<View>(R.id.loading_indicator_view) }

    private val nativeAdContainer: FrameLayout by lazy { findViewById<FrameLayout>(R.id.native_view) }

    private val toolbar: CenteredToolbar by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }

    private val snackView: LinearLayout by lazy { findViewById<LinearLayout>(R.id.snack_view) }

    private val inAppNativeAdView: InAppNativeAdView by lazy { findViewById<InAppNativeAdView>(R.id.inapp_native_view) }

    /**
     * Holds the endless bounce animation on the ad icon so onDestroy can stop it. It stays null if
     * starting the animation threw.
     */
    private var bounce: YoYo.YoYoString? = null

    /**
     * Back navigation also requests an interstitial. The callbacks passed there call finish on
     * onSecondary, onMessage or onError.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        loadInterstitialAd()
    }

    /**
     * Views are told apart by reference, and an unmatched view does nothing. Tapping the ad icon
     * plays a star burst first and opens the ad one second later. The pending post is dropped in
     * onDestroy if the screen closes first.
     */
    override fun onClick(view: View) {
        if (view == clearCacheLayout) showClearCacheDialog()
        else if (view == changeLanguageLayout) showLanguageDialog()
        else if (view == adImageView) {
            VideoUiUtils.showStarBurst(self, view)

            mainHandler.postDelayed({
                showInterstitialAd()
            }, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the enter animation before the content is inflated.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_settings)

        // Styles the whole window from the current AppConfig, and showSnackbar applies the same
        // call to each snackbar. Both surfaces therefore follow the same configuration.
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())

        setupToolbar()
        setupClickListeners()
        setupSwitches()
        loadNativeAd()
    }

    /**
     * Adds one item with id 0, which is looked up again by that id on the next line. AdSettings
     * decides whether it is visible, and it is always shown in the action bar when visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(
            0, 0, 0,
            resources.getString(R.string.ad_flag)
        ).setIcon(R.drawable.ic_ads).setVisible(AdSettings.isAdFlagVisible()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.findItem(0).actionView = adImageView
        return true
    }

    /**
     * Releases the ad manager and stops the bounce animation. removeCallbacksAndMessages(null)
     * removes every pending runnable on mainHandler, including the delayed interstitial and the
     * in-app fallback post.
     */
    override fun onDestroy() {
        super.onDestroy()
        adManager.destroy()
        bounce?.stop()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Pause and resume are forwarded so the ad manager follows the activity lifecycle.
     */
    override fun onPause() {
        super.onPause()
        adManager.pause()
    }

    override fun onResume() {
        super.onResume()
        adManager.resume()
    }

    /**
     * Only stores the new value; nothing here re-themes the screen.
     */
    private fun onDarkModeChanged(compoundButton: CompoundButton, b: Boolean) {
        AppPreferences.getInstance().setDarkModeEnabled(b)
    }

    private fun onPushNotificationChanged(compoundButton: CompoundButton, b: Boolean) {
        AppPreferences.getInstance().setPushNotificationEnabled(b)
    }

    /**
     * The snackbar action restarts the app, which the language snackbar asks the user to do so the
     * change takes effect.
     */
    private fun onSnackbarActionClicked(view: View) {
        VideoUiUtils.restartApp(this)
    }

    private fun setupClickListeners() {
        pushNotificationSwitch.setOnClickListener(this)
        darkModeSwitch.setOnClickListener(this)
        clearCacheLayout.setOnClickListener(this)
        changeLanguageLayout.setOnClickListener(this)
        adImageView.setOnClickListener(this)

        // Starts an endless 700 ms bounce on the ad icon.
        try {
            // The ad icon bounces without end. Any failure is caught so the rest of the
            // screen setup still completes.
            bounce = YoYo.with(Techniques.Bounce).duration(700).repeat(YoYo.INFINITE).playOn(adImageView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.settings_label)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
    }

    /**
     * Each switch is given its saved state before its listener is attached. Restoring the state
     * therefore does not fire a change that writes the same value back to preferences.
     */
    private fun setupSwitches() {
        pushNotificationSwitch.isChecked = AppPreferences.getInstance().isPushNotificationEnabled()
        pushNotificationSwitch.setOnCheckedChangeListener { compoundButton, b -> onPushNotificationChanged(compoundButton, b) }

        darkModeSwitch.isChecked = AppPreferences.getInstance().isDarkModeEnabled()
        darkModeSwitch.setOnCheckedChangeListener { compoundButton, b -> onDarkModeChanged(compoundButton, b) }

        // Shows the language name that the adapter reports as selected, so the label matches the
        // stored choice when the screen opens.
        languageText.setText(languageAdapter.getSelectedName())
    }

    /**
     * Builds a padded RelativeLayout that holds a ListView backed by the shared languageAdapter.
     * The list scrolls to the stored language position.
     */
    private fun showLanguageDialog() {
        val addAlertDialogBuilder = SimpleDialog.create(this)
        addAlertDialogBuilder.setTitle(ContextColors.getString(self, R.string.language_label))
        val relativeLayout = RelativeLayout(self)
        relativeLayout.setPadding(5, 0, 5, 0)
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val listView = ListView(self)
        listView.dividerHeight = 2
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = ContextColors.getDimensionPixelSize(self, R.dimen._5sdp)
        listView.layoutParams = layoutParams
        listView.adapter = languageAdapter
        listView.setSelection(AppPreferences.getInstance().getLanguagePosition())
        // Tapping the row that is already selected does nothing and leaves the dialog open. A
        // different row shows the restart snackbar, saves both the language code and its position,
        // updates the label, and closes the dialog.
        languageAdapter.setOnItemSelectedListener(object : OnItemSelectedListener<String>() {
            override fun onItemSelected(pos: Int, lang: String?, langCode: String) {
                if (languageAdapter.getSelectedPosition() != pos) {
                    showSnackbar(R.string.restart_label, R.string.restart_to_apply_change_label)
                    AppPreferences.getInstance().setLanguage(langCode)
                    AppPreferences.getInstance().setLanguagePosition(pos)
                    languageText.setText(lang)
                    addAlertDialogBuilder.dismiss()
                }
            }
        })
        relativeLayout.addView(listView)
        addAlertDialogBuilder.setView(relativeLayout)
        addAlertDialogBuilder.setCancelable(true)
        addAlertDialogBuilder.build()
        addAlertDialogBuilder.show()
    }

    /**
     * Only a positive answer acts. The other listener methods just defer to the default behaviour
     * of DialogActionListener.
     */
    private fun showClearCacheDialog() {
        val addAlertDialogBuilder = SimpleDialog.create(this)
        addAlertDialogBuilder.setTitle(ContextColors.getString(this, R.string.clear_cache_label))
        addAlertDialogBuilder.setMessage(ContextColors.getString(this, R.string.clear_cache_msg))
        addAlertDialogBuilder.setPositiveText(ContextColors.getString(this, R.string.ok_label))
        addAlertDialogBuilder.setNegativeText(ContextColors.getString(this, R.string.no_label))
        addAlertDialogBuilder.setCancelable(true)
        addAlertDialogBuilder.setListener(object : DialogActionListener {
            override fun onShow(dialogInterface: DialogInterface?) {
                super.onShow(dialogInterface)
            }

            override fun onDismiss(dialogInterface: DialogInterface?) {
                super.onDismiss(dialogInterface)
            }

            override fun onPositiveClick(dialogInterface: DialogInterface?) {
                super.onPositiveClick(dialogInterface)
                addAlertDialogBuilder.dismiss()
                // The dialog is dismissed before clearing starts. The callback's boolean picks the
                // success or error message, and passing -1 as the title shows the snackbar with no
                // restart action.
                FileUtils.clearCache(cacheDir) {
                    val resId = if (it) R.string.clear_cache_success_msg else R.string.clear_cache_error_msg
                    showSnackbar(-1, resId)
                }
            }

            override fun onNegativeClick(dialogInterface: DialogInterface?, whichButton: Int) {
                super.onNegativeClick(dialogInterface, whichButton)
            }
        })

        addAlertDialogBuilder.build()
        addAlertDialogBuilder.show()
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * The banner is the last fallback. On success it hides the native container and shows itself;
     * on failure or with ads disabled it is hidden. In every case the loading indicator is
     * cleared.
     */
    private fun loadBannerAd() {
        adManager.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdFailed(error: String?) {
                super.onAdFailed(error)
                loadingIndicator.visibility = View.GONE
                bannerAdView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                loadingIndicator.visibility = View.GONE
                nativeAdContainer.visibility = View.GONE
                bannerAdView.visibility = View.VISIBLE
            }

            override fun onAdsDisabled() {
                super.onAdsDisabled()
                loadingIndicator.visibility = View.GONE
                bannerAdView.visibility = View.GONE
            }
        })
        // Registered right after the load request, whatever the outcome of the request.
        ViewClipper.registerForBroadCast(bannerAdView)
    }

    private fun loadInterstitialAd() {
        // Every path the ad manager reports through onSecondary, onMessage or onError ends the
        // activity, so leaving the screen waits for one of these callbacks.
        adManager.showInterstitial(self, callback = object : CallbackAdapter() {
            override fun onSecondary() {
                super.onSecondary()
                finishActivity()
            }

            override fun onMessage(msg: String?) {
                super.onMessage(msg)
                finishActivity()
            }

            override fun onError(msg: String?) {
                super.onError(msg)
                finishActivity()
            }
        })
    }

    private fun loadNativeAd() {
        // A success shows only the native container and hides the in-app view and the banner. A
        // failure posts the in-app fallback to the main handler instead of calling it inline.
        adManager.loadNativeAd(self, nativeAdContainer, listener = object : NativeAdListener() {
            override fun onAdFailedToLoad(error: String?) {
                super.onAdFailedToLoad(error)
                mainHandler.post { loadInAppNativeAd() }
                // Calling toString on a null error logs the text "null" rather than throwing.
                AppLogger.log("ADMOB_LOAD_NATIVE", error.toString())
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                inAppNativeAdView.visibility = View.GONE
                nativeAdContainer.visibility = View.VISIBLE
                bannerAdView.visibility = View.GONE
                loadingIndicator.visibility = View.GONE
                AppLogger.log("ADMOB_LOAD_NATIVE", "onAdLoaded()")
            }
        })
    }

    private fun loadInAppNativeAd() {
        // The request combines four AppConfig values with a fixed path for this app.
        inAppNativeAdView.loadAd(
            InAppAdRequest(
                AppConfig.getInAppBaseUrl(), AppConfig.getInAppEncryptionKey(), AppConfig.getConnectionString(), AppConfig.getPackageName(), "android/inappad/addsoundtovideo"
            ), object : InAppNativeAdView.AdListener {
                override fun onAdClicked() {}

                // An error hides every ad surface and the loading indicator and does not try the
                // banner. Only onAdFailedToLoad falls through to loadBannerAd.
                override fun onAdError(adId: String?) {
                    loadingIndicator.visibility = View.GONE
                    nativeAdContainer.visibility = View.GONE
                    bannerAdView.visibility = View.GONE
                    inAppNativeAdView.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    bannerAdView.visibility = View.GONE
                    inAppNativeAdView.visibility = View.VISIBLE
                    loadingIndicator.visibility = View.GONE
                }

                override fun onAdFailedToLoad(error: String?) {
                    AppLogger.log("ERROR_LOAD_NATIVE", error)
                    loadBannerAd()
                }
            })
    }

    /**
     * When StringMatcher matches the configured network against "fan", with its third argument
     * true, an interstitial is shown. Any other network gets a rewarded ad. Both paths call
     * ViewClipper.clip when the ad reports a message.
     */
    private fun showInterstitialAd() {
        // The full-screen ad flow depends on the configured ad network
        if (StringMatcher.matches(AdSettings.getAdNetwork(), "fan", true))
            adManager.showInterstitial(self, callback = object : CallbackAdapter() {
                override fun onMessage(msg: String?) {
                    super.onMessage(msg)
                    ViewClipper.clip(self)

                }
            })
        else
            adManager.showRewardedAd(self, object : RewardedCallbackAdapter() {
                override fun onMessage(msg: String?) {
                    super.onMessage(msg)
                    ViewClipper.clip(self)

                }
            })
    }

    /**
     * A titleResId of -1 means no action button. Any other id adds an action that restarts the
     * app. For example, showSnackbar(-1, R.string.clear_cache_success_msg) shows the message
     * alone.
     */
    private fun showSnackbar(titleResId: Int, msgResId: Int) {
        val snackbar = Snackbar.make(window.decorView, ContextColors.getString(this, msgResId), Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(ContextColors.getColor(this, R.color.colorWhite))
        if (titleResId != -1)
            snackbar.setAction(ContextColors.getString(this, titleResId)) {
                onSnackbarActionClicked(it)
            }.setActionTextColor(ContextColors.getColor(this, R.color.colorPrimary))
        // Looks up the Material snackbar text view by its library id, so the text size and colour
        // can be overridden.
        val snackbarTextView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        snackbarTextView.textSize = 15F
        snackbarTextView.setTextColor(ContextColors.getColor(this, R.color.colorBlackLight))
        // The snackbar is shown inside the screen's own container
        snackView.addView(snackbar.view)
        ImageFilterUtils.applyStyle(this, snackbar.view, AppConfig.current())
        snackbar.show()
    }

    companion object {
        /**
         * The handler is in the companion object, so every instance of this activity shares it. It
         * is bound to the main looper, so posted work runs on the UI thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
