package unnamed

// empty default callbacks; subclasses override the ones they need
abstract class CallbackAdapter {
    open fun onPrimary() {}

    open fun onSecondary() {}

    open fun onMessage(message: String?) {}

    /**
     * The message may be null; overrides must allow for that.
     */
    open fun onError(message: String?) {}

    open fun onClose() {}

    open fun onToggle(value: Boolean) {}
}
