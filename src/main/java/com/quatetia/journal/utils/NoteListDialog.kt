/*
 * Offers edit, change-date and delete actions for a note. Each tap forwards to the listener and
 * then dismisses the dialog. The secondary constructor sets screenType, which decides which
 * actions stay visible once the handlers are set up; the primary constructor leaves screenType at
 * -1, so all three actions show.
 */
package com.quatetia.journal.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.quatetia.journal.R

import kotlinx.android.synthetic.main.dialog_note_list.view.*

class NoteListDialog(var listener: OnOKClickListener) : DialogFragment() {

    // -1 matches neither branch in onViewCreated, so no action is hidden.
    private var screenType = -1

    constructor(screenType: Int, onSelectionClickListener: OnOKClickListener) : this(
        onSelectionClickListener
    ) {
        this.screenType = screenType
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_note_list, container, false).apply {
            retainInstance = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().img_edit_note_list.setOnClickListener {
            listener.onEditClick()
            // Dismissing comes after the callback, so the listener runs while the dialog is still
            // showing.
            if (dialog != null)
                dialog!!.dismiss()
        }
        requireView().img_change_date_note_list.setOnClickListener {
            listener.onChangeDateClick()
            if (dialog != null)
                dialog!!.dismiss()
        }
        requireView().img_delete_note_list.setOnClickListener {
            listener.onDeleteClick()
            if (dialog != null)
                dialog!!.dismiss()
        }

        // screenType 1 offers only deletion, screenType 2 hides the date change option
        if (screenType == 1) {
            // For screenType 1 only the delete action is left, and the title is changed to match.
            requireView().tv_note_list_title.text = getString(R.string.delete_item)
            requireView().img_edit_note_list.hide()
            requireView().img_change_date_note_list.hide()
        } else if (screenType == 2) {
            requireView().img_change_date_note_list.hide()
        }
    }

    // All three methods have empty default bodies, so a caller overrides only the actions its
    // screen shows; for example, a screenType 1 caller needs only onDeleteClick.
    interface OnOKClickListener {
        fun onEditClick() {}
        fun onChangeDateClick() {}
        fun onDeleteClick() {}
    }
}
