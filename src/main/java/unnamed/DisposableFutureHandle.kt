/*
 * Adapts a Future to a coroutine DisposableHandle; dispose cancels it with false, so a running
 * task isn't interrupted.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import java.util.concurrent.Future

class DisposableFutureHandle(
    private val future: Future<*>
) : DisposableHandle {
    override fun dispose() {
        future.cancel(false)
    }

    override fun toString(): String = "DisposableFutureHandle[$future]"
}
