package unnamed

/**
 * Data payload of a push message; packageId comes from the "packageName" key.
 */
data class PushData(
    val title: String?,
    val body: String?,
    val imageUrl: String?,
    val packageId: String?
)
