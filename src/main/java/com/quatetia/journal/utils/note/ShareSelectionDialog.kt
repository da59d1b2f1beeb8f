/*
 * Offers two share choices, PDF or image, reports the tapped one to the listener given at
 * construction, and then closes. The layout is inflated in onCreateView, and the two handlers are
 * wired in onViewCreated.
 */
package com.quatetia.journal.utils.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R

class ShareSelectionDialog(var listener: OnShareSelectionClickListener) : DialogFragment() {
    interface OnShareSelectionClickListener {
        fun onPdfShareClick()
        fun onImageShareClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_share, container, false)
        // Retaining the instance keeps the constructor-passed listener across configuration
        // changes.
        retainInstance = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener runs before dismiss, and the safe call skips dismissing when no dialog
        // exists.
        requireView().findViewById<AppCompatTextView>(R.id.tv_share_pdf).setOnClickListener {
            listener.onPdfShareClick()
            dialog?.dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_share_image).setOnClickListener {
            listener.onImageShareClick()
            dialog?.dismiss()
        }
    }
}
