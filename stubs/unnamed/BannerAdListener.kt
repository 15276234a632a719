// Stand-in for the ad service's banner callback; the service serves no ad, so only onAdFailed is
// ever called.
package unnamed

open class BannerAdListener {

    open fun onAdLoaded() {}

    open fun onAdFailed(error: String?) {}

    open fun onAdClosed() {}

    open fun onAdClicked() {}

    open fun onAdError(error: String?) {}

    open fun onAdSkipped() {}

    open fun onAdsDisabled() {}
}
