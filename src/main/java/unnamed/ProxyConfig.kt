package unnamed

import android.content.Context

/**
 * Settings of the app's ProxyServer.
 */
class ProxyConfig private constructor(
    val minConsumerCount: Int,
    val maxConsumerCount: Int,
    val loadFactor: Int,
    val consumerKeepAlive: Int
) {
    class Builder(context: Context) {
        private var minConsumerCount = 1
        private var maxConsumerCount = 1
        private var loadFactor = 1
        private var consumerKeepAlive = 0

        fun minConsumerCount(n: Int): Builder = apply { minConsumerCount = n }

        fun maxConsumerCount(n: Int): Builder = apply { maxConsumerCount = n }

        fun loadFactor(n: Int): Builder = apply { loadFactor = n }

        fun consumerKeepAlive(n: Int): Builder = apply { consumerKeepAlive = n }

        fun build(): ProxyConfig =
            ProxyConfig(minConsumerCount, maxConsumerCount, loadFactor, consumerKeepAlive)
    }
}
