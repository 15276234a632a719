/*
 * Bar types with their background colour resources; INFO is the only one defined.
 */
package unnamed

import androidx.annotation.ColorRes
import com.garlevan.add.music.to.video.R

/**
 * Kind of a SnackbarBuilder bar, with its background colour.
 */
enum class SnackbarType(@ColorRes val colorRes: Int) {
    INFO(R.color.core_snackbar_info)
}
