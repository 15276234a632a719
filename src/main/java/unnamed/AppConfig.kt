/*
 * Every value is either fixed in code or read through AppHolder.context(), so
 * AppHolder.initialize() must have run before any call that uses the context.
 */
package unnamed

import androidx.core.content.ContextCompat
import com.garlevan.add.music.to.video.R

/**
 * The app's fixed configuration: server address, client keys, package and version, and the style
 * colour the screens are tinted with.
 */
object AppConfig {
    private const val IN_APP_ENCRYPTION_KEY = "addsoundtovideo-client-key"
    private const val CONNECTION_STRING = "addsoundtovideo"
    private const val API_KEY = "addsoundtovideo-api-key"

    /**
     * The style colour passed to ImageFilterUtils.applyStyle (the primary colour).
     */
    fun current(): Int = ContextCompat.getColor(AppHolder.context(), R.color.colorPrimary)

    /**
     * Base URL of the app's server, ending in "/" (string resource server_base_url).
     */
    fun getInAppBaseUrl(): String = AppHolder.context().getString(R.string.server_base_url)

    fun getInAppEncryptionKey(): String = IN_APP_ENCRYPTION_KEY

    fun getConnectionString(): String = CONNECTION_STRING

    fun getPackageName(): String = AppHolder.context().packageName

    fun apiKey(): String = API_KEY

    /**
     * Reads this app's own package info; an absent versionName is returned as an empty string.
     */
    fun versionName(): String {
        val context = AppHolder.context()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
