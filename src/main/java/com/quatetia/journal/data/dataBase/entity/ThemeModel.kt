/*
 * Defines the Room row for the "change_theme" table: a theme title, a deletable flag and up to
 * five optional colour values with names. It is also Parcelable, so a theme can be passed through
 * a Bundle or Intent. The Parcel constructor and writeToParcel must handle the fields in the same
 * order. Nullable Ints go through the companion's presence-flag helpers, and CREATOR rebuilds
 * instances through the Parcel constructor.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "change_theme")
data class ThemeModel (
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var themeTitle: String,
    val deletable: Boolean = false,
    var color1 : Int? = null,
    var color1Name : String? = null,
    var color2 : Int? = null,
    var color2Name : String? = null,
    var color3 : Int? = null,
    var color3Name : String? = null,
    var color4 : Int? = null,
    var color4Name :  String? = null,
    var color5 : Int? = null,
    var color5Name : String? = null,
    var themeName: String? = null
) : Parcelable {
    /**
     * This reads fields in exactly the order writeToParcel writes them. Since themeTitle is
     * non-null, the `!!` throws if a null string sits in that slot.
     */
    constructor(parcel: Parcel) : this(
        readNullableInt(parcel),
        parcel.readString()!!,
        parcel.readInt() != 0,
        readNullableInt(parcel),
        parcel.readString(),
        readNullableInt(parcel),
        parcel.readString(),
        readNullableInt(parcel),
        parcel.readString(),
        readNullableInt(parcel),
        parcel.readString(),
        readNullableInt(parcel),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        writeNullableInt(parcel, id)
        parcel.writeString(themeTitle)
        // The Boolean is stored as 1 or 0 and read back with `!= 0`.
        parcel.writeInt(if (deletable) 1 else 0)
        writeNullableInt(parcel, color1)
        parcel.writeString(color1Name)
        writeNullableInt(parcel, color2)
        parcel.writeString(color2Name)
        writeNullableInt(parcel, color3)
        parcel.writeString(color3Name)
        writeNullableInt(parcel, color4)
        parcel.writeString(color4Name)
        writeNullableInt(parcel, color5)
        parcel.writeString(color5Name)
        parcel.writeString(themeName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThemeModel> {
        override fun createFromParcel(parcel: Parcel): ThemeModel {
            return ThemeModel(parcel)
        }

        override fun newArray(size: Int): Array<ThemeModel?> {
            return arrayOfNulls(size)
        }

        // A nullable Int is stored as a presence flag (0 or 1) followed by the value when present.
        private fun readNullableInt(parcel: Parcel): Int? {
            return if (parcel.readInt() == 0) null else parcel.readInt()
        }

        /**
         * For example, a null color1 writes only 0, while 255 writes 1 and then 255. The reader
         * therefore consumes one or two ints to match.
         */
        private fun writeNullableInt(parcel: Parcel, value: Int?) {
            if (value == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(value)
            }
        }
    }

}
