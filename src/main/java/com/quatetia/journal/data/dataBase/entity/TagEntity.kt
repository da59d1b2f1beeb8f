/*
 * Room row for tag_table that holds a tag title and a selection flag, and can be passed around as
 * a Parcelable. The parcel layout is an id presence int, the optional id, the title, then the
 * selection flag as 1 or 0. createFromParcel must read those values in that same order.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tag_table")

data class TagEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    val tagTitle: String,
    var isSelected : Boolean = false
):Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A presence flag precedes the id so that a null id can be restored
        val id = this.id
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(id)
        }
        out.writeString(tagTitle)
        // For example, a selected tag with id 5 titled "work" is written as 1, 5, "work", 1.
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TagEntity> {
        override fun createFromParcel(parcel: Parcel): TagEntity {
            return TagEntity(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<TagEntity?> {
            return arrayOfNulls(size)
        }
    }
}
