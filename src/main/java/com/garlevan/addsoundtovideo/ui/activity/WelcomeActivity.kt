/*
 * Shows a welcome screen whose accept button records the user's consent and routes to the next
 * screen, while the terms and privacy labels open a dialog or a web page. onCreate wires the
 * links, then the button, then the banner. The banner's ad manager is created lazily on first use,
 * then paused, resumed and destroyed with the activity. Navigation after acceptance is posted on a
 * shared main-thread handler, which is cleared before each post and in onDestroy.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.view.TappableButton
import unnamed.AppConfig
import unnamed.AppPreferences
import unnamed.BannerAdListener
import unnamed.AdManager
import unnamed.BaseActivity
import unnamed.SimpleDialog
import unnamed.ImageFilterUtils
import unnamed.NetworkChecker
import unnamed.PermissionHelper
import unnamed.ContextColors
import unnamed.VideoUiUtils
import unnamed.ViewClipper

class WelcomeActivity : BaseActivity() {

    /**
     * These lazy lookups must first be read after setContentView in onCreate, or they would
     * resolve against an empty window.
     */
    private val acceptCheckText by lazy { findViewById<TextView>(R.id.accept_check_text) }
    private val acceptButton by lazy { findViewById<TappableButton>(R.id.accept_button) }
    private val bannerView by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    /**
     * Creating the manager also initializes it and preloads ads; setupBanner makes the first
     * access, and the lifecycle callbacks reuse that instance.
     */
    private val bannerAdManager by lazy { AdManager.create(this).also { mgr -> mgr.initialize(); mgr.preloadAds() } }

    companion object {
        /**
         * Kept in the companion object, so one handler serves every instance; clearing its
         * callbacks removes posts made by any of them.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onBackNavigation() {
        super.onBackNavigation()
        finish()
    }

    /**
     * Finishing right after the start keeps the welcome screen off the back stack.
     */
    private fun launchAndFinish(clazz: Class<*>) {
        startActivity(Intent(self, clazz))
        finish()
    }

    private fun setupAcceptButton() {
        acceptButton.setOnClickListener { v ->
            VideoUiUtils.showStarBurst(self, v)

            // Consent is saved only when a connection is reported; otherwise a toast is the only
            // effect.
            val isConnected = NetworkChecker.from(self).isConnected()

            if (isConnected) {
                acceptButton.showProgress()

                // All three flags are written before any navigation, so they persist even if the
                // user leaves during the delay.
                AppPreferences.getInstance().setTermsAccepted(true)
                AppPreferences.getInstance().setPrivacyAccepted(true)
                AppPreferences.getInstance().setWelcomeShown(true)

                val isUserAllowedLanguageSet = AppPreferences.getInstance().hasLanguage()
                // Without a stored language the user goes straight to language selection, skipping
                // the permission check and the delayed launch.
                if (!isUserAllowedLanguageSet) {
                    launchAndFinish(LanguagesActivity::class.java)
                    return@setOnClickListener
                }

                val isStoragePermissionAllowed = PermissionHelper.hasStoragePermissions(this)
                // Clearing pending posts first means repeated taps leave only one scheduled
                // launch.
                mainHandler.removeCallbacksAndMessages(null)
                // With storage permission the main screen opens after 3000 ms; without it the
                // permissions screen opens after 1000 ms.
                if (isStoragePermissionAllowed) {
                    mainHandler.postDelayed({ launchAndFinish(MainActivity::class.java) }, 3000L)
                } else {
                    mainHandler.postDelayed({ launchAndFinish(PermissionsActivity::class.java) }, 1000L)
                }
            } else {
                Toast.makeText(self, resources.getString(R.string.no_network_found_txt), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a cancelable dialog with a single OK button, fills its message with the formatted
     * agreement text and makes the privacy label inside it clickable. Any throwable is caught and
     * printed, leaving the user on the welcome screen.
     */
    private fun showAgreementDialog() {
        try {
            val privacyPolicyLabel = ContextColors.getString(self, R.string.privacy_policy_label)
            // The privacy label is inserted into the agreement pattern, so the same text can then
            // be found and turned into a link.
            val dialogMessageString = String.format(
                ContextColors.getString(this, R.string.dialog_agreement_msg),
                privacyPolicyLabel
            )
            val viewInflated = layoutInflater.inflate(R.layout.dialog_agreement, null)
            val dialog = SimpleDialog.create(self).setView(viewInflated).setPositiveText(ContextColors.getString(self, R.string.ok_label)).setCancelable(true)
                .setListener(AgreementDialogListener())
                .build()
            dialog.show()
            val tv = viewInflated.findViewById<TextView>(R.id.agreement_msg_text)
            // Posting delays the styling to a later main-thread pass, after the dialog has been
            // shown.
            viewInflated.post{
                ImageFilterUtils.applyStyle(self, viewInflated, AppConfig.current())
            }
            tv.text = dialogMessageString
            // The link movement method lets the clickable span receive taps.
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.setLinkTextColor(Color.BLACK)
            val privacySpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The URL extra is a relative path ending in the stored privacy policy
                    // version, and the new-task flag is added to the start.
                    startActivity(
                        Intent(self, WebViewActivity::class.java)
                            .putExtra("WEB_VIEW_TITLE_KEY", resources.getString(R.string.privacy_policy_label))
                            .putExtra("WEB_VIEW_URL_KEY", String.format("android/privacy/addsoundtovideo/%1s", AppPreferences.getInstance().privacyPolicyVersion))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                    // Dark gray is used only while acceptCheckText is pressed and its selected
                    // text equals the privacy label; the -1 check runs before substring so an
                    // absent selection never reaches it.
                    if (acceptCheckText.isPressed && acceptCheckText.selectionStart != -1 && acceptCheckText.text.toString().substring(acceptCheckText.selectionStart, acceptCheckText.selectionEnd) == privacyPolicyLabel) {
                        ds.color = Color.DKGRAY
                    } else {
                        ds.color = Color.BLUE
                    }
                }
            }
            // Labels and spans are paired by index.
            ImageFilterUtils.setClickableSpans(tv, arrayOf(privacyPolicyLabel), arrayOf(privacySpan))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Makes the terms and privacy labels in the acceptance text clickable: terms opens the
     * agreement dialog, privacy opens the web page directly.
     */
    private fun setupLinks() {
        val termsName = ContextColors.getString(self, R.string.terms_label)
        val privacyName = ContextColors.getString(self, R.string.privacy_policy_label)
        acceptCheckText.setLinkTextColor(Color.BLUE)

        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                showAgreementDialog()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true

                // Both branches draw blue; the pressed branch only adds a transparent background.
                if (acceptCheckText.isPressed && acceptCheckText.selectionStart != -1 && acceptCheckText.text.toString().substring(acceptCheckText.selectionStart, acceptCheckText.selectionEnd) == termsName) {
                    // Keep the pressed link's background transparent.
                    ds.bgColor = Color.TRANSPARENT
                    ds.color = Color.BLUE
                } else {
                    ds.color = Color.BLUE
                }
            }
        }

        val privacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(self, WebViewActivity::class.java)
                        .putExtra("WEB_VIEW_TITLE_KEY", resources.getString(R.string.privacy_policy_label))
                        .putExtra("WEB_VIEW_URL_KEY", String.format("android/privacy/addsoundtovideo/%1s", AppPreferences.getInstance().privacyPolicyVersion))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true

                // Same pressed check as the terms span, compared against the privacy label
                // instead.
                if (acceptCheckText.isPressed && acceptCheckText.selectionStart != -1 && acceptCheckText.text.toString().substring(
                    acceptCheckText.selectionStart, acceptCheckText.selectionEnd) == privacyName) {
                    // Keep the pressed link's background transparent.
                    ds.bgColor = Color.TRANSPARENT
                    ds.color = Color.BLUE
                } else {
                    ds.color = Color.BLUE
                }
            }
        }

        // Order matters here: the label at each index gets the span at the same index, so terms
        // then privacy on both sides.
        ImageFilterUtils.setClickableSpans(acceptCheckText, arrayOf(termsName, privacyName), arrayOf(termsSpan, privacySpan))
    }

    private fun setupBanner() {
        // The container stays hidden unless an ad has loaded, and is hidden again on failure or
        // close.
        bannerAdManager.loadBanner(bannerView, object : BannerAdListener() {
            override fun onAdFailed(error: String?) {
                super.onAdFailed(error)
                bannerView.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerView.visibility = View.VISIBLE
            }

            override fun onAdClosed() {
                super.onAdClosed()
                bannerView.visibility = View.GONE
            }
        })
        ViewClipper.registerForBroadCast(bannerView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Applies the left slide transition to this activity's entry.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)

        // The links and button are set up before the banner, so the screen is usable even if the
        // ad is slow or fails.
        setupLinks()
        setupAcceptButton()
        setupBanner()
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAdManager.destroy()
        // Drops any delayed launch still pending so it cannot start a screen after this activity
        // is gone; being shared, the handler also loses posts from other instances.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // The banner is paused here and resumed in onResume, following the activity's visibility.
        bannerAdManager.pause()
    }

    override fun onResume() {
        super.onResume()
        bannerAdManager.resume()
    }
}
