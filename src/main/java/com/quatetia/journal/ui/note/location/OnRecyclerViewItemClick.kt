/*
 * Callback for a tapped list row, given that row's adapter position.
 */
package com.quatetia.journal.ui.note.location

interface OnRecyclerViewItemClick {
    fun onItemClick(value: Int)
}
