package unnamed

/**
 * Text of the app-sharing message: contact address, app name, subject, body and chooser title.
 */
data class ShareData(
    val email: String,
    val appName: String,
    val subject: String,
    val body: String,
    val chooserTitle: String
)
