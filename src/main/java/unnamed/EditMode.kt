/*
 * Two-value mode that tells an edit whether it adds or removes.
 */
package unnamed

enum class EditMode {
    ADD,
    REMOVE
}
