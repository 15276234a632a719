/*
 * Fields are read only in build(). Changes made after that take effect only if build() is called
 * again, because show() builds only when no dialog exists yet. Each build() makes a new
 * AlertDialog and replaces the stored reference.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.garlevan.add.music.to.video.R

/**
 * Builder over an AlertDialog: the setters store the parts, build() creates the dialog and show()
 * shows it (building it first if needed). Buttons, list items, show, dismiss and cancel are
 * reported to the DialogActionListener.
 */
class SimpleDialog(val context: Context) {
    private var dialogTitle: String? = null
    private var dialogMessage: CharSequence? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var contentView: View? = null
    private var listItems: Array<String>? = null
    private var cancelable = true
    /**
     * The event lambdas read this field when an event fires, so setListener after build() still
     * takes effect.
     */
    private var actionListener: DialogActionListener? = null
    /**
     * Null until build(); dismiss() and adjustWindow() do nothing before then.
     */
    private var alertDialog: AlertDialog? = null

    fun setTitle(title: String?): SimpleDialog = apply { dialogTitle = title }

    fun setMessage(message: CharSequence?): SimpleDialog = apply { dialogMessage = message }

    fun setPositiveText(text: String): SimpleDialog = apply { positiveText = text }

    fun setNegativeText(text: String): SimpleDialog = apply { negativeText = text }

    fun setView(view: View): SimpleDialog = apply { contentView = view }

    fun setCancelable(flag: Boolean): SimpleDialog = apply { cancelable = flag }

    fun setItems(items: Array<String>): SimpleDialog = apply { listItems = items }

    fun setListener(listener: DialogActionListener?): SimpleDialog = apply { actionListener = listener }

    fun build(): SimpleDialog {
        // Each part is set only when non-null, so unset parts keep AlertDialog's defaults.
        val builder = AlertDialog.Builder(context)
        dialogTitle?.let { builder.setTitle(it) }
        dialogMessage?.let { builder.setMessage(it) }
        listItems?.let { items ->
            builder.setItems(items) { dialog, which -> actionListener?.onItemClick(dialog, which) }
        }
        contentView?.let { builder.setView(it) }
        positiveText?.let { text ->
            builder.setPositiveButton(text) { dialog, _ -> actionListener?.onPositiveClick(dialog) }
        }
        negativeText?.let { text ->
            builder.setNegativeButton(text) { dialog, which -> actionListener?.onNegativeClick(dialog, which) }
        }
        // When false, the back key cannot cancel the dialog, so onCancel is not reported for it.
        builder.setCancelable(cancelable)
        val dialog = builder.create()
        // The lifecycle listeners are attached to the created dialog, not to the builder, so they
        // hold for every show of this instance.
        dialog.setOnShowListener { actionListener?.onShow(it) }
        dialog.setOnDismissListener { actionListener?.onDismiss(it) }
        dialog.setOnCancelListener { actionListener?.onCancel(it) }
        alertDialog = dialog
        return this
    }

    fun show(): SimpleDialog {
        // Builds only when no dialog exists, so repeated show() calls reuse the same dialog.
        if (alertDialog == null) build()
        alertDialog?.show()
        return this
    }

    fun dismiss() {
        alertDialog?.dismiss()
    }

    /**
     * Widens the shown dialog to the screen width less a margin on each side.
     */
    fun adjustWindow() {
        // Without a built dialog there is no window and nothing changes. The width is the screen's
        // pixel width minus the margin twice; for example, 1080 px with a 48 px margin gives 984
        // px, and the height still wraps the content.
        val window = alertDialog?.window ?: return
        val margin = context.resources.getDimensionPixelSize(R.dimen.core_dialog_window_margin)
        val width = context.resources.displayMetrics.widthPixels - 2 * margin
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        /**
         * Same as the constructor; it lets callers start a chain with create(context).
         */
        fun create(context: Context): SimpleDialog = SimpleDialog(context)
    }
}
