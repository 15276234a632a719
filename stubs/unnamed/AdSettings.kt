// Stand-in for the ad service settings: the service serves no ad, so the ad icon and the in-app
// ad stay off and the network is never "fan".
package unnamed

object AdSettings {

    private var adsEnabled = true

    fun getAdNetwork(): String? = "admob"

    fun isAdFlagVisible(): Boolean = false

    fun isInAppAdEnabled(): Boolean = false

    fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
    }
}
