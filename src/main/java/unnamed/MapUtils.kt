/*
 * Small wrapper for looking up a value in a string-to-string map.
 */
package unnamed

object MapUtils {
    /**
     * The value for key, or null when the map has none.
     */
    fun get(map: Map<String, String>, key: String): String? = map[key]
}
