// Stand-in for the ad service's interstitial callback; the service serves no ad, and its
// "no fill" message arrives as a failed load.
package unnamed

open class InterstitialAdListener : CallbackAdapter() {

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(error: String?) {}

    open fun onAdFailedToShow(error: String?) {}

    override fun onMessage(message: String?) = onAdFailedToLoad(message)
}
