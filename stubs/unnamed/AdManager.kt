// Stand-in for the ad service: it serves no ad. Every load and every show reports "no fill"
// through the caller's callback, posted once on the main looper, so each screen's flow goes on.
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.garlevan.addsoundtovideo.ui.activity.NativeAdListener

class AdManager private constructor() {

    fun initialize() {}

    fun preloadAds() {}

    fun pause() {}

    fun resume() {}

    fun destroy() {}

    fun loadRewardedAd() {}

    fun loadBanner(container: ViewGroup, listener: BannerAdListener) {
        mainHandler.post { listener.onAdFailed(NO_FILL) }
    }

    fun loadNativeAd(context: Context, container: ViewGroup, listener: NativeAdListener) {
        mainHandler.post { listener.onAdFailedToLoad(NO_FILL) }
    }

    fun showInterstitial(activity: Activity, flag: Boolean = false, callback: CallbackAdapter? = null) {
        mainHandler.post { callback?.onMessage(NO_FILL) }
    }

    fun showRewardedAd(activity: Activity, callback: CallbackAdapter) {
        mainHandler.post { callback.onMessage(NO_FILL) }
    }

    companion object {
        private const val NO_FILL = "no fill"

        private val mainHandler = Handler(Looper.getMainLooper())

        fun create(context: Context, flag: Boolean = false, onReady: (() -> Unit)? = null): AdManager {
            if (onReady != null) mainHandler.post(onReady)
            return AdManager()
        }

        fun loadAudiences(context: Context, request: AudienceRequest, callback: (Boolean, String?) -> Unit) {
            mainHandler.post { callback(false, null) }
        }
    }
}
