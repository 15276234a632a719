package unnamed

import okhttp3.ResponseBody

/**
 * Raw body of a web page request; Retrofit hands ResponseBody over without conversion and the page
 * is read with string().
 */
typealias PageResponse = ResponseBody
