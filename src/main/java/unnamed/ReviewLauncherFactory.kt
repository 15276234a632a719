package unnamed

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Play in-app review.
 */
object ReviewLauncherFactory {
    fun create(context: Context): ReviewManager = ReviewManagerFactory.create(context)
}
