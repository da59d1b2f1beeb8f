/*
 * Dialog that lets the user pick one category from the list it was given and hands it to a
 * CategoryDialogListener. CategoryAdapter reports each checkbox change through onCategorySelected.
 * On a check, that method clears every other flag, so at most one model stays selected, and then
 * redraws the list. Apply passes the first selected model to the listener and closes, or shows a
 * toast when none is selected; Cancel only closes. Models are changed in place, so the caller's
 * list holds the new flags.
 */
package com.quatetia.journal.ui.quotesCategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.utils.showToast

class CategoryDialog(
    val list: ArrayList<CategoryQuoteModel> = arrayListOf(), val listener: CategoryDialogListener? = null
) : DialogFragment(), View.OnClickListener, CategoryAdapter.OnCategorySelected {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the framework restores (rotation, process restart) has lost its caller's list
        // and listener, so it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.dialog_category_selection, container, false)

    }

    private lateinit var adapter: CategoryAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        setListeners()

        // The dialog passes itself as the listener and shares the same list instance, so the flags
        // changed here are what the adapter draws.
        adapter = CategoryAdapter(list, this)
        requireView().findViewById<RecyclerView>(R.id.rv_category).adapter = adapter
    }


    private fun setListeners() {
        requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_apply).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_cancel).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        if (v == requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_apply))
        {
            var isItemSelected = false
            for (item in list) {
                if (item.isSelected)
                {
                    listener?.onCategorySelected(item)
                    isItemSelected = true
                    dismiss()
                    break
                }
            }
            if (!isItemSelected)
            {
                (context ?: return).showToast("Please select one option!")
            }

        } else if (v == requireView().findViewById<AppCompatTextView>(R.id.tv_dialog_cancel)) {
           dismiss()
        }

    }

    /**
     * Example with three rows: if row 1 is checked and the user checks row 2, all flags go false
     * and then row 2 goes true. Unchecking row 2 afterwards leaves none selected.
     */
    override fun onCategorySelected(position: Int, isChecked: Boolean) {
        if (isChecked) {
            for (item in list) {
                item.isSelected = false
            }
            list[position].isSelected = isChecked
        } else {
            list[position].isSelected = isChecked
        }

        // Refresh posted so it doesn't run while the list is handling the check change
        requireView().findViewById<RecyclerView>(R.id.rv_category).post {
            adapter.updateAdapter(list)
        }

    }

    interface CategoryDialogListener
    {
        fun onCategorySelected(selectedItem: CategoryQuoteModel)
    }
}
