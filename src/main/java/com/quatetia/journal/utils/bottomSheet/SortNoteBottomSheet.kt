/*
 * Shows a bottom sheet that lets the user sort notes by name or by date. onCreate picks the dialog
 * style from themeType, onViewCreated wires the two sort labels to this fragment as their click
 * handler, and onClick passes the choice to the listener and then closes the sheet.
 */
package com.quatetia.journal.utils.bottomSheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.quatetia.journal.R
import com.quatetia.journal.utils.listeners.SortNoteListener
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SortNoteBottomSheet(
    var listener: SortNoteListener? = null,
    var themeType: String = ""
) :
    BottomSheetDialogFragment(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy rebuilt by the system has lost its caller's listener, so it closes.
        if (listener == null) dismiss()
        // Any other themeType keeps the default dialog style; setStyle has to run here, before the
        // dialog is built, to take effect.
        if (themeType == "light")
            setStyle(STYLE_NORMAL, R.style.BottomSheetDialogLightTheme)
        else if (themeType == "dark")
            setStyle(STYLE_NORMAL, R.style.BottomSheetDialogDarkTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.layout_sort_note, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listeners()
    }

    /**
     * requireView works only after onCreateView has returned a view, which is why this is called
     * from onViewCreated.
     */
    private fun listeners() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_sort_by_name)
            .setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_sort_by_date)
            .setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Any other view id is ignored, and with no listener a tap only closes the sheet.
        when (v?.id) {
            R.id.tv_sort_by_name -> {
                listener?.sortByName()
                dismiss()
            }
            R.id.tv_sort_by_date -> {
                listener?.sortByDate()
                dismiss()
            }
        }
    }
}
