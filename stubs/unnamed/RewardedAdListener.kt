// Stand-in for the ad service's rewarded-ad callback; the service serves no ad, and its
// "no fill" message arrives as a failed load.
package unnamed

open class RewardedAdListener : CallbackAdapter() {

    open fun onAdFailedToLoad(error: String?) {}

    open fun onAdFailedToShow(error: String?) {}

    open fun onAdShown(isShown: Boolean) {}

    open fun onUserEarnedReward(reward: AdReward) {}

    open fun onAdClosed() {}

    override fun onMessage(message: String?) = onAdFailedToLoad(message)
}
