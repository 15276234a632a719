/*
 * Defines a coroutine context key for an element subtype that matches itself or the root key of
 * its base-key chain, with castElement narrowing an element through the supplied cast.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

public abstract class ElementKey<B : CoroutineContext.Element, E : B> constructor(
    baseKey: CoroutineContext.Key<B>,
    private val safeCast: (CoroutineContext.Element) -> E?
) : CoroutineContext.Key<E> {

    // key at the root of a chain of nested ElementKeys
    private val rootKey: CoroutineContext.Key<*> = if (baseKey is ElementKey<*, *>) baseKey.rootKey else baseKey

    fun matchesKey(key: CoroutineContext.Key<*>): Boolean = key === this || rootKey === key

    fun castElement(element: CoroutineContext.Element): E? = safeCast(element)
}
