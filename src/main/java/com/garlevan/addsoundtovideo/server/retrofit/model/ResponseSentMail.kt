/*
 * Carries the reply to a mail-sending request, which Gson fills from the keys result and session.
 * Being Parcelable, it can be passed between Android components, and it is rebuilt from the same
 * fields in the same order.
 */
package com.garlevan.addsoundtovideo.server.retrofit.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ResponseSentMail : Parcelable {

	@SerializedName("result")
	var isSuccessful:Boolean = false

	@SerializedName("session")
	var token: String? = null

	constructor(parcel:Parcel) {
		// The order here must match writeToParcel: first the Boolean written with writeValue, then
		// the token string.
		this.isSuccessful = parcel.readValue(Boolean::class.java.classLoader) as Boolean
		this.token = parcel.readString()
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeValue(isSuccessful)
		dest.writeString(token)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<ResponseSentMail> = object : Parcelable.Creator<ResponseSentMail> {

			override fun createFromParcel(parcel: Parcel): ResponseSentMail {
				return ResponseSentMail(parcel)
			}

			override fun newArray(size: Int): Array<ResponseSentMail?> {
				return arrayOfNulls(size)
			}
		}
	}
}
