/*
 * Shows a feedback form (subject, description, checkbox), validates it, and passes the subject and
 * description to ShareIntents.sendEmail only when both fields are valid and the box is checked.
 * One AdManager instance handles every ad on this screen. It loads the banner and shows an
 * interstitial or rewarded ad when the bouncing toolbar icon is tapped. On back navigation it
 * shows an interstitial, and the ad callbacks close the screen. onCreate starts the bounce and
 * wires the clicks, while onDestroy stops the bounce, releases the ad manager and drops pending
 * handler posts.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import com.garlevan.add.music.to.video.R
import unnamed.BannerAdListener
import unnamed.RewardedCallbackAdapter
import unnamed.AdManager
import unnamed.AdSettings
import unnamed.ImageFilterUtils
import unnamed.AppConfig
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.VideoUiUtils
import unnamed.ContextColors
import unnamed.FieldValidator
import unnamed.ShareIntents
import unnamed.ToastHelper
import unnamed.ViewClipper

class FeedbackActivity : BaseActivity() {

    private val toolbar: CenteredToolbar by lazy { findViewById(R.id.toolbar) }

    /**
     * Inflated with no parent because it is not placed in the layout. The same lazy instance is
     * the bounce target in onCreate and becomes the menu item's action view in
     * onCreateOptionsMenu.
     */
    private val animatedAdView: ImageView by lazy {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.animated_ad_view, null) as ImageView
    }

    private val subjectEditText: EditText by lazy { findViewById(R.id.subject_edittext) }
    private val descriptionEditText: EditText by lazy { findViewById(R.id.description_edittext) }
    private val logCheckBox: CheckBox by lazy { findViewById(R.id.log_checkbox) }
    private val submitButton: TappableButton by lazy { findViewById(R.id.submit_button) }

    private val bannerAdView: FrameLayout by lazy { findViewById(R.id.banner_ad_view) }

    private val adHelper by lazy { AdManager.create(this) }

    /**
     * Kept so onDestroy can stop the endless bounce. It stays null if starting the animation
     * threw.
     */
    private var bounce: YoYo.YoYoString? = null

    /**
     * Does not call finish here. The screen closes from the interstitial callbacks in
     * loadInterstitialAd.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        loadInterstitialAd()
    }



    /**
     * Changes look and behaviour together: alpha 1.0 or 0.4, and the click listener is attached or
     * removed along with setEnableButton. A dimmed button therefore ignores taps.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        if (enabled) {
            submitButton.alpha = 1.0f
            submitButton.setOnClickListener { onSendClicked(it) }
            submitButton.setEnableButton(true)
        } else {
            submitButton.alpha = 0.4f
            submitButton.setOnClickListener(null)
            submitButton.setEnableButton(false)
        }
    }

    private fun onSendClicked(view: View) {
        sendFeedback()
    }

    /**
     * Plays the star burst on the tapped icon first, then shows the ad 1000 ms later on the shared
     * main-looper handler. onDestroy removes that post if the screen goes away before it runs.
     */
    private fun onAdViewClicked(view: View) {
        VideoUiUtils.showStarBurst(this, view)
        handler.postDelayed({
            showAdAfterDelay()
        }, 1000)
    }

    /**
     * The network name is matched ignoring case, so "FAN" or "Fan" also gets the interstitial. Any
     * other value gets the rewarded ad. Both paths call ViewClipper.clip on onMessage.
     */
    private fun showAdAfterDelay() {
        val adNetwork = AdSettings.getAdNetwork()
        val facebookProvider = "fan"

        if (adNetwork.equals(facebookProvider, ignoreCase = true)) {
            adHelper.showInterstitial(self, false, object : CallbackAdapter() {
                override fun onMessage(message: String?) {
                    super.onMessage(message)
                    ViewClipper.clip(self)
                }
            })
        } else {
            adHelper.showRewardedAd(self, object : RewardedCallbackAdapter() {
                override fun onMessage(message: String?) {
                    super.onMessage(message)
                    ViewClipper.clip(self)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)

        // Turns autofill off for the whole window, including all child views, on API 27 and later.
        // The flag does not exist on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }

        val config = AppConfig.current()
        ImageFilterUtils.applyStyle(this, window.decorView, config)

        // Throwable is caught so a failed animation cannot abort onCreate. The toolbar, ad click
        // and banner setup below still run.
        try {
            bounce = YoYo.with(Techniques.Bounce)
                .duration(700)
                .repeat(YoYo.INFINITE)
                .playOn(animatedAdView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        setupToolbar()
        setupAdClick()
        loadBannerAd()
        // Starts enabled so the submit listener is attached from the first frame.
        setSubmitEnabled(true)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextColors.getDrawable(this, R.drawable.ic_return_arrow))
        supportActionBar?.setTitle(ContextColors.getString(this, R.string.feedback_label))
    }

    private fun setupAdClick() {
        animatedAdView.setOnClickListener(::onAdViewClicked)
    }

    /**
     * The banner area is shown only after a successful load and is hidden again on failure or
     * close.
     */
    private fun loadBannerAd() {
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

    private fun finishActivity() {
        finish()
    }

    /**
     * Checks run in order. If both fields are invalid, one combined message appears. Otherwise the
     * subject is checked before the description, so an invalid subject with a valid description
     * shows only the subject message. With both valid, an unchecked box shows send_logs_msg and
     * sends nothing.
     */
    private fun sendFeedback() {
        try {
            val subject = subjectEditText.text.toString()
            val description = descriptionEditText.text.toString()

            if (FieldValidator.isInvalid(subject) &&
                FieldValidator.isInvalid(description)) {

                ToastHelper.makeText(this, ContextColors.getString(this,R.string.enter_valid_fields_required_text), Toast.LENGTH_LONG).show()
                return
            } else if (FieldValidator.isInvalid(subject)) {

                ToastHelper.makeText(this, ContextColors.getString(this,R.string.enter_valid_subject_field_required_text), Toast.LENGTH_LONG).show()
                return
            } else if (FieldValidator.isInvalid(description)) {

                ToastHelper.makeText(this, ContextColors.getString(this,R.string.enter_valid_describe_field_required_text), Toast.LENGTH_LONG).show()
                return
            } else if (logCheckBox.isChecked) {
                // The button is disabled while ShareIntents.sendEmail runs and re-enabled once it
                // returns, so a second tap cannot start another send during the call.
                setSubmitEnabled(false)
                ShareIntents.sendEmail(this, arrayOf("feedback@support.example"), subject, description)
                setSubmitEnabled(true)
            } else {
                ToastHelper.makeText(self,ContextColors.getString(self,R.string.send_logs_msg), Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            setSubmitEnabled(true)
        }
    }

    /**
     * Adds one item with id 0 that shows as an action. Its view is animatedAdView, so taps go to
     * the listener set in setupAdClick.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item stays hidden unless AdSettings.isAdFlagVisible().
        val view: MenuItem =
            menu.add(Menu.NONE, 0, Menu.NONE, resources.getString(R.string.ad_flag)).
            setIcon(R.drawable.ic_ads).setVisible(AdSettings.isAdFlagVisible())

        view.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Id 0 is the item just added above.
        menu.findItem(0).actionView = animatedAdView

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        adHelper.destroy()
        bounce?.stop()
        // The handler lives in the companion object, so this clears every pending post from any
        // instance of this activity.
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

    /**
     * Each of the three callbacks finishes the activity. Whichever one the ad manager delivers
     * ends the back navigation.
     */
    private fun loadInterstitialAd() {
        adHelper.showInterstitial(self, callback = object : CallbackAdapter() {
            override fun onSecondary() {
                super.onSecondary()
                finishActivity()
            }
            override fun onMessage(message: String?) {
                super.onMessage(message)
                finishActivity()
            }
            override fun onError(message: String?) {
                super.onError(message)
                finishActivity()
            }
        })
    }

    companion object {
        /**
         * One main-looper handler per class, shared by all instances rather than created per
         * activity.
         */
        private val handler = Handler(Looper.getMainLooper())
    }
}
