/*
 * Wraps an optional list of notes so it can be parcelled.
 */
package com.quatetia.journal.data.dataBase.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ExportEntries(
    var noteList: ArrayList<Note>? = null,
) : Parcelable
