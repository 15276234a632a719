/*
 * Collects UI helpers for the video screens: a gradient icon tint, reading a video's duration
 * through MediaMetadataRetriever, several time-text formats, keyboard hiding, app restart and a
 * star burst effect. The methods are independent and share no mutable state; isLeftToRight is the
 * only stored value.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.DateFormat
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import com.garlevan.add.music.to.video.R
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

object VideoUiUtils {
  /**
   * The 8-digit strings carry alpha, the 6-digit ones are opaque by default.
   */
  fun gradientColors(): IntArray {
    return intArrayOf(
      Color.parseColor("#ff11a6b8"),
      Color.parseColor("#0F93A3"),
      Color.parseColor("#ff11a6b8"),
      Color.parseColor("#0F93A3"),
      Color.parseColor("#ff11a6b8")
    )
  }

  // Replaces the icon's drawable with a gradient-tinted copy of it.
  fun setTintedIcon(resources: Resources, icon: ImageView?) {
    // A null icon or drawable leaves the view as is; errors from the gradient step are logged and
    // also leave it unchanged.
    try {
      if(icon != null) {
        if(icon.drawable != null) {
          icon.setImageDrawable(
            BitmapDrawable(
              resources,
              ImageFilterUtils.applyGradient(
                icon.drawable.toBitmap(),
                gradientColors()
              )
            )
          )
        }
      }
    } catch(e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Returns 0 on any failure, including a file without a duration entry, where the !! throws.
   */
  fun getVideoDurationMs(context: Context?, uri: Uri?): Long {
    return try {
      val retriever = MediaMetadataRetriever()
      retriever.setDataSource(context, uri)
      val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
      retriever.release()
      duration
    } catch(e: Exception) {
      e.printStackTrace()
      0L
    }
  }

  /**
   * 3,725,000 ms becomes "01:02:05"; the remainders keep minutes and seconds below 60, and a
   * failed read shows "00:00:00".
   */
  fun formatVideoDurationHms(context: Context?, uri: Uri): String {
    val durationMs = getVideoDurationMs(context, uri)
    return String.format(
      "%02d:%02d:%02d",
      TimeUnit.MILLISECONDS.toHours(durationMs),
      TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
      TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1)
    )
  }

  /**
   * Same layout as formatVideoDurationHms but from a given millisecond count.
   */
  fun formatMillisHms(durationMs: Long): String {
    return String.format(
      "%02d:%02d:%02d",
      TimeUnit.MILLISECONDS.toHours(durationMs),
      TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
      TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1)
    )
  }

  /**
   * Drops the hour when zero: 65,000 ms gives "01:05", 3,725,000 ms gives "1:02:05" with an
   * unpadded hour.
   */
  fun formatMillisShort(timeMs: Int): String {
    val totalSeconds = timeMs / 1000
    val seconds = totalSeconds % 60
    val minutes = totalSeconds / 60 % 60
    val hours = totalSeconds / 3600
    val formatter = Formatter()
    return if(hours > 0) {
      formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
    } else {
      formatter.format("%02d:%02d", minutes, seconds).toString()
    }
  }

  /**
   * Evaluated once at first use, so a later locale change is not reflected.
   */
  val isLeftToRight: Boolean = LocaleUtils.getDirection(Locale.getDefault()) == 0

  fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(
      Context.INPUT_METHOD_SERVICE
    ) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
  }

  /**
   * Relaunches the package's launcher activity in a fresh task without animation, then ends the
   * process with status 0; a null activity or missing launch intent throws first.
   */
  fun restartApp(activity: Activity?) {
    val packageManager = activity!!.packageManager
    val intent = packageManager.getLaunchIntentForPackage(activity.packageName)
    val componentName = intent!!.component
    val mainIntent = Intent.makeRestartActivityTask(componentName)
    activity.startActivity(mainIntent)
    activity.overridePendingTransition(0, 0)
    Runtime.getRuntime().exit(0)
  }

  fun formatDate(timestamp: Long): String {
    val c = Calendar.getInstance(Locale.ENGLISH)
    c.timeInMillis = timestamp * 1000
    return DateFormat.format("dd/MM/yyy", timestamp).toString()
  }

  /**
   * Reads whole seconds from text and drops full hours: "125" gives "02:05" and so does "3725";
   * empty input gives "" and non-numeric text throws.
   */
  fun formatDuration(duration: String): String {
    var time = ""
    if(duration.isNotEmpty()) {
      time += if(duration.toDouble() % 3600 / 60 < 10) {
        "0" + (duration.toDouble() % 3600 / 60).toInt()
      } else {
        (duration.toDouble() % 3600 / 60).toInt().toString()
      }
      time += ":"
      time += (if(duration.toDouble() % 60 < 10) {
        "0" + (duration.toDouble() % 60).toInt()
      } else {
        (duration.toDouble() % 60).toInt()
      }).toString()
    }
    return time
  }

  /**
   * The two emitters share every setting but the drawable, so the burst mixes both star images
   * from the same view.
   */
  fun showStarBurst(
    activity: Activity,
    view: View?
  ) {
    val emitter1 = StarEmitter(activity, 100, R.drawable.star_pink, 800)
    emitter1.setScaleRange(0.7f, 1.3f)
    emitter1.setSpeedRange(0.10f, 0.25f)
    emitter1.setRotationRange(90f, 180f)
    emitter1.setDuration(200, AccelerateInterpolator())
    emitter1.emit(view, 70)

    val emitter2 = StarEmitter(activity, 100, R.drawable.star_white, 800)
    emitter2.setScaleRange(0.7f, 1.3f)
    emitter2.setSpeedRange(0.10f, 0.25f)
    emitter2.setRotationRange(90f, 180f)
    emitter2.setDuration(200, AccelerateInterpolator())
    emitter2.emit(view, 70)
  }
}
