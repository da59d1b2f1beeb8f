/*
 * Holds the content, styling, media, location, mood and tag fields of one journal note, and makes
 * it Parcelable so it can travel through an Android Parcel. writeToParcel and the Parcel
 * constructor form a pair: the constructor reads values back in exactly the order writeToParcel
 * writes them. Strings go in directly, while nullable Ints and the path list carry a leading
 * presence flag. The CREATOR companion is the entry point the framework calls to rebuild an
 * instance, and it delegates to the Parcel constructor.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcel
import android.os.Parcelable
import com.quatetia.journal.utils.canvas.PathHolder

data class NoteDetail(
    var id: Int? = null,
    var type: Int? = null,
    var content: String = "",
    var contentUri: String? = null,
    var fontFamily: String? = null,
    var fontSize: Int? = null,
    var fontColor: Int? = null,
    var imageUri: String? = null,
    var videoUri: String? = null,
    var audioPath: String? = null,
    var audioTime: String? = null,
    var audioType: String? = null,
    var pathList: ArrayList<PathHolder>? = null,
    var canvasImageUri: String? = null,
    var activityName: String? = null,
    var activityIcon: String? = null,
    var location: String? = null,
    var latLong: String? = null,
    var moodName: String? = null,
    var moodIconName: String? = null,
    var moodIconColor: Int? = null,
    var moodPoint: Int? = null,
    var moodTypeName: String? = null,
    var tagString: String? = null
) : Parcelable {
    // Nullable values are preceded by a presence flag (0 = null, 1 = value follows).
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            // The size follows the presence flag. For example, three holders are written as 1, 3
            // and then the three holders, while an empty list is written as 1, 0 and reads back as
            // an empty list rather than null.
            val size = parcel.readInt()
            ArrayList<PathHolder>(size).apply {
                for (i in 0 until size) {
                    // Every holder reads from the same parcel position, so PathHolder's own read
                    // must consume exactly what its writeToParcel wrote, or all later fields here
                    // shift.
                    add(PathHolder.CREATOR.createFromParcel(parcel))
                }
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Write order must mirror the constructor's read order field for field, so any field added or
     * moved must change in both places at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The local copy allows a smart cast of the mutable property to a non-null Int.
        val id = id
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        val type = type
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(type)
        }

        // Content is non-null here, and the constructor turns a null read back into an empty
        // string.
        parcel.writeString(content)
        parcel.writeString(contentUri)
        parcel.writeString(fontFamily)
        val fontSize = fontSize
        if (fontSize == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fontSize)
        }
        val fontColor = fontColor
        if (fontColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(fontColor)
        }
        parcel.writeString(imageUri)
        parcel.writeString(videoUri)
        parcel.writeString(audioPath)
        parcel.writeString(audioTime)
        parcel.writeString(audioType)
        val pathList = pathList
        if (pathList == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count is written before the holders so the reader knows how many to build and
            // can size the list ahead of time.
            parcel.writeInt(pathList.size)
            for (holder in pathList) {
                holder.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(canvasImageUri)
        parcel.writeString(activityName)
        parcel.writeString(activityIcon)
        parcel.writeString(location)
        parcel.writeString(latLong)
        parcel.writeString(moodName)
        parcel.writeString(moodIconName)
        // The mood integers use the same flag-then-value scheme as the ints above.
        val moodIconColor = moodIconColor
        if (moodIconColor == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(moodIconColor)
        }
        val moodPoint = moodPoint
        if (moodPoint == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(moodPoint)
        }
        parcel.writeString(moodTypeName)
        parcel.writeString(tagString)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable requires a static CREATOR, and naming the companion CREATOR makes Kotlin expose
     * it as one.
     */
    companion object CREATOR : Parcelable.Creator<NoteDetail> {
        override fun createFromParcel(parcel: Parcel): NoteDetail {
            return NoteDetail(parcel)
        }

        /**
         * Returns an array of nulls that the caller fills in.
         */
        override fun newArray(size: Int): Array<NoteDetail?> {
            return arrayOfNulls(size)
        }
    }
}
