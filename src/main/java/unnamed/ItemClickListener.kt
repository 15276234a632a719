/*
 * Generic click callback for list rows, typed by what each row reports.
 */
package unnamed

import android.view.View

/**
 * Row click of a list: the tapped row view, its position and the row's item (or its id).
 */
interface ItemClickListener<T> {
    fun onItemClick(view: View, position: Int, item: T?)
}
