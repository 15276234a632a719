/*
 * Abstract callback that ChoiceListAdapter calls once per tapped row.
 */
package unnamed

/**
 * Choice made in a ChoiceListAdapter: the row's position, its display name and its value.
 */
abstract class OnItemSelectedListener<T> {
    abstract fun onItemSelected(pos: Int, lang: String?, langCode: T)
}
