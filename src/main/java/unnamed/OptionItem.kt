/*
 * One row of an options list: an id, a label and an icon resource.
 */
package unnamed

import androidx.annotation.DrawableRes

data class OptionItem(val id: Int, val title: String, @DrawableRes val icon: Int)
