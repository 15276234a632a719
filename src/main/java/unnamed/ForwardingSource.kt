/*
 * Passes read, timeout and close straight to a wrapped okio Source, so a subclass can override
 * just the calls it wants to change.
 */
package unnamed

import java.io.IOException
import okio.Buffer
import okio.Source
import okio.Timeout

/** A source that forwards all calls to a delegate. */
abstract class ForwardingSource(
    @get:JvmName("delegate")
    val delegate: Source,
) : Source {

    fun _deprecated_delegate(): Source = delegate

    @Throws(IOException::class)
    override fun read(
        sink: Buffer,
        byteCount: Long,
    ): Long = delegate.read(sink, byteCount)

    override fun timeout(): Timeout = delegate.timeout()

    @Throws(IOException::class)
    override fun close() = delegate.close()

    /**
     * Prints the runtime subclass name, not ForwardingSource, followed by the delegate's own
     * string.
     */
    override fun toString() = "${javaClass.simpleName}($delegate)"
}
