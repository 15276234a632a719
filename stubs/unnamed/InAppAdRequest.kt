// Stand-in for the in-app ad library's request; the library is not rebuilt, so no ad is served
// and nothing is sent.
package unnamed

data class InAppAdRequest(
    val baseUrl: String,
    val key: String,
    val connectionString: String,
    val packageName: String,
    val path: String
)
