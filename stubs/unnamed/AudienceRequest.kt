// Stand-in for the ad service's audience request; the service serves no ad and sends nothing.
package unnamed

data class AudienceRequest(
    val serverUrl: String,
    val apiKey: String,
    val packageId: String,
    val versionName: String,
    val path: String
)
