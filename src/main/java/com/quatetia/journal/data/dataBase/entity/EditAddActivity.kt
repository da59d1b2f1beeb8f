package com.quatetia.journal.data.dataBase.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * A user-made activity (name and icon name), kept in the activity table and handed between the
 * activity screens as a Parcelable.
 */
@Parcelize
@Entity(tableName = "activity")
class EditAddActivity(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var activityName: String? = null,
    var activityIcon: String? = null
) : Parcelable
