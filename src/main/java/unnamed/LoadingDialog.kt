/*
 * Builds a progress dialog in two steps: create sets the cancel behaviour, and build fills in the
 * message and resets progress to 0 before the caller shows it. Updates go through setProgress,
 * which hands off to the main thread when needed, and showProgress sets the bar and the percent
 * label together.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.garlevan.add.music.to.video.R

/**
 * Modal dialog with a spinner, a message and a 0..100 progress bar. setProgress may be called from
 * any thread.
 */
class LoadingDialog private constructor(context: Context, private val message: String) : Dialog(context) {
    /**
     * Posting to this handler runs the update on the main thread, where views may be touched.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val messageView: TextView
    private val percentView: TextView
    private val progressBar: ProgressBar

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.core_loading_dialog)
        messageView = findViewById(R.id.core_loading_message)
        percentView = findViewById(R.id.core_loading_percent)
        progressBar = findViewById(R.id.core_loading_progress)
    }

    fun build(): LoadingDialog {
        messageView.text = message
        showProgress(0)
        return this
    }

    fun setTextSize(sp: Float) {
        messageView.textSize = sp
    }

    fun setProgress(percent: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showProgress(percent)
        } else {
            uiHandler.post { showProgress(percent) }
        }
    }

    private fun showProgress(percent: Int) {
        // Clamps out-of-range input: 130 shows 100%, and -5 shows 0%.
        val value = percent.coerceIn(0, 100)
        progressBar.progress = value
        percentView.text = "$value%"
    }

    companion object {
        fun create(context: Context, message: String, cancelable: Boolean): LoadingDialog =
            LoadingDialog(context, message).apply {
                setCancelable(cancelable)
                // A touch outside never dismisses it, even when cancelable lets the back key do
                // so.
                setCanceledOnTouchOutside(false)
            }
    }
}
