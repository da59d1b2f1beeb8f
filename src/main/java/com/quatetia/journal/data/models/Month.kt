/*
 * Writes a month label, an optional year and its notes into an Android Parcel and rebuilds them
 * from one, so the values can pass between components. The secondary constructor has to read
 * fields in exactly the order writeToParcel writes them.
 */
package com.quatetia.journal.data.models

import android.os.Parcel
import android.os.Parcelable

import com.quatetia.journal.data.dataBase.entity.Note

import java.util.ArrayList

data class Month(
    var month: String? = null,
    var year: Int? = null,
    var noteList: ArrayList<Note> = ArrayList()
) : Parcelable {
    /**
     * Kotlin evaluates these arguments left to right, so the reads run in write order: label, year
     * flag, then year only when the flag is nonzero.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        // A leading 0 marks a missing year, otherwise the year follows
        if (parcel.readInt() == 0) null else parcel.readInt(),
        ArrayList<Note>().apply {
            // A count comes first, then that many notes. A count of zero gives an empty list. For
            // example, a null year and two notes write the label, 0, 2, and then both notes.
            repeat(parcel.readInt()) {
                add(Note.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(month)
        val year = this.year
        if (year == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(year)
        }
        parcel.writeInt(noteList.size)
        for (note in noteList) {
            note.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion through the CREATOR name when it unparcels, and
     * createFromParcel hands the work to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Month> {
        override fun createFromParcel(parcel: Parcel): Month {
            return Month(parcel)
        }

        override fun newArray(size: Int): Array<Month?> {
            return arrayOfNulls(size)
        }
    }

}
