// Stand-in for the ad service settings: the service serves no ad, so the ad icon and the in-app
// ad stay off, the network is never "fan" and switching ads off changes nothing.
package unnamed

object AdSettings {

    fun getAdNetwork(): String? = "admob"

    fun isAdFlagVisible(): Boolean = false

    fun isInAppAdEnabled(): Boolean = false

    fun setAdsEnabled(enabled: Boolean) {}
}
