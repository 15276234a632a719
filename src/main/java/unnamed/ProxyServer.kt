package unnamed

/**
 * Holds the proxy configuration the app was started with.
 */
class ProxyServer(val config: ProxyConfig)
