/*
 * Shows a dialog with sync, fetch and cancel choices, reports sync and fetch to the listener
 * passed to its constructor, and closes after any choice. The view is inflated from
 * dialog_sync_fetch, and click listeners are attached in onViewCreated, once requireView can
 * return that view. onClick matches the tapped view against each text view by identity.
 */
package com.quatetia.journal.ui.syncQuotes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.quatetia.journal.R

class SyncFetchQuotesDialog(val listener: SyncFetchDialogListener? = null) : DialogFragment(),
    View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the framework restores (rotation, process restart) has lost its caller's
        // listener, so it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_sync_fetch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setListeners()
    }

    /**
     * Each listener call runs before dismiss, so the caller acts while the dialog is still
     * attached.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_sync) -> {
                listener?.onSyncClicked()
                this.dismiss()
            }

            requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_fetch) -> {
                listener?.onFetchClicked()
                this.dismiss()
            }

            requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_cancel) -> {
                this.dismiss()
            }
        }
    }

    private fun setListeners() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_cancel).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_fetch).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_sync).setOnClickListener(this)
    }

    /**
     * The caller implements this interface. Cancel reports nothing, so only these two outcomes
     * reach the caller.
     */
    interface SyncFetchDialogListener {
        fun onSyncClicked()
        fun onFetchClicked()
    }
}
