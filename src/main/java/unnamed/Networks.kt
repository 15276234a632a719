/*
 * Holds one configuration object per named network under its SerialName key; each field defaults
 * to a new empty instance but may still be set to null.
 */
package unnamed

import kotlinx.serialization.SerialName

data class Networks(
    @SerialName("admob") var admob: AdmobConfig? = AdmobConfig(),
    @SerialName("fan") var fan: FanConfig? = FanConfig(),
    @SerialName("max") var max: MaxConfig? = MaxConfig(),
    @SerialName("unity") var unity: UnityConfig? = UnityConfig(),
    @SerialName("ironsource") var ironsource: IronSourceConfig? = IronSourceConfig(),
)

class AdmobConfig

class FanConfig

class MaxConfig

class UnityConfig

class IronSourceConfig
