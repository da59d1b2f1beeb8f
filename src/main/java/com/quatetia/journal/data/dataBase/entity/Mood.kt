/*
 * Room row for the mood table that is also Parcelable. Every column is nullable and defaults to
 * null.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "mood")
class Mood(
    @PrimaryKey
    var id: Int? = null,
    var moodName: String? = null,
    var moodIconName: String? = null,
    var moodIconColor: Int? = null,
    var moodPoint: Int? = null,
    val type: Int? = null,
    var typeName: String? = null,
    var isEdit: Boolean? = null
) : Parcelable
