/*
 * Opens store pages and shares the app. Each public method builds a market: URI and the matching
 * web URL, and openStore tries the first, then retries with the second.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.garlevan.add.music.to.video.R

/**
 * Store pages through market:// links, falling back to the same page on https://play.google.com
 * when no store app handles them.
 */
object StoreHelper {
    private const val STORE_WEB = "https://play.google.com/store"

    /**
     * Only ActivityNotFoundException triggers the web fallback; if nothing handles the web URL
     * either, the second startActivity throws to the caller.
     */
    private fun openStore(context: Context, marketUri: String, webUrl: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
        }
    }

    /**
     * For package x.y the page is the store's apps/details?id=x.y, which shareApp also appends as
     * the shared link.
     */
    private fun appPageUrl(packageName: String): String = "$STORE_WEB/apps/details?id=$packageName"

    /**
     * The publisher's apps (the publisher name is the store_developer_name string).
     */
    fun goToGooglePlayDeveloperPage(context: Context) {
        // The name is URI-encoded once and used in both links, so a space becomes %20 in each.
        val developer = Uri.encode(context.getString(R.string.store_developer_name))
        openStore(context, "market://search?q=pub:$developer", "$STORE_WEB/search?q=pub:$developer&c=apps")
    }

    fun openAppPage(context: Context, packageName: String) {
        openStore(context, "market://details?id=$packageName", appPageUrl(packageName))
    }

    /**
     * This app's store page, where it can be rated.
     */
    fun openRateAppPage(context: Context) {
        openAppPage(context, context.packageName)
    }

    /**
     * Text share of the app (app name as the share title, subject, then body followed by the store
     * link) through a chooser titled data.chooserTitle.
     */
    fun shareApp(context: Context, data: ShareData) {
        // The body and the store URL are joined by a newline, so the link sits on its own line
        // after the text.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, data.appName)
            .putExtra(Intent.EXTRA_SUBJECT, data.subject)
            .putExtra(Intent.EXTRA_TEXT, "${data.body}\n${appPageUrl(context.packageName)}")
        // The chooser asks the user to pick the target app each time rather than using a
        // remembered default.
        context.startActivity(Intent.createChooser(intent, data.chooserTitle))
    }
}
