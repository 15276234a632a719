package unnamed

import kotlin.coroutines.CoroutineContext

// a context element that serves as its own key
object SelfKeyedElement : CoroutineContext.Element, CoroutineContext.Key<SelfKeyedElement> {
    /**
     * Returning itself lets the one object act as both element and key.
     */
    override val key: CoroutineContext.Key<*>
        get() = this
}
