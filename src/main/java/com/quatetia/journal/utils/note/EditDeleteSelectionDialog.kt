/*
 * Shows a small action menu for one item with edit, delete, color and move entries, and chooses
 * which entries appear from a screen type number given at construction. The secondary constructor
 * stores the screen type, onViewCreated reads it once to set visibility, and then click handlers
 * are wired that forward a tap to the listener and close the menu. The inflated layout must
 * contain every view id looked up here, because each findViewById result is used as non-null.
 */
package com.quatetia.journal.utils.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.makeInvisible
import com.quatetia.journal.utils.makeVisible

/**
 * The primary constructor leaves screenType at 0, which matches no branch in onViewCreated, so
 * every entry keeps the visibility it has in the layout.
 */
class EditDeleteSelectionDialog(private val onSelectionClickListener: OnSelectionClickListener) :
    DialogFragment() {

    private var screenType = 0

    /**
     * Every method has an empty default body, so a caller overrides only the actions its screen
     * shows; a tap on an action that is not overridden still dismisses the dialog.
     */
    interface OnSelectionClickListener {
        fun onEditClick() {}
        fun onDeleteClick() {}
        fun onColorClick() {}
        fun onMoveClick() {}
    }

    constructor(screenType: Int, onSelectionClickListener: OnSelectionClickListener) : this(
        onSelectionClickListener
    ) {
        this.screenType = screenType
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_edit_delete, container, false)
        // Keeping the instance across configuration changes keeps the listener and screenType
        // attached to the dialog, since both arrive only through the constructor.
        retainInstance = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show only the actions that apply to the current screen type
        when (screenType) {
            1 -> {
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_text_view).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move_text_view).makeGone()
            }

            2 -> {
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder).makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_text_view).makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move_text_view).makeGone()
            }
            3 -> {
                // Invisible rather than gone keeps the space of the color entries in the layout,
                // unlike the gone used in the other branches.
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder).makeInvisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_text_view).makeInvisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move).makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move_text_view).makeVisible()
            }
            // Hides the color, edit and move entries and sets a delete title, leaving delete as
            // the only action.
            4 -> {
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_text_view).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_edit_sub_folder).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_edit_text_view).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move_text_view).makeGone()

                val dialogTitle =
                    requireView().findViewById<AppCompatTextView>(R.id.tv_selection_dialog_title)
                dialogTitle.text = getString(R.string.delete_item)
            }
            // The when picks the first matching branch, so if Constants.EDIT_DELETE equals 1, 2, 3
            // or 4, that earlier branch runs instead of this one. Here edit and delete are set
            // visible explicitly rather than relying on the layout.
            Constants.EDIT_DELETE -> {
                requireView().findViewById<AppCompatTextView>(R.id.dialog_edit_sub_folder).makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_edit_text_view)
                    .makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_delete_sub_folder)
                    .makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_delete_text_view)
                    .makeVisible()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_color_text_view).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move).makeGone()
                requireView().findViewById<AppCompatTextView>(R.id.dialog_move_text_view).makeGone()
            }
        }

        // Each handler calls the listener before dismissing, so the callback runs while the dialog
        // is still showing. The dialog is null when the fragment is not shown as a dialog, and the
        // safe call then leaves it open. Handlers are also attached to entries that a branch above
        // hid.
        requireView().findViewById<AppCompatTextView>(R.id.dialog_edit_sub_folder).setOnClickListener {
            onSelectionClickListener.onEditClick()
            dialog?.dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.dialog_delete_sub_folder)
            .setOnClickListener {
                onSelectionClickListener.onDeleteClick()
                dialog?.dismiss()
            }
        requireView().findViewById<AppCompatTextView>(R.id.dialog_color_sub_folder)
            .setOnClickListener {
                onSelectionClickListener.onColorClick()
                dialog?.dismiss()
            }
        requireView().findViewById<AppCompatTextView>(R.id.dialog_move).setOnClickListener {
            onSelectionClickListener.onMoveClick()
            dialog?.dismiss()
        }
    }
}
