/*
 * Shows a screen that asks for storage permission and then moves on to MainActivity. Tapping Allow
 * disables the button and shows progress. If the permission is already held, navigation is posted
 * after 2500 ms. Otherwise PermissionCallbacks asks for it, and the system result comes back
 * through onRequestPermissionsResult to onPermissionGranted or onPermissionDenied. On a grant an
 * animated check plays, its timer callback loads the video list, and navigation follows after 1000
 * ms. Delayed work runs on one shared main-thread Handler that onDestroy clears, the banner ad
 * follows the pause, resume and destroy callbacks, and agreement text spans open a dialog or a web
 * page.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.SongToVideoApp
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import com.garlevan.addsoundtovideo.view.TappableButton
import unnamed.SimpleDialog
import unnamed.AnimatedCheckTimer
import unnamed.AppConfig
import unnamed.BannerAdListener
import unnamed.AdManager
import unnamed.BaseActivity
import unnamed.ContextColors
import unnamed.DialogActionListener
import unnamed.PermissionHelper
import unnamed.ImageFilterUtils
import unnamed.PermissionHandler
import unnamed.AppPreferences
import unnamed.ResultLauncher
import unnamed.SnackbarBuilder
import unnamed.SnackbarType
import unnamed.ViewClipper

class PermissionsActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion, so every instance of this activity shares it. Clearing it in
         * onDestroy removes all pending work on this handler, not only work posted by the instance
         * being destroyed.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * These views are looked up lazily on first access, so none may be touched before
     * setContentView in onCreate.
     */
    private val toolbar by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }
    private val checkBoxAcceptTextView: TextView by lazy { findViewById(R.id.checkBoxAcceptText) }
    private val permissionMessage: TextView by lazy { findViewById(R.id.permission_label_text) }
    private val permissionMessageText: TextView by lazy { findViewById(R.id.permission_body_text) }
    private val allow_access_button: TappableButton by lazy { findViewById(R.id.allow_access_button) }
    private val deny_access_button: TappableButton by lazy { findViewById(R.id.deny_access_button) }
    private val alert_parent by lazy { findViewById<LinearLayout>(R.id.alert_parent) }
    private val permission_logo: ImageView by lazy { findViewById(R.id.permission_logo) }
    private val bannerAdView by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    /**
     * initialize and preloadAds run once, on first access. setupBannerAd in onCreate normally
     * makes that first access, before onPause, onResume or onDestroy use it.
     */
    private val bannerAdManager by lazy {
        AdManager.create(this).apply {
            initialize()
            preloadAds()
        }
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so Back leaves the
     * app instead of going back to an earlier screen.
     */
    override fun onBackNavigation() {
        super.onBackNavigation()
        finishAffinity()
    }

    /**
     * Both the granted path (after the check animation) and the already-granted path end here.
     * This replaces this screen with MainActivity.
     */
    private fun navigateToMain() {
        allow_access_button.hideProgress()
        startActivityAndFinish(MainActivity::class.java)
    }

    private fun startActivityAndFinish(activityClass: Class<*>) {
        startActivity(Intent(this, activityClass))
        finish()
    }

    /**
     * Called by AnimatedCheckTimer when the check animation ends. The video list load starts at
     * once, and navigation waits a further 1000 ms on the shared handler, so onDestroy can still
     * cancel it.
     */
    private val navigationCallback: AnimatedCheckTimer.Callback = object : AnimatedCheckTimer.Callback {
        override fun onFinished() {
            SongToVideoApp.instance.loadVideoList()
            mainHandler.postDelayed({ navigateToMain() }, 1000)
        }
    }

    /**
     * Both are created by field initializers, before onCreate runs. permissionCallbacks is built
     * with this launcher.
     */
    private val resultLauncher = resultLauncher()
    private val permissionCallbacks = PermissionCallbacks(self, resultLauncher)

    /**
     * An inner class so the two outcome methods can reach this activity's views directly.
     */
    private inner class PermissionCallbacks(activity: AppCompatActivity, launcher: ResultLauncher<Intent, ActivityResult>) :
        PermissionHandler(activity, launcher) {

        // Shows the success title in green with the granted message, and turns off both buttons so
        // nothing more can be tapped while the screen moves on.
        override fun onPermissionGranted(requestCode: Int) {
            permissionMessage.text = ContextColors.getString(self, R.string.alert_title_success_label)
            permissionMessage.setTextColor(ContextColors.getColor(self, R.color.colorGreen))
            permissionMessageText.text = ContextColors.getString(self, R.string.storage_permission_granted_msg)
            allow_access_button.hideProgress()
            allow_access_button.setEnableButton(false)
            deny_access_button.setEnableButton(false)

            permission_logo.run {
                setImageResource(R.drawable.animated_check)
                // The cast needs the animated_check drawable to be Animatable. The timer gets the
                // shared handler and navigationCallback, so its finish leads to navigateToMain.
                AnimatedCheckTimer(drawable as Animatable, mainHandler, navigationCallback).start(1000)
                background = ContextColors.getDrawable(self, R.drawable.ic_check_circle_50dp)
            }
        }

        override fun onPermissionDenied(requestCode: Int) {
            // A dismissible 3000 ms info snackbar is anchored to alert_parent. The deny button is
            // left as it was, so the user can still leave.
            SnackbarBuilder.create(self, SnackbarType.INFO)
                .setDismissible(true)
                .setDurationMs(3000)
                .anchorTo(alert_parent)
                .setMessage(getString(R.string.permission_access_msg))
                .show()

            allow_access_button.hideProgress()
            allow_access_button.setEnableButton(true)
        }
    }

    private fun setupClickListeners() {
        allow_access_button.setOnClickListener { v -> onAllowAccessClick(v) }
        deny_access_button.setOnClickListener { v -> onDenyAccessClick(v) }
    }

    private fun onAllowAccessClick(view: View) = ViewClipper.of(allow_access_button).then {
            // The button is disabled before asking, so repeated taps cannot queue several
            // requests. onPermissionDenied re-enables it, and on grant it stays disabled.
            allow_access_button.setEnableButton(false)
            allow_access_button.showProgress()
            // Already granted: continue to the main screen, otherwise ask for it
            if (PermissionHelper.hasStoragePermissions(self)) {
                // This path skips the check animation and never calls loadVideoList. It only waits
                // 2500 ms with the progress shown, then navigates.
                mainHandler.postDelayed({ navigateToMain() }, 2500)
            } else {
                // The outcome arrives later through onRequestPermissionsResult, not as a return
                // value.
                permissionCallbacks.requestPermission()
            }
	}

    private fun onDenyAccessClick(view: View) = ViewClipper.of(deny_access_button).then {
        // The button is disabled first so a second tap has no effect while the task closes.
        deny_access_button.setEnableButton(false)
        finishAffinity()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // No up arrow is shown. The title comes from permission_required_label.
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(true)
            title = ContextColors.getString(this@PermissionsActivity, R.string.permission_required_label)
        }
    }

    private fun setupBannerAd() {
        // The ad container is shown only after an ad loads, and is hidden again if loading fails
        // or the ad is closed.
        bannerAdManager.loadBanner(bannerAdView, object : BannerAdListener() {
            override fun onAdFailed(error: String?) {
                super.onAdFailed(error)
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before the setup calls, because they read the lazily found
        // views. The style is applied to the whole decor view once the layout is in place.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_permissions)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
        setupToolbar()
        setupClickListeners()
        setupAgreementText()
		setupBannerAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A navigation still pending when the screen closes (Back during the delay) is dropped.
        mainHandler.removeCallbacksAndMessages(null)
        bannerAdManager.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Ad pause and resume follow the activity lifecycle so the banner does not keep working
        // while the screen is hidden.
        bannerAdManager.pause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are passed on to the requester, which calls onPermissionGranted or onPermissionDenied.
        permissionCallbacks.onPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        bannerAdManager.resume()
    }

    /**
     * Fills the body text with the storage rationale, formatted with the app title, and turns the
     * terms and privacy labels in the accept text into links.
     */
    private fun setupAgreementText() {
        val termsOfUse =
            resources.getString(R.string.terms_label)
        val privacyPolicy =
            resources.getString(R.string.privacy_policy_label)
        permissionMessageText.text = String.format(
            ContextColors.getString(this@PermissionsActivity, R.string.permission_storage_rationale_msg),
            ContextColors.getString(this@PermissionsActivity, R.string.app_title)
        )
        // -0x1 is the int 0xFFFFFFFF, which is opaque white.
        checkBoxAcceptTextView.setLinkTextColor(-0x1)

        // Labels and spans are passed in matching order: the first span goes with termsOfUse, the
        // second with privacyPolicy.
        ImageFilterUtils.setClickableSpans(checkBoxAcceptTextView,
            arrayOf(termsOfUse, privacyPolicy),
            arrayOf<ClickableSpan>(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    showAgreementDialog()
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    super.updateDrawState(textPaint)
                    textPaint.isUnderlineText = true
                    // While the view is pressed and has a selection, the selected text is compared
                    // with this span's label. For example, if the selection covers exactly the
                    // terms label, the color is set and the background cleared. Otherwise only the
                    // color is set, so the pressed background stays. A selectionStart of -1 means
                    // there is no selection.
                    if (checkBoxAcceptTextView.isPressed && checkBoxAcceptTextView.selectionStart != -1) {
                        val text = checkBoxAcceptTextView.text.toString().substring(
                            checkBoxAcceptTextView.selectionStart,
                            checkBoxAcceptTextView.selectionEnd
                        )
                        if (text == termsOfUse) {
                            textPaint.color = ContextColors.getColor(self, R.color.colorPrimary)
                            textPaint.bgColor = Color.TRANSPARENT
                            return
                        }
                    }
                    textPaint.color = ContextColors.getColor(self, R.color.colorPrimary)
                }
            }, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // invalidate redraws the text so the pressed styling is dropped before the web
                    // page opens.
                    widget.invalidate()
                    this@PermissionsActivity.startActivity(
                        Intent(
                            self,
                            WebViewActivity::class.java
                        ).putExtra(
                            "WEB_VIEW_TITLE_KEY",
                            resources.getString(R.string.privacy_policy_label)
                        ).putExtra(
                            "WEB_VIEW_URL_KEY",
                            String.format(
                                "android/privacy/addsoundtovideo/%1s",
                                AppPreferences.getInstance().privacyPolicyVersion
                            )
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }

                override fun updateDrawState(textPaint: TextPaint) {
                    super.updateDrawState(textPaint)
                    textPaint.isUnderlineText = true
                    if (checkBoxAcceptTextView.isPressed && checkBoxAcceptTextView.selectionStart != -1) {
                        val text = checkBoxAcceptTextView.text.toString().substring(
                            checkBoxAcceptTextView.selectionStart,
                            checkBoxAcceptTextView.selectionEnd
                        )
                        if (text == privacyPolicy) {
                            textPaint.color = ContextColors.getColor(self, R.color.colorPrimary)
                            textPaint.bgColor = Color.TRANSPARENT
                            return
                        }
                    }
                    textPaint.color = ContextColors.getColor(self, R.color.colorPrimary)
                }
            })
        )
    }

    private fun showAgreementDialog() {
        // Any failure while building or showing the dialog is caught and only its stack trace is
        // printed, so the screen stays open.
        try {
            val privacyPolicyLabel = ContextColors.getString(this@PermissionsActivity, R.string.privacy_policy_label)
            val view: View
            SimpleDialog.create(this).run {
                setTitle(ContextColors.getString(self, R.string.dialog_agreement_title))
                view = layoutInflater.inflate(R.layout.dialog_agreement, null)
                // Styling is posted so it runs after the inflated view has been attached.
                view.post { applyDialogStyle(view) }
                view.findViewById<TextView>(R.id.agreement_msg_text).run {
                    // The message is formatted with the privacy label first, so the span below can
                    // find that exact label in the text. LinkMovementMethod lets taps reach the
                    // span.
                    text = ContextColors.getString(self, R.string.dialog_agreement_msg)
                        .format(privacyPolicyLabel)
                    movementMethod = LinkMovementMethod.getInstance()
                    ImageFilterUtils.setClickableSpans(this, arrayOf(privacyPolicyLabel),
                        arrayOf<ClickableSpan>(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // The dialog is dismissed before the web page is started, so it is
                                // not left showing behind it.
                                dismiss()
                                this@PermissionsActivity.startActivity(
                                    Intent(
                                        self,
                                        WebViewActivity::class.java
                                    ).putExtra(
                                        "WEB_VIEW_TITLE_KEY",
                                        view.resources.getString(R.string.privacy_policy_label)
                                    ).putExtra(
                                        "WEB_VIEW_URL_KEY",
                                        String.format(
                                            "android/privacy/addsoundtovideo/%1s",
                                            AppPreferences.getInstance().privacyPolicyVersion
                                        )
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }

                            override fun updateDrawState(textPaint: TextPaint) {
                                super.updateDrawState(textPaint)
                                textPaint.isUnderlineText = true
                                if (checkBoxAcceptTextView.isPressed && checkBoxAcceptTextView.selectionStart != -1) {
                                    val substring = checkBoxAcceptTextView.text.toString().substring(
                                        checkBoxAcceptTextView.selectionStart,
                                        checkBoxAcceptTextView.selectionEnd
                                    )
                                    if (substring == privacyPolicyLabel) {
                                        textPaint.color = ContextColors.getColor(
                                            self,
                                            R.color.colorPrimary
                                        )
                                        textPaint.bgColor = Color.TRANSPARENT
                                        return
                                    }
                                }
                                textPaint.color = ContextColors.getColor(self, R.color.colorPrimary)
                                // Unlike the spans in setupAgreementText, this one also clears the
                                // background when the selection does not match.
                                textPaint.bgColor = Color.TRANSPARENT
                            }
                        })
                    )
                }
                setView(view)
                setPositiveText(ContextColors.getString(self, R.string.ok_label))
                setCancelable(true)
                setListener(object : DialogActionListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        // Dismissal just closes the dialog. The positive button needs no other
                        // handling.
                        dialog?.dismiss()
                    }
                })
                show()
                adjustWindow()
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    /**
     * Applies the same style that onCreate applies to the decor view to the dialog's content view.
     */
    private fun applyDialogStyle(view: View) {
        ImageFilterUtils.applyStyle(self, view, AppConfig.current())
    }
}
