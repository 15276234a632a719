/*
 * Holds one lazily built OkHttp client with 30-second connect, read and write timeouts, and hands
 * out per-key copies of it. newBuilder shares the base client's connection pool and dispatcher, so
 * derived clients reuse connections rather than opening their own.
 */
package unnamed

import android.content.Context

import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

/**
 * One shared OkHttp client (connection pool, timeouts); createClient derives a client from it that
 * sends the given key with every request.
 */
class HttpClientProvider private constructor() {
    private val baseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Each request carries the key in the CLIENT_KEY_HEADER header.
     */
    fun createClient(key: String): OkHttpClient {
        return baseClient.newBuilder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(CLIENT_KEY_HEADER, key).build())
            }
            .build()
    }

    companion object {
        private const val CLIENT_KEY_HEADER = "Client-Key"
        private const val TIMEOUT_SECONDS = 30L

        /**
         * by lazy is synchronized by default, so concurrent first calls still build one instance.
         */
        private val instance by lazy { HttpClientProvider() }

        fun getInstance(context: Context): HttpClientProvider = instance
    }
}
