// Stand-in for the ad service's app-open ad callback; the service serves no ad, so only
// onAdFailed is ever called.
package unnamed

open class AppOpenAdCallbackBase {

    open fun onAdFailed(message: String) {}

    open fun onAdLoaded() {}
}
