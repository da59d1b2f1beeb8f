/*
 * Holds one selectable color with the name of its theme, and can be passed between Android
 * components as a Parcel.
 */
package com.quatetia.journal.ui.changeColors

import android.os.Parcel
import android.os.Parcelable

data class ColorModel(
    val color: Int,
    var selected: Boolean,
    var themeName: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields go out as color, selected as 1 or 0, then themeName; createFromParcel reads them
        // back in this same order, so both must change together.
        parcel.writeInt(color)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(themeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ColorModel> {
        override fun createFromParcel(parcel: Parcel): ColorModel {
            return ColorModel(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ColorModel?> {
            return arrayOfNulls(size)
        }
    }
}
