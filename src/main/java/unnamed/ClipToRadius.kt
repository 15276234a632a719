/*
 * Extension that switches outline clipping on or off for one view.
 */
package unnamed

import android.view.View

/**
 * Clips the view's content to its outline, which follows the background's rounded corners.
 */
fun View.clipToRadius(clip: Boolean) {
    clipToOutline = clip
}
