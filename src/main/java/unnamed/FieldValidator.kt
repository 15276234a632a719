/*
 * Single check that rejects text fields with nothing typed in them.
 */
package unnamed

object FieldValidator {
    /**
     * True for empty or whitespace-only text.
     */
    fun isInvalid(value: String): Boolean = value.isBlank()
}
