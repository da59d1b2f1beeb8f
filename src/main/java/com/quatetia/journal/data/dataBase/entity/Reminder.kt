/*
 * Room row for the reminder table in which every column, including the id, may be null. Parcel
 * support is hand-written. The nullable id and status each get a presence int, while the strings
 * rely on writeString to carry null. createFromParcel reads the fields back in exactly the order
 * writeToParcel writes them: id, time, date, description, status.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminder")
data class Reminder(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var time: String? = null,
    var date: String? = null,
    var description: String? = null,
    var status: Boolean? = null
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Nullable values are written as a presence flag followed by the value
        val id = this.id
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(id)
        }
        out.writeString(time)
        out.writeString(date)
        out.writeString(description)
        // The status field takes one or two ints: null writes 0, false writes 1 then 0, and true
        // writes 1 then 1.
        val status = this.status
        if (status == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (status) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Reminder> {
        /**
         * No string read uses !!, because time, date and description may legitimately come back
         * null.
         */
        override fun createFromParcel(parcel: Parcel): Reminder {
            return Reminder(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Reminder?> {
            return arrayOfNulls(size)
        }
    }
}
