// Stand-in for the ad service's native-ad callback; the service serves no ad, so only
// onAdFailedToLoad is ever called.
package com.garlevan.addsoundtovideo.ui.activity

open class NativeAdListener {

    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: String?) {}
}
