/*
 * Lets Room keep a list of NoteDetail in one column by turning it into a JSON string with Gson and
 * back; a null list and a null string map to each other.
 */
package com.quatetia.journal.utils

import com.quatetia.journal.data.dataBase.entity.NoteDetail
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NoteDetailConverter {

    @TypeConverter
    fun fromNoteDetailArrayList(noteDetail: ArrayList<NoteDetail>?): String? {
        if (noteDetail == null) {
            return null
        }
        val gson = Gson()
        // The TypeToken keeps NoteDetail as the element type, so reading back builds NoteDetail
        // objects instead of untyped maps.
        val type = object : TypeToken<ArrayList<NoteDetail>>() {}.type
        return gson.toJson(noteDetail, type)
    }

    @TypeConverter
    fun toNoteDetailArrayList(noteDetailString: String?): ArrayList<NoteDetail>? {
        if (noteDetailString == null) {
            return null
        }
        val gson = Gson()
        val type = object : TypeToken<ArrayList<NoteDetail>>() {}.type
        return gson.fromJson(noteDetailString, type)
    }
}
