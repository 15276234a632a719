/*
 * Shows an about screen: a list of app details (version, contact email, privacy policy, about
 * text) and a bouncing ad icon in the toolbar. onCreate styles the window, sets the layout, starts
 * the icon's animation and reveals the list, then sets up the toolbar, fills the list and wires
 * the click handlers. A list tap is dispatched on the clicked value to share intents or to the
 * adapter's link opener. A tap on the ad icon schedules an ad request one second later on a
 * main-thread handler shared by every instance of the class. Leaving the screen shows an
 * interstitial, and the activity only closes from that interstitial's callbacks.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import unnamed.AboutAdapter
import unnamed.AboutItem
import unnamed.AdManager
import unnamed.AdSettings
import unnamed.AppConfig
import unnamed.BaseActivity
import unnamed.RewardedCallbackAdapter
import unnamed.CallbackAdapter
import unnamed.ContextColors
import unnamed.FacebookLink
import unnamed.ImageFilterUtils
import unnamed.ItemClickListener
import unnamed.ShareIntents
import unnamed.TwitterLink
import unnamed.VideoUiUtils
import unnamed.ViewClipper

class AboutActivity : BaseActivity() {

    private val toolbar by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }

    private val progressBar by lazy { findViewById<ProgressBar>(R.id.loading_progress_bar) }

    /**
     * Inflated with no parent because it becomes the menu item's action view in
     * onCreateOptionsMenu. The cast requires the layout's root to be an ImageView. Being lazy, it
     * is first created by showContent during onCreate, before the menu asks for it.
     */
    private val adView by lazy {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.animated_ad_view, null) as ImageView
    }

    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    private val adapter: AboutAdapter by lazy { AboutAdapter() }

    /**
     * Replaced with a new list in setupList. The version and about rows use id 0, which matches no
     * branch in setupListeners.
     */
    private var items = ArrayList<AboutItem>()

    private val adManager: AdManager by lazy { AdManager.create(this) }

    private var bounce: YoYo.YoYoString? = null

    // Leaving the screen first goes through the interstitial flow; the activity closes when it ends.
    override fun onBackNavigation() {
        super.onBackNavigation()
        // Nothing here finishes the activity. If the ad manager never calls one of the three
        // closing callbacks, the screen stays open.
        showInterstitialAd()
    }

    private fun setupList() {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(self)
        items = ArrayList()
        items.add(
            AboutItem(
                id = 0,
                title = ContextColors.getString(self,R.string.version_label),
                description = "v2.0.addmusictovideo".replace(".addmusictovideo", ""),
                icon = R.drawable.ic_info
            )
        )
        items.add(
            AboutItem(
                id = R.id.about_contact_email,
                title = ContextColors.getString(self,R.string.contact_email_label),
                description = "contact@mail.example",
                icon = R.drawable.ic_email
            )
        )
        items.add(
            AboutItem(
                id =R.id.about_privacy_policy,
                title = ContextColors.getString(self,R.string.privacy_policy_label),
                description = ContextColors.getString(self,R.string.information_collect_msg),
                icon = R.drawable.ic_pan_tool_black_24dp
            )
        )
        items.add(
            AboutItem(
                id = 0,
                title = ContextColors.getString(self,R.string.about_label),
                description = ContextColors.getString(self,R.string.about_text)
            )
        )
        adapter.setItems(items)
        recyclerView.adapter = adapter
    }

    private fun setupListeners() {
        adapter.setItemClickListener(object : ItemClickListener<Int> {
            override fun onItemClick(v: View, position: Int, item: Int?) {
                // The star burst plays on every tap, including taps whose value matches no branch.
                VideoUiUtils.showStarBurst(self, v)
                // There is no else branch, so null or unmatched values do nothing beyond the
                // burst.
                when (item) {
                    R.id.about_facebook -> {
                        ShareIntents.openFacebook(
                            self,
                            FacebookLink("100000000000001", "example_page")
                        )
                    }
                    R.id.about_instagram -> {
                        ShareIntents.openInstagram(self, "example_profile")
                    }
                    R.id.about_twitter -> {
                        ShareIntents.openTwitter(
                            self,
                            TwitterLink("1000000001", "example_handle")
                        )
                    }
                    R.id.about_developer_name -> {
                        adapter.openLink(
                            self,
                            LinkType.DEVELOPER_WEBSITE
                        )
                    }
                    R.id.about_contact_email -> {
                        // Opens an email to a single recipient, with the app title as the subject
                        // and an empty body.
                        ShareIntents.sendEmail(
                            self,
                            arrayOf("contact@mail.example"),
                            ContextColors.getString(self,R.string.app_title),
                            ""
                        )
                    }
                    R.id.about_our_site -> {
                        adapter.openLink(
                            self,
                            LinkType.OUR_WEBSITE
                        )
                    }
                    R.id.about_privacy_policy -> {
                        adapter.openLink(
                            self,
                            LinkType.PRIVACY_POLICY
                        )
                    }
                }
            }
        })

        adView.setOnClickListener {
            VideoUiUtils.showStarBurst(self, it)
            // The request runs 1000 ms later on the shared handler. onDestroy removes all pending
            // posts, so leaving within that second cancels it.
            handler.postDelayed({
                requestAd(this)
            }, 1000)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
        supportActionBar?.setTitle(ContextColors.getString(self,R.string.about_label))
        // The toolbar gets the same style as the window decor view in onCreate, using the current
        // config.
        ImageFilterUtils.applyStyle(this, toolbar, AppConfig.current())
    }

    private fun showContent() {
        // If the animation throws, the error is printed and the list is still revealed.
        try {
            bounce = YoYo.with(Techniques.Bounce)
                .duration(700)
                .repeat(YoYo.INFINITE)
                .playOn(adView)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // This runs before setupList within the same onCreate, so the list becomes visible and is
        // filled before the first frame.
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun closeActivity() {
        transitions().close()
        // This screen slides out to the right, while the screen underneath gets the no-op
        // animation.
        overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
        finish()
    }

    private fun showInterstitialAd() {
        // Secondary, message and error all close the activity; any other callbacks keep
        // CallbackAdapter's behaviour.
        adManager.showInterstitial(self,
            callback = object : CallbackAdapter() {
                override fun onSecondary() {
                    super.onSecondary()
                    closeActivity()
                }

                override fun onMessage(message: String?) {
                    super.onMessage(message)
                    closeActivity()
                }

                override fun onError(error: String?) {
                    super.onError(error)
                    closeActivity()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enter animation for this screen sliding in, matching the exit animation in
        // closeActivity.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        // The style is applied to the decor view before the content is inflated into it.
        ImageFilterUtils.applyStyle(self, window.decorView, AppConfig.current())
        setContentView(R.layout.activity_about)
        showContent()
        setupToolbar()
        setupList()
        setupListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item uses id 0, which findItem looks up on the next line. Its visibility comes from
        // AdSettings, and it is always shown in the action bar.
        menu.add(0, 0, 0, resources.getString(R.string.ad_flag))
            .setIcon(R.drawable.ic_ads)
            .setVisible(AdSettings.isAdFlagVisible())
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Swaps the static icon for the animated adView, so the bounce and its click listener
        // apply inside the toolbar.
        menu.findItem(0).actionView = adView
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown releases the ad manager, stops the infinite bounce, then drops every pending
        // post on the shared handler.
        adManager.destroy()
        bounce?.stop()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Ad manager pause and resume follow the activity lifecycle.
        adManager.pause()
    }

    override fun onResume() {
        super.onResume()
        adManager.resume()
    }

    /**
     * Passed to adapter.openLink to choose which page it opens.
     */
    enum class LinkType {
        DEVELOPER_WEBSITE, OUR_WEBSITE, PRIVACY_POLICY
    }

    companion object {

        /**
         * One handler on the main looper serves every instance of this activity, because it lives
         * in the companion object.
         */
        private val handler = Handler(Looper.getMainLooper())

        // Loads the ad kind configured in the ad settings ("fan" or the standard one).
        fun requestAd(activity: AboutActivity) {
            // The comparison ignores case, so any casing of "fan" takes the interstitial branch.
            if (AdSettings.getAdNetwork().equals("fan", true)) {
                activity.adManager.showInterstitial(
                    activity.self, false,
                    object : CallbackAdapter() {
                        override fun onMessage(message: String?) {
                            super.onMessage(message)
                            // Both branches react only to onMessage, where they call
                            // ViewClipper.clip on the activity. Other callbacks keep the adapters'
                            // defaults, and neither branch closes the screen.
                            ViewClipper.clip(activity.self)
                        }
                    })
            } else {
                activity.adManager.showRewardedAd(
                    activity.self,
                    object : RewardedCallbackAdapter() {
                        override fun onMessage(message: String?) {
                            super.onMessage(message)
                            ViewClipper.clip(activity.self)
                        }
                    })
            }
        }
    }
}
