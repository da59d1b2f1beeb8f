/*
 * Room row for quote_table that holds a quote's text, its category and a favourite flag, and can
 * be carried between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must agree on field order: id flag, optional id, category, quote,
 * favourite.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quote_table")

data class QuoteEntity(

    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var category: String,
    val quote: String,
    var isFavourite: Boolean = false
): Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A presence flag precedes the id so that a null id can be restored
        val id = this.id
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(id)
        }
        out.writeString(category)
        out.writeString(quote)
        // The favourite flag is stored as an int and read back as "not zero", so true goes in as
        // 1.
        out.writeInt(if (isFavourite) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuoteEntity> {
        override fun createFromParcel(parcel: Parcel): QuoteEntity {
            // Kotlin evaluates these arguments left to right, so the id flag is consumed before
            // the two strings, matching the write order.
            return QuoteEntity(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<QuoteEntity?> {
            return arrayOfNulls(size)
        }
    }
}
