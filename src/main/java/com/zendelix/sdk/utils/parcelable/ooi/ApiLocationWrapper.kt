/*
 * Lets an ApiLocation travel through a Parcel by writing latitude, longitude and altitude as three
 * doubles and reading them back in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.objects.ApiLocation

/**
 * An ApiLocation carried in a Bundle or Intent.
 */
class ApiLocationWrapper(private val location: ApiLocation) : Parcelable {

    fun value(): ApiLocation = location

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(location.latitude)
        dest.writeDouble(location.longitude)
        dest.writeDouble(location.altitude)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ApiLocationWrapper> {
        /**
         * The reads must follow the write order, and an altitude read as NaN comes back as null.
         */
        override fun createFromParcel(source: Parcel): ApiLocationWrapper =
            ApiLocationWrapper(ApiLocation(source.readDouble(), source.readDouble(), source.readDouble().takeUnless { it.isNaN() }))

        override fun newArray(size: Int): Array<ApiLocationWrapper?> = arrayOfNulls(size)
    }
}
