/*
 * Compares a nullable string with a required one, optionally ignoring case, through Kotlin's
 * String?.equals.
 */
package unnamed

object StringMatcher {
    /**
     * a equals b, ignoring case when asked; a null a matches nothing.
     */
    fun matches(a: String?, b: String, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
}
