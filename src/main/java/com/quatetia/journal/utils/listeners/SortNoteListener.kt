/*
 * Callbacks asking the implementer to sort notes by name or by date.
 */
package com.quatetia.journal.utils.listeners

interface SortNoteListener {

    fun sortByName()
    fun sortByDate()
}
