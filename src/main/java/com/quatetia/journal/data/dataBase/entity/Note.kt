package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "note_table")
class Note(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var title: String? = null,
    var discription: String? = null,
    var createdDate: String? = null,
    var modifiedDate: String? = null,
    var entryCreation: String? = null,
    var favourite: Int? = null,
    var image: String? = null,
    var video: String? = null,
    var screenShot: String? = null,
    var monthName: String? = null,
    var month: Boolean? = null,
    val type: Int? = null,
    var imageUri: String? = null,
    var contentUri: String? = null,
    var content: String = "",
    var fontFamily: String? = null,
    var fontSize: Int? = null,
    var fontColor: Int? = null,
    var canvasImageUri: String? = null,
    var noteDetail: ArrayList<NoteDetail>? = null,
    var uploadedDate: String? = null
) : Parcelable {
    // Nullable values are read as a presence flag followed by the value.
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            // size is the count written after the presence flag, so two details arrive as 1, 2,
            // then two detail records; NoteDetail.CREATOR must consume exactly what
            // detail.writeToParcel writes, or uploadedDate is read from the wrong position.
            val size = parcel.readInt()
            val list = ArrayList<NoteDetail>(size)
            for (i in 0 until size) {
                list.add(NoteDetail.CREATOR.createFromParcel(parcel))
            }
            list
        },
        parcel.readString()
    )

    // Nullable values are written as a presence flag followed by the value.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Copying the var property into a local lets Kotlin smart-cast it to a non-null Int inside
        // the else branch; the same pattern repeats for each nullable number below.
        val id = this.id
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(title)
        parcel.writeString(discription)
        parcel.writeString(createdDate)
        parcel.writeString(modifiedDate)
        parcel.writeString(entryCreation)
        val favourite = this.favourite
        if (favourite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(favourite)
        }
        parcel.writeString(image)
        parcel.writeString(video)
        parcel.writeString(screenShot)
        parcel.writeString(monthName)
        // A Boolean takes two ints. For example, false becomes 1 then 0, and reading it back gives
        // a flag of 1 (present) and then 0 != 0, which is false.
        val month = this.month
        if (month == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (month) 1 else 0)
        }
        val type = this.type
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }
        parcel.writeString(imageUri)
        parcel.writeString(contentUri)
        // content is non-null, so it is always written as a real string, and the constructor's
        // readString()!! would throw if this slot held null.
        parcel.writeString(content)
        parcel.writeString(fontFamily)
        val fontSize = this.fontSize
        if (fontSize == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fontSize)
        }
        val fontColor = this.fontColor
        if (fontColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fontColor)
        }
        parcel.writeString(canvasImageUri)
        // The list is written as a presence flag, then its size, then each element, which matches
        // the loop in the constructor.
        val noteDetail = this.noteDetail
        if (noteDetail == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(noteDetail.size)
            for (detail in noteDetail) {
                detail.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(uploadedDate)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which Android looks
     * up to rebuild a Note from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Note> {
        override fun createFromParcel(parcel: Parcel): Note {
            return Note(parcel)
        }

        /**
         * The returned array holds only nulls; the Parcelable machinery fills it when it unpacks
         * arrays of notes.
         */
        override fun newArray(size: Int): Array<Note?> {
            return arrayOfNulls(size)
        }
    }
}
