/*
 * Usable as a plain () -> Unit; the default onRegularClick does nothing.
 */
package unnamed

/**
 * Click action in listener form; invoking it calls onRegularClick().
 */
interface RegularClickListener : () -> Unit {
    fun onRegularClick() {}

    override fun invoke() = onRegularClick()
}
