// Stand-in for the in-app ad library's native ad view: it serves no ad. Each loadAd reports
// onAdFailedToLoad once, posted on the main looper, and the view stays empty.
package com.easyappsofficial.inapp.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import unnamed.InAppAdRequest

class InAppNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface AdListener {
        fun onAdLoaded() {}

        fun onAdFailedToLoad(error: String?) {}

        fun onAdError(error: String?) {}

        fun onAdClicked() {}
    }

    fun loadAd(request: InAppAdRequest, listener: AdListener) {
        Handler(Looper.getMainLooper()).post { listener.onAdFailedToLoad("no fill") }
    }
}
