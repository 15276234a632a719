/*
 * Holds one video entry's display and file details and moves it between Android components as a
 * Parcel. writeToParcel and the Parcel constructor must walk the fields in the same order, and
 * that order differs from the declaration order. Adding, removing or reordering a field in one
 * without the other shifts every later read. The platform rebuilds instances from a Parcel through
 * the CREATOR field.
 */
package com.garlevan.addsoundtovideo.ui.model

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.util.Date

class VideosListModel() : Parcelable{
    var selected: Boolean = false
    var files: Array<File>? = null
    var index: Int = 0
    var position: Int = 0
    var title: String? = null
    var subtitle: String? = null
    var artist: String? = null
    var extra: String? = null
    var date: Date? = null
    var thumbnailPath: String? = null
    var outputPath: String? = null
    var id: Int = 0
    var filePath: String? = null
    var duration: String? = null
    var resolution: String? = null
    var size: String? = null

    /**
     * Mirrors writeToParcel step for step; a null date or files array written on the other side
     * comes back as null here.
     */
    constructor(parcel: Parcel) : this() {
        index = parcel.readInt()
        title = parcel.readString()
        date = parcel.readSerializable() as Date?
        position = parcel.readInt()
        subtitle = parcel.readString()
        thumbnailPath = parcel.readString()
        outputPath = parcel.readString()
        artist = parcel.readString()
        // writeArray stored each File as a generic value, so each element is cast back to File; a
        // null array stays null.
        files = parcel.readArray(File::class.java.classLoader)?.map { it as File }?.toTypedArray()
        extra = parcel.readString()
        // Any nonzero byte counts as selected; writeToParcel only ever writes 1 or 0.
        selected = parcel.readByte() != 0.toByte()
        id = parcel.readInt()
        filePath = parcel.readString()
        duration = parcel.readString()
        resolution = parcel.readString()
        size = parcel.readString()
    }
    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeString(title)
        parcel.writeSerializable(date)
        parcel.writeInt(position)
        parcel.writeString(subtitle)
        parcel.writeString(thumbnailPath)
        parcel.writeString(outputPath)
        parcel.writeString(artist)
        parcel.writeArray(files)
        parcel.writeString(extra)
        parcel.writeByte(if (selected) 1 else 0)
        parcel.writeInt(id)
        parcel.writeString(filePath)
        parcel.writeString(duration)
        parcel.writeString(resolution)
        parcel.writeString(size)
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<VideosListModel> {
        override fun createFromParcel(parcel: Parcel): VideosListModel {
            return VideosListModel(parcel)
        }
        override fun newArray(size: Int): Array<VideosListModel?> {
            // Filled with nulls; the caller fills in the entries.
            return arrayOfNulls(size)
        }
    }
}
