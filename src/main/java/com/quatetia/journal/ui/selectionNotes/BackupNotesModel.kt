/*
 * Pairs a backup's date string with its notes, forming one row of the backup list.
 */
package com.quatetia.journal.ui.selectionNotes

import com.quatetia.journal.data.dataBase.entity.Note

data class BackupNotesModel (val dateStr: String, val noteList: ArrayList<Note>)
