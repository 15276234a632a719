/*
 * Lists the device's music tracks, surrounds the list with ads, and hands the chosen track's path
 * and title to SongEditorActivity. onCreate sets up the toolbar, the list, the ad-button click and
 * the banner, in that order. The list shows a copy of MediaStoreFetcher.musicList, taken when it
 * is first read. An image inflated on its own becomes the action view of the single menu item. It
 * bounces without end, and a tap shows a star burst and then an ad one second later. Back
 * navigation first tries an interstitial and closes the screen only when that ad's callback
 * reports back.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import unnamed.AdManager
import unnamed.RewardedCallbackAdapter
import unnamed.AppConfig
import unnamed.AdSettings
import unnamed.BaseActivity
import unnamed.BannerAdListener
import unnamed.CallbackAdapter
import unnamed.ContextColors
import unnamed.ImageFilterUtils
import unnamed.ItemClickListener
import unnamed.MediaStoreFetcher
import unnamed.MusicTrack
import unnamed.SongsAdapter
import unnamed.ViewClipper
import unnamed.VideoUiUtils

class SongsLibraryActivity : BaseActivity(), ItemClickListener<Any> {

    private val toolbarLazy by lazy { findViewById<CenteredToolbar>(R.id.toolbar) }

    /**
     * Inflated without a parent rather than looked up in the content view. onCreateOptionsMenu
     * attaches it as the menu item's action view, and setupRecyclerView starts its bounce on it.
     */
    private val adImageViewLazy: ImageView by lazy {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.animated_ad_view, null)
        view as ImageView
    }
    private val progressBarLazy by lazy { findViewById<ProgressBar>(R.id.loading_progress_bar) }
    private val recyclerViewLazy by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val bannerViewLazy by lazy { findViewById<FrameLayout>(R.id.banner_ad_view) }
    /**
     * Built once, on first read, as a new ArrayList from MediaStoreFetcher.musicList. Items added
     * to or removed from that list later don't change this one, and adapter positions index this
     * copy.
     */
    private val songsLazy: ArrayList<MusicTrack> by lazy { SongsListProvider() }
    private val adManagerLazy by lazy { AdManager.create(this) }
    /**
     * Handle to the endless bounce animation, kept so onDestroy can stop it.
     */
    private var bounce: YoYo.YoYoString? = null
    /**
     * Initializer for songsLazy, written as a function object.
     */
    private object SongsListProvider : () -> ArrayList<MusicTrack> {
        override fun invoke(): ArrayList<MusicTrack> = ArrayList(MediaStoreFetcher.musicList)
    }
    /**
     * Stays null until setupRecyclerView finishes, which is why every release call uses a safe
     * call.
     */
    private var songsAdapter: SongsAdapter? = null

    override fun onBackNavigation() {
        super.onBackNavigation()
        showExitAd()
    }

    private fun setupRecyclerView() {
        recyclerViewLazy.setHasFixedSize(true)
        recyclerViewLazy.layoutManager = LinearLayoutManager(this)
        val adapter = SongsAdapter(self, this)
        recyclerViewLazy.adapter = adapter
        adapter.setItems(songsLazy)
        // The spinner is hidden right after setItems, because the track list was already copied on
        // this thread and there is nothing left to wait for.
        progressBarLazy.visibility = View.GONE
        recyclerViewLazy.visibility = View.VISIBLE
        this.songsAdapter = adapter
        // A failure to start the animation only prints a stack trace, so onCreate still goes on to
        // the click and banner setup.
        runCatching {
            bounce = YoYo.with(Techniques.Bounce).duration(700).repeat(YoYo.INFINITE).playOn(adImageViewLazy)
        }.onFailure { it.printStackTrace() }
    }

    private fun setupAdClick() {
        adImageViewLazy.setOnClickListener { v ->
            onAdButtonClick(v)
        }
    }

    private fun onAdButtonClick(view: View) {
        VideoUiUtils.showStarBurst(this, view)
        // The ad waits one second so the star burst can play. The task goes to the shared handler,
        // whose pending tasks onDestroy removes.
        mainHandler.postDelayed({ showAdAfterClick() }, 1000)
    }

    private fun showAdAfterClick() {
        // The network name is compared ignoring case, so "fan" or "FAN" gets an interstitial with
        // SongsLibraryFailureAdHandler. Any other value gets a rewarded ad with the Alt handler.
        if (AdSettings.getAdNetwork().equals("fan", ignoreCase = true)) {
            adManagerLazy.showInterstitial(self, false, SongsLibraryFailureAdHandler(this))
            return
        }
        adManagerLazy.showRewardedAd(self, SongsLibraryFailureAdHandlerAlt(this))
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbarLazy)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeAsUpIndicator(ContextColors.getDrawable(this@SongsLibraryActivity, R.drawable.ic_return_arrow))
            title = ContextColors.getString(this@SongsLibraryActivity, R.string.sounds_library_label)
        }
    }

    private fun setupBanner() {
        // The banner container is visible only after a successful load, and is hidden again on
        // failure or after a click.
        adManagerLazy.loadBanner(bannerViewLazy, object : BannerAdListener() {
            override fun onAdFailed(message: String?) {
                super.onAdFailed(message)
                bannerViewLazy.visibility = View.GONE
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                bannerViewLazy.visibility = View.VISIBLE
            }

            override fun onAdClicked() {
                super.onAdClicked()
                bannerViewLazy.visibility = View.GONE
            }
        })
        ViewClipper.registerForBroadCast(bannerViewLazy)
    }

    /**
     * Shared end point of the exit paths: it releases the adapter, sets the slide-out-right
     * transition and finishes.
     */
    private fun closeActivity() {
        songsAdapter?.release()
        overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
        finish()
    }

    private fun showExitAd() {
        // Only these three callbacks close the screen, so leaving waits for the interstitial flow
        // to report a result.
        adManagerLazy.showInterstitial(self, callback = object : CallbackAdapter() {
            override fun onSecondary() {
                super.onSecondary()
                closeActivity()
            }

            override fun onMessage(message: String?) {
                super.onMessage(message)
                closeActivity()
            }

            override fun onError(message: String?) {
                super.onError(message)
                closeActivity()
            }
        })
    }

    /**
     * position indexes songsLazy directly, the same list handed to the adapter; a position outside
     * it throws. The activity finishes with no transition, so the editor replaces this screen.
     */
    private fun openSongEditor(position: Int) {
        val intent = Intent(self, SongEditorActivity::class.java).apply {
            putExtra("audio_path", songsLazy[position].path)
            putExtra("audio_title", songsLazy[position].title)
        }
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before the setup calls, because their lazy findViewById lookups
        // first run inside them.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
        setContentView(R.layout.activity_songs_library)
        ImageFilterUtils.applyStyle(this, window.decorView, AppConfig.current())
        setupToolbar()
        setupRecyclerView()
        setupAdClick()
        setupBanner()
    }

    /**
     * The item uses Menu.NONE for group, id and order, and its label comes from R.string.ad_flag.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(
            Menu.NONE,
            Menu.NONE,
            Menu.NONE,
            resources.getString(R.string.ad_flag)
        ).apply {
            this.setIcon(R.drawable.ic_ads)
            this.isVisible = AdSettings.isAdFlagVisible()
            this.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // The item was added with id Menu.NONE, so findItem(Menu.NONE) returns that item. Its
        // visibility follows AdSettings.isAdFlagVisible().
        menu.findItem(Menu.NONE).actionView = adImageViewLazy
        return true
    }

    /**
     * Besides the ads, adapter and animation, this clears every pending task on the companion's
     * handler, including a delayed ad from onAdButtonClick.
     */
    override fun onDestroy() {
        super.onDestroy()
        adManagerLazy.destroy()
        songsAdapter?.release()
        bounce?.stop()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The adapter is released on every pause; onResume only resumes the ad manager.
     */
    override fun onPause() {
        super.onPause()
        adManagerLazy.pause()
        songsAdapter?.release()
    }

    override fun onResume() {
        super.onResume()
        adManagerLazy.resume()
    }

    /**
     * Only the position is used; the clicked view and item are ignored.
     */
    override fun onItemClick(view: View, position: Int, item: Any?) {
        openSongEditor(position)
    }

    /**
     * On a failure message, ViewClipper.clip runs with the host activity's context.
     */
    private class SongsLibraryFailureAdHandler(private val activity: SongsLibraryActivity) : CallbackAdapter() {
        override fun onMessage(message: String?) {
            super.onMessage(message)
            ViewClipper.clip(activity.self)
        }
    }

    /**
     * Same handling as SongsLibraryFailureAdHandler, but for the rewarded-ad path.
     */
    private class SongsLibraryFailureAdHandlerAlt(private val activity: SongsLibraryActivity) : RewardedCallbackAdapter() {
        override fun onMessage(message: String?) {
            super.onMessage(message)
            ViewClipper.clip(activity.self)
        }
    }

    /**
     * A single handler shared by all instances of this activity.
     */
    companion object {
        /** Shared main-thread handler. */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
