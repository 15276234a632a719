/*
 * Declares a typed four-argument function interface returning R, extending Kotlin's Function
 * marker.
 */
package unnamed

interface FourArgFunction<P1, P2, P3, P4, R : Any?> : Function<R> {
  fun invoke(
    p1: P1,
    p2: P2,
    p3: P3,
    p4: P4
  ): R
}
