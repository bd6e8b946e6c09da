package com.zendelix.showcase.framework

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.framework.util.DimensionUtils

/**
 * How a DividerFragment draws: a line of the colour, length and thickness, placed by gravity and
 * inset by margin; orientation 1 is vertical.
 */
class DividerConfiguration(
    val orientation: Int,
    val thickness: Int,
    val length: Int,
    val margin: Int,
    val gravity: Int,
    val color: Int,
    val isVisible: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        intArrayOf(orientation, thickness, length, margin, gravity, color, if (isVisible) 1 else 0).forEach(parcel::writeInt)
    }

    override fun describeContents() = 0

    /**
     * Space only: an invisible line [spacing] dp thick.
     */
    class Builder {
        private var spacing = 0

        fun spacing(spacing: Int) = apply { this.spacing = spacing }

        fun build(context: Context) =
            DividerConfiguration(1, DimensionUtils.dpToPx(context, spacing), 0, 0, 0, Color.TRANSPARENT, false)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmField
        val CREATOR = object : Parcelable.Creator<DividerConfiguration> {
            override fun createFromParcel(parcel: Parcel) = DividerConfiguration(
                parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() == 1
            )

            override fun newArray(size: Int) = arrayOfNulls<DividerConfiguration>(size)
        }
    }
}
