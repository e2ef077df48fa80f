/*
 * Pairs an integer key with a nullable string value and lets the pair travel through Android
 * Parcels.
 */
package com.ua.selvirex.wearcamera.models

import android.os.Parcel
import android.os.Parcelable

class KeyValueModel(key: Int, value: String?) : Parcelable {

    var key = key

    var value: String? = value

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The int must be written before the string to match the read order in createFromParcel.
        out.writeInt(key)
        out.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyValueModel> = object : Parcelable.Creator<KeyValueModel> {
            override fun createFromParcel(source: Parcel) = KeyValueModel(source.readInt(), source.readString())
            // Returns an array whose slots all start as null.
            override fun newArray(size: Int) = arrayOfNulls<KeyValueModel>(size)
        }
    }
}
