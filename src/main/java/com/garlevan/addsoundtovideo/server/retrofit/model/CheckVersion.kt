/*
 * Holds a version-check reply; Gson fills each field from the JSON key in its @SerializedName.
 */
package com.garlevan.addsoundtovideo.server.retrofit.model

import com.google.gson.annotations.SerializedName

class CheckVersion {

	@SerializedName("versionCode")
	var versionCode:Int = 0

	@SerializedName("versionName")
	var versionName:String? = null

	@SerializedName("targeted")
	var targeted:String? = null
}
