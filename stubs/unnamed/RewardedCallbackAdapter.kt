// Stand-in for the ad service's full-screen ad callback; the service serves no ad, so only
// onMessage ("no fill") is ever called.
package unnamed

open class RewardedCallbackAdapter : CallbackAdapter()
