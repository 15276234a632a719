/*
 * Each profile opener builds an explicit intent for one app's package and hands it to
 * openWithFallback together with the profile's web page. sendEmail goes through the system's mail
 * handlers. A missing handler ends in a logged stack trace rather than an exception to the caller.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens social profiles in their apps, falling back to the web page, and starts e-mails.
 */
object ShareIntents {

    /**
     * Tries the app intent first. ActivityNotFoundException, thrown when the pinned package is
     * missing or can't handle the URI, leads to a plain ACTION_VIEW of webUrl. If no app handles
     * that either, the error is only logged.
     */
    private fun openWithFallback(activity: Activity, appIntent: Intent, webUrl: String) {
        try {
            activity.startActivity(appIntent)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
            } catch (e2: ActivityNotFoundException) {
                e2.printStackTrace()
            }
        }
    }

    fun openFacebook(activity: Activity, link: FacebookLink) {
        // The Facebook app is addressed by the page's numeric id; the web fallback uses link.name
        // instead.
        openWithFallback(
            activity,
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/${link.id}")).setPackage("com.facebook.katana"),
            "https://www.facebook.com/${link.name}"
        )
    }

    fun openInstagram(activity: Activity, user: String) {
        // Both intents use a web-style URI; pinning the first to the app's package is what
        // separates them.
        openWithFallback(
            activity,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/$user")).setPackage("com.instagram.android"),
            "https://instagram.com/$user"
        )
    }

    fun openTwitter(activity: Activity, link: TwitterLink) {
        // The app URI uses link.id, while the web fallback uses link.handle, so both must be
        // filled.
        openWithFallback(
            activity,
            Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=${link.id}")).setPackage("com.twitter.android"),
            "https://twitter.com/${link.handle}"
        )
    }

    /**
     * Mail app compose screen (mailto:) with recipients, subject and body.
     */
    fun sendEmail(activity: Activity, to: Array<String>, subject: String, body: String) {
        // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps. Recipients go in
        // EXTRA_EMAIL as an array rather than in the URI.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, to)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
