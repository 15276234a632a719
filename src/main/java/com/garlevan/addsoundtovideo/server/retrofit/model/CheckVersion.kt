package com.garlevan.addsoundtovideo.server.retrofit.model

import unnamed.NetworkName

/**
 * Until assigned, versionCode stays 0 and both strings stay null.
 */
class CheckVersion {

	@NetworkName("versionCode")
	var versionCode:Int = 0

	@NetworkName("versionName")
	var versionName:String? = null

	@NetworkName("targeted")
	var targeted:String? = null
}
