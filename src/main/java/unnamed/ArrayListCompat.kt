/*
 * Subclasses ArrayList and adds a growth helper: grow by half, at least minCapacity, capped at
 * Int.MAX_VALUE - 8 unless minCapacity exceeds that.
 */
package unnamed

import java.util.ArrayList as BaseList

class ArrayListCompat<E> : BaseList<E>() {

  companion object {
    val EMPTY_ELEMENTS = arrayOf<Any>()
    fun newCapacity(
      oldCapacity: Int,
      minCapacity: Int
    ): Int {
      // Old capacity 10 gives 15.
      var newCapacity =
        oldCapacity + (oldCapacity shr 1)
      if(newCapacity - minCapacity < 0) newCapacity = minCapacity
      if(newCapacity - (Int.MAX_VALUE - 8) > 0) newCapacity =
        if(minCapacity > Int.MAX_VALUE - 8) Int.MAX_VALUE
        else Int.MAX_VALUE - 8
      return newCapacity
    }
  }
}
