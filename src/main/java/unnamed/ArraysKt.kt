package unnamed

import java.util.Arrays as JvmArrays

/* JVM specific collection utility functions */

/**
 * Returns a [List] that wraps the original array.
 */
public fun <T> Array<out T>.asList(): List<T> {
    return JvmArrays.asList(*this)
}

/**
 * Copies the elements of this array to the [destination] array, beginning at [destinationOffset].
 *
 * @param startIndex the beginning (inclusive) of the subrange to copy, 0 by default.
 * @param endIndex the end (exclusive) of the subrange to copy, size of this array by default.
 *
 * @return the [destination] array.
 */
public fun ByteArray.copyInto(
    destination: ByteArray,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = size
): ByteArray {
    // No range check here. System.arraycopy throws for ranges outside either array, and endIndex
    // below startIndex gives a negative length, which also throws. Overlap within one array copies
    // correctly.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

/**
 * Copies the elements of this array to the [destination] array, beginning at [destinationOffset].
 *
 * @param startIndex the beginning (inclusive) of the subrange to copy, 0 by default.
 * @param endIndex the end (exclusive) of the subrange to copy, size of this array by default.
 *
 * @return the [destination] array.
 */
public fun <T> Array<T>.copyInto(
    destination: Array<T>,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = size
): Array<T> {
    // The destination must accept the runtime type of each element, or ArrayStoreException is
    // thrown.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
    return destination
}

/**
 * Returns new array which is a copy of range of original array.
 * @param fromIndex the start of the range (inclusive) to copy.
 * @param toIndex the end of the range (exclusive) to copy.
 */
public fun ByteArray.copyOfRange(fromIndex: Int, toIndex: Int): ByteArray {
    // Arrays.copyOfRange on its own accepts toIndex past size and pads with zeros, so toIndex is
    // checked against size first.
    checkBounds(toIndex, size)
    return java.util.Arrays.copyOfRange(this, fromIndex, toIndex)
}

/**
 * Returns new array which is a copy of range of original array.
 * @param fromIndex the start of the range (inclusive) to copy.
 * @param toIndex the end of the range (exclusive) to copy.
 */
public fun <T> Array<T>.copyOfRange(fromIndex: Int, toIndex: Int): Array<T> {
    checkBounds(toIndex, size)
    // The cast is unchecked. The copy keeps the source array's runtime component type.
    return java.util.Arrays.copyOfRange(this, fromIndex, toIndex) as Array<T>
}

/**
 * Fills original array with the provided value.
 * @param fromIndex the start of the range (inclusive) to fill.
 * @param toIndex the end of the range (exclusive) to fill.
 */
public fun IntArray.fill(element: Int, fromIndex: Int = 0, toIndex: Int = size) {
    // Java takes the value last. It throws if fromIndex exceeds toIndex or the range leaves the
    // array.
    java.util.Arrays.fill(this, fromIndex, toIndex, element)
}

/**
 * Fills original array with the provided value.
 * @param fromIndex the start of the range (inclusive) to fill.
 * @param toIndex the end of the range (exclusive) to fill.
 */
public fun <T> Array<T>.fill(element: T, fromIndex: Int = 0, toIndex: Int = size) {
    java.util.Arrays.fill(this, fromIndex, toIndex, element)
}

/**
 * Sorts array of objects in-place.
 */
public fun <T> Array<out T>.sort(): Unit {
    // The sort is stable. Elements must be mutually Comparable or it throws ClassCastException.
    // Sizes 0 and 1 skip the call.
    if (size > 1) java.util.Arrays.sort(this)
}

/**
 * Throws when toIndex lies past the end of an array of the given size.
 */
internal fun checkBounds(toIndex: Int, size: Int) {
    if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
}
