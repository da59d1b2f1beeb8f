/*
 * Asks for a note title, either blank for a new note or prefilled for a rename, and hands the
 * trimmed text with dialogType to the listener. A filter on the text field drops the characters .
 * $ # [ ] as they are typed and shows a toast. Saving an empty or whitespace-only title shows a
 * toast and keeps the dialog open. Touching outside does not close the dialog, and Back finishes
 * the hosting activity, so the dialog is left through Save or Cancel.
 */
package com.quatetia.journal.utils

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

import kotlinx.android.synthetic.main.dialog_note_title.view.*

class NoteTitleDialog(var dialogType: Int, var onOKClickListener: OnOKClickListener) : DialogFragment() {

    // Only the three-argument constructor sets this. The EDIT_NOTE_DIALOG branch reads it, so a
    // rename dialog must be built with that constructor or the access throws.
    private lateinit var noteTitle: String

    constructor(noteTitle: String, dialogType: Int, onOKClickListener: OnOKClickListener) : this(dialogType, onOKClickListener) {
        this.noteTitle = noteTitle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_note_title, container, false).apply {
            retainInstance = true
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Overriding onBackPressed on the dialog itself means Back finishes the whole activity
        // instead of cancelling only the dialog.
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                this@NoteTitleDialog.activity?.finish()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(false)

        // The filter returns "" to drop the incoming text and null to accept it unchanged. The
        // host activity must be a BaseActivity, or the cast throws when a blocked character is
        // typed.
        requireView().et_dialog_box.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            if (source != null && ".$#[]".contains("" + source)) {
                if (source.toString() == ".") {
                    (activity as BaseActivity).showToast(".$#[] characters not allowed!")
                } else if (source.toString() == "$") {
                    (activity as BaseActivity).showToast(".$#[] characters not allowed!")
                } else if (source.toString() == "#") {
                    (activity as BaseActivity).showToast(".$#[] characters not allowed!")
                } else if (source.toString() == "[") {
                    (activity as BaseActivity).showToast(".$#[] characters not allowed!")
                } else if (source.toString() == "]") {
                    (activity as BaseActivity).showToast(".$#[] characters not allowed!")
                }
                return@InputFilter ""
            }
            return@InputFilter null
        })

        // dialogType 0 adds a note title, 1 renames a note
        when (dialogType) {
            Constants.ADD_NOTE_DIALOG -> {
                requireView().tv_dialog_title.text = getString(R.string.add_note_title)
                requireView().et_dialog_box.hint = getString(R.string.enter_note_title)
            }

            Constants.EDIT_NOTE_DIALOG -> {
                requireView().tv_dialog_title.text = getString(R.string.rename_note)
                // Prefills the current title so a rename starts from the existing text.
                requireView().et_dialog_box.setText(noteTitle)
            }
        }

        requireView().tv_save.setOnClickListener {
            // The check and the value sent are both trimmed, so "  Trip " is saved as "Trip" and a
            // title made only of spaces is refused.
            if (requireView().et_dialog_box.text.toString().trim().isNotEmpty()) {
                onOKClickListener.onOkClick(requireView().et_dialog_box.text.toString().trim(), dialogType)
                requireView().tv_save.hideKeyboard()
                if (dialog != null)
                    dialog!!.dismiss()
            } else {
                activity?.showToast(getString(R.string.please_enter_title))
            }
        }

        // Cancel notifies the listener before dismissing, and the Back press never reaches this
        // handler.
        requireView().tv_cancel.setOnClickListener {
            onOKClickListener.onCancelClick()
            if (dialog != null)
                dialog!!.dismiss()
        }
    }

    interface OnOKClickListener {
        fun onOkClick(name: String, dialogType: Int) {}
        fun onCancelClick() {}
    }
}
