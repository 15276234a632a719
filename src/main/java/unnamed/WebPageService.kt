/*
 * Retrofit interface that fetches one server page; the raw ResponseBody is left for the caller to
 * read and close.
 */
package unnamed

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

/**
 * Web page service of the app's server: GET <base URL><path> (for example
 * "android/privacy/addsoundtovideo/<version>") with the headers Connection-String and Package-Name
 * (plus Client-Key, added by HttpClientProvider), as VersionApi. The answer body is the page's HTML.
 */
interface WebPageService {
    /**
     * encoded = true passes a multi-segment path through with its slashes intact.
     */
    @GET("{path}")
    fun getPage(
        @Header("Connection-String") key: String,
        @Header("Package-Name") token: String,
        @Path("path", encoded = true) path: String
    ): Call<ResponseBody>
}
