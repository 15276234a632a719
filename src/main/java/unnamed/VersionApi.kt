/*
 * Retrofit interface whose one call yields the server's version list as a Call, which the caller
 * must execute or enqueue.
 */
package unnamed

import com.garlevan.addsoundtovideo.server.retrofit.model.CheckVersion

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

/**
 * Version service of the app's server: GET <base URL><path> (MainActivity passes "android/version")
 * with the headers Connection-String and Package-Name (plus Client-Key, added by
 * HttpClientProvider). The answer is a JSON array of CheckVersion objects:
 * [{"versionCode": Int, "versionName": String, "targeted": package id}].
 */
interface VersionApi {
    /**
     * encoded = true keeps the slashes of a multi-segment path such as android/version instead of
     * escaping them to %2F.
     */
    @GET("{path}")
    fun getVersions(
        @Header("Connection-String") connectionString: String,
        @Header("Package-Name") packageName: String,
        @Path("path", encoded = true) path: String
    ): Call<List<CheckVersion>>
}
