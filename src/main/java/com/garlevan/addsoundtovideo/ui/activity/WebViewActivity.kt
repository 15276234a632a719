/*
 * Shows a web page inside the app. The page named in the launching intent is first fetched as HTML
 * through a Retrofit service and rendered in an AdvancedWebView; if that fails, the base URL plus
 * the page path is loaded directly. The activity registers itself as the web view's listener, so
 * page start, finish and error callbacks decide when the web view and progress bar are visible. A
 * bouncing ad icon in the toolbar shows an interstitial or rewarded ad one second after a tap,
 * using a main-thread handler shared by all instances. Leaving goes through an interstitial whose
 * result callbacks finish the activity, and lifecycle events are forwarded to the web view and the
 * ad manager.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.view.AdvancedWebView
import com.garlevan.addsoundtovideo.view.CenteredToolbar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.AdManager
import unnamed.AdSettings
import unnamed.AppConfig
import unnamed.AppLogger
import unnamed.BaseActivity
import unnamed.CallbackAdapter
import unnamed.HttpClientProvider
import unnamed.ImageFilterUtils
import unnamed.ViewClipper
import unnamed.RewardedCallbackAdapter
import unnamed.VideoUiUtils
import unnamed.WebPageService

class WebViewActivity : BaseActivity(), AdvancedWebView.Listener {

	private val toolbar by lazy {
		findViewById<CenteredToolbar>(R.id.toolbar)
	}
	
	/**
	 * Inflated with no parent, so it has no place in the layout until onCreateOptionsMenu installs
	 * it as the menu item's action view.
	 */
	private val adImageView by lazy {
		(getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
			.inflate(R.layout.animated_ad_view, null) as ImageView
	}
	
	private val webView by lazy {
		findViewById<AdvancedWebView>(R.id.web_view)
	}
	
	private val progressBar by lazy {
		findViewById<ProgressBar>(R.id.progress_bar)
	}
	
	private val adManager by lazy {
		AdManager.create(this)
	}
	
	/**
	 * Handle to the endless bounce animation started in setupAds; it stays null if starting the
	 * animation threw, and onDestroy stops it.
	 */
	private var bounce: YoYo.YoYoString? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
		
		setContentView(R.layout.activity_webview)
		
		
		ImageFilterUtils.applyStyle(
			this,
			window.decorView,
			AppConfig.current()
		)
		
		
		// setupToolbar must run before loadPageUrl, because loadPageUrl sets the title through
		// supportActionBar, which stays null until the toolbar is installed.
		setupToolbar()
		
		loadPageUrl()
		
		setupAds()
	}
	
	override fun onBackNavigation() {
		super.onBackNavigation()
		// Only leave (through the exit ad) once the web view has no page to go back to
		if (!webView.onBackPressed()) {
			return
		}
		
		showInterstitialAd()
	}
	
	override fun onPageFinished(url: String?) {
		// JavaScript is turned on only after a page has finished loading, so the first page loads
		// without it and later loads run with it enabled.
		webView.settings.javaScriptEnabled = true
		webView.visibility = View.VISIBLE
		progressBar.visibility = View.GONE
		AppLogger.log(LOG_TAG, "onPageFinished($url)")
	}
	
	override fun onPageStarted(url: String?, favicon: Bitmap?) {
		// The web view stays hidden from page start until onPageFinished, or an error branch that
		// calls it, shows it again.
		webView.visibility = View.GONE
	}
	
	override fun onDownloadRequested(
		url: String?,
		suggestedFilename: String?,
		mimeType: String?,
		contentLength: Long,
		contentDisposition: String?,
		userAgent: String?
	) {
		AppLogger.log(LOG_TAG, "onDownloadRequested($contentLength)")
	}
	
	override fun onExternalPageRequest(url: String?) {
		AppLogger.log(LOG_TAG, "onExternalPageRequest($url)")
	}
	
	
	private fun setupAds() {
		// Registers this activity for the web view's page, error, download and external-page
		// callbacks.
		webView.setListener(this, this)
		
		
		// A failure to start the animation is only printed; the icon then stays still and bounce
		// stays null.
		try {
			bounce = YoYo.with(Techniques.Bounce)
				.duration(700)
				.repeat(YoYo.INFINITE)
				.playOn(adImageView)
		} catch (t: Throwable) {
			t.printStackTrace()
		}
		
		adImageView.setOnClickListener { v ->
			
			VideoUiUtils.showStarBurst(this, v)
			// The ad is shown one second after the tap, after the star burst has started;
			// onDestroy drops this delayed post if it has not run yet.
			mainHandler.postDelayed({ showAdThenRetry(this) }, 1000)
		}
		
	}
	
	private fun setupToolbar() {
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_return_arrow)
	}
	
	
	private fun exitWithTransition() {
		overridePendingTransition(R.anim.nothing, R.anim.trans_right_out)
		finish()
	}
	
	
	private fun loadPageUrl() {
		// Without extras nothing is loaded and the title is left unchanged.
		val extras = intent.extras ?: return
		
		val url = extras.getString("WEB_VIEW_URL_KEY")
		
		
		// A missing title becomes an empty title.
		supportActionBar?.title = extras.getString("WEB_VIEW_TITLE_KEY") ?: ""
		
		val httpClientProvider = HttpClientProvider.getInstance(this)
		
		val service = Retrofit.Builder()
			.baseUrl(AppConfig.getInAppBaseUrl())
			.client(httpClientProvider.createClient(AppConfig.getInAppEncryptionKey()))
			.addConverterFactory(GsonConverterFactory.create())
			.build()
			.create(WebPageService::class.java)
		
		// The page is requested with the connection string and package name from AppConfig, and
		// the result arrives asynchronously in the callback below.
		service.getPage(AppConfig.getConnectionString(), AppConfig.getPackageName(), url.toString())
			.enqueue(
				object : Callback<ResponseBody> {
					override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
						AppLogger.log("RETROFIT_RESPONSE", "onFailure(${t.message})")
						
						webView.loadUrl(AppConfig.getInAppBaseUrl() + url)
					}
					
					override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
						
						// Retrofit gives a null body for non-success responses, so those take the
						// same direct-load fallback as a network failure; a body is read fully
						// into a string and rendered as HTML.
						response.body()?.run {
							webView.loadHtml(string())
						} ?: run {
							webView?.loadUrl(AppConfig.getInAppBaseUrl() + url)
						}
					}
				}
			)
	}
	
	
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 0, 0, resources.getString(R.string.ad_flag))
			.setIcon(R.drawable.ic_ads)
			.setVisible(AdSettings.isAdFlagVisible())
			.setShowAsAction(2)
		// The action view replaces the item's icon, so taps reach the click listener that setupAds
		// put on adImageView.
		menu.findItem(0).actionView = adImageView
		
		return true
	}
	
	
	private fun showInterstitialAd() {
		// Each of onSecondary, onMessage and onError finishes the activity with the exit
		// transition; any other callback leaves it open.
		adManager.showInterstitial(self,
			callback = object : CallbackAdapter() {
				override fun onSecondary() {
					super.onSecondary()
					exitWithTransition()
				}
				
				override fun onMessage(message: String?) {
					super.onMessage(message)
					exitWithTransition()
				}
				
				override fun onError(error: String?) {
					super.onError(error)
					exitWithTransition()
				}
			})
		
	}
	
	
	/**
	 * Keeps the activity so that, on an ad message, it can pass activity.self to ViewClipper.clip.
	 */
	private class InterstitialAdListener(private val activity: WebViewActivity) :
		CallbackAdapter() {
		override fun onMessage(message: String?) {
			super.onMessage(message)
			ViewClipper.clip(activity.self)
		}
		
	}
	
	
	private class RewardedAdListener(private val activity: WebViewActivity) : RewardedCallbackAdapter() {
		override fun onMessage(reward: String?) {
			super.onMessage(reward)
			ViewClipper.clip(activity.self)
		}
	}
	
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		webView.onActivityResult(requestCode, resultCode, intent)
		AppLogger.log(LOG_TAG, "onActivityResult($requestCode)")
	}
	
	
	override fun onDestroy() {
		super.onDestroy()
		webView.onDestroy()
		adManager.destroy()
		bounce?.stop()
		// mainHandler belongs to the companion object, so this clears every pending post on it,
		// including a delayed ad from a recent tap.
		mainHandler.removeCallbacksAndMessages(null)
	}
	
	override fun onPause() {
		super.onPause()
		webView.onPause()
		adManager.pause()
	}
	
	override fun onResume() {
		super.onResume()
		webView.onResume()
		adManager.resume()
	}
	
	
	override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
		AppLogger.log(LOG_TAG, "WebViewError Code:  $errorCode  Message:  $description")
		progressBar.visibility = View.GONE
		
		try {
			// Errors are matched by substring of the description. A null description becomes
			// "null" and matches nothing, so only the progress bar is hidden.
			when {
				description.toString().contains("net::ERR_INTERNET_DISCONNECTED") -> {
					webView.loadUrl("file:///android_asset/error_internet.html")
					// Calling onPageFinished directly shows the web view again after onPageStarted
					// hid it.
					onPageFinished(failingUrl)
				}
				description.toString().contains("net::ERR_NAME_NOT_RESOLVED") || description.toString().contains("net::ERR_CONNECTION_REFUSED") -> {
					webView.loadUrl("file:///android_asset/error_404.html")
					onPageFinished(failingUrl)
				}
				description.toString().contains("net::ERR_CLEARTEXT_NOT_PERMITTED") -> {
					// This branch does not call onPageFinished, so whether the web view is visible
					// depends on the callbacks from loading the error page.
					webView.loadUrl("file:///android_asset/error_404.html")
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	
	
	companion object {
		val LOG_TAG = WebViewActivity::class.java.canonicalName
		
		/**
		 * A main-looper handler shared by every instance of this activity.
		 */
		val mainHandler = Handler(Looper.getMainLooper())
		
		private fun showAdThenRetry(webViewActivity: WebViewActivity) {
			
			// The "fan" network, matched in any case, gets an interstitial; every other network
			// gets a rewarded ad.
			if (AdSettings.getAdNetwork().equals("fan", ignoreCase = true)) {
				webViewActivity.adManager.showInterstitial(
					webViewActivity.self,
					false,
					InterstitialAdListener(webViewActivity)
				)
			} else {
				webViewActivity.adManager.showRewardedAd(
					webViewActivity.self,
					RewardedAdListener(webViewActivity)
				)
				
			}
		}
	}
	
	
}
