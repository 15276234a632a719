/*
 * Wraps a HashMap so that reads throw instead of yielding null; put and the set operator perform
 * the same write.
 */
package unnamed

/**
 * A map whose get() returns the value itself, not a nullable one. Reading a key that was never
 * put throws NoSuchElementException.
 */
class ValueMap<K, V> {
    private val values = HashMap<K, V>()

    fun put(key: K, value: V) {
        values[key] = value
    }

    operator fun set(key: K, value: V) {
        values[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: K): V {
        // Uses containsKey rather than a null check, so a key stored with a null value returns
        // that null instead of throwing.
        if (!values.containsKey(key)) {
            throw NoSuchElementException("No value for $key")
        }
        return values[key] as V
    }
}
