/*
 * Wraps a note with a mutable checked flag for the selection list.
 */
package com.quatetia.journal.ui.selectionNotes

import com.quatetia.journal.data.dataBase.entity.Note

data class SelectableNoteModel(val note: Note? = null, var isSelected: Boolean)
