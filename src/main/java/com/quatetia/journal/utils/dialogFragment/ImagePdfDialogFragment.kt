/*
 * Shows a dialog with no title that offers two choices, image or PDF, and reports the choice
 * through ItemClickListener before closing. onCreateDialog builds a full-width dialog window.
 * onCreateView supplies the image_pdf_dialog layout, which becomes what the dialog shows.
 * onViewCreated wires the two text views to the listener. The listener lives only in a constructor
 * field, so only the instance the caller built has one.
 */
package com.quatetia.journal.utils.dialogFragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity

/**
 * The listener is nullable and every call on it uses a safe call, so without one a tap just closes
 * the dialog.
 */
class ImagePdfDialogFragment(var activity: BaseActivity? = null,private var itemClickListener: ItemClickListener? = null) : DialogFragment() {
    interface ItemClickListener {
        fun onImageClick()
        fun onPdfClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy rebuilt by the system has lost its caller's listener, so it closes.
        if (itemClickListener == null) dismiss()
    }

    /**
     * The empty ConstraintLayout only gives the window something to size; the fragment's view from
     * onCreateView is what the user sees.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = ConstraintLayout(requireContext())
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        // Stretches the window to the screen width while its height follows the content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      return inflater.inflate(R.layout.image_pdf_dialog,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener runs before the dismiss, so the caller gets the choice even though the
        // dialog closes right after.
        requireView().findViewById<AppCompatTextView>(R.id.tv_image).setOnClickListener {
            itemClickListener?.onImageClick()
            dialog?.dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_pdf).setOnClickListener {
            itemClickListener?.onPdfClick()
            dialog?.dismiss()
        }
    }
}
