/*
 * Carries one drawn stroke as its color, optional fill color, stroke width, optional type and
 * parallel x/y coordinate lists, so it can be passed through an Android Parcel. writeToParcel and
 * the Parcel constructor must stay in step: both handle the fields in the same order, and each
 * nullable field is a 0/1 flag followed by its value. CREATOR hands createFromParcel to that
 * constructor to rebuild the holder.
 */
package com.quatetia.journal.utils.canvas

import android.os.Parcel
import android.os.Parcelable

data class PathHolder(
    var id: Int? = null,
    val color: Int,
    val fillColor: Int?,
    val strokeWidth: Float,
    var xList: ArrayList<Float>? = null,
    var yList: ArrayList<Float>? = null,
    val pathType: Int? = null
) : Parcelable {
    // Each nullable value is preceded by a presence flag; lists also carry their size
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readInt(),
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readFloat(),
        parcel.readInt().let {
            // Example: xList of three floats arrives as 1, 3, f0, f1, f2, so the flag is 1, size
            // is 3 and repeat reads exactly three floats.
            if (it == 0) null else parcel.readInt().let { size ->
                ArrayList<Float>(size).apply {
                    repeat(size) { add(parcel.readFloat()) }
                }
            }
        },
        parcel.readInt().let {
            if (it == 0) null else parcel.readInt().let { size ->
                ArrayList<Float>(size).apply {
                    repeat(size) { add(parcel.readFloat()) }
                }
            }
        },
        parcel.readInt().let { if (it != 0) parcel.readInt() else null }
    ) {
    }

    /**
     * Write order here must match the constructor's read order field for field, or every later
     * value is read from the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeInt(color)
        fillColor?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeFloat(strokeWidth)

        // An empty list still writes flag 1 and size 0, so it is rebuilt as an empty list rather
        // than null.
        xList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { value -> parcel.writeFloat(value) }
        } ?: parcel.writeInt(0)

        yList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { value -> parcel.writeFloat(value) }
        } ?: parcel.writeInt(0)

        // A null pathType writes only the 0 flag, which the constructor reads back as null.
        pathType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PathHolder> {
        override fun createFromParcel(parcel: Parcel): PathHolder {
            return PathHolder(parcel)
        }

        override fun newArray(size: Int): Array<PathHolder?> {
            return arrayOfNulls(size)
        }
    }
}
