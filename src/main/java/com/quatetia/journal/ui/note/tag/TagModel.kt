/*
 * Holds a tag title and whether it is currently selected.
 */
package com.quatetia.journal.ui.note.tag

data class TagModel(
    val tagTitle: String,
    var isSelected: Boolean
)
