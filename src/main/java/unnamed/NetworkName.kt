package unnamed

import com.google.gson.annotations.SerializedName

/**
 * JSON field name of a server model property (Gson's SerializedName).
 */
typealias NetworkName = SerializedName
