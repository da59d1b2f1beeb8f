/*
 * Shows every note as a row with a checkbox and returns the ticked notes to the caller as an
 * activity result. The view model's note stream fills selectableNotesList, and each note is
 * wrapped with its own ticked flag. The adapter binds those wrappers and writes checkbox taps back
 * into them. The header toggle and the done action both read and change that same list, so it is
 * the single record of what is selected. The adapter must exist before the observer first fires.
 */
package com.quatetia.journal.ui.exportEntries

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.ExportEntries
import com.quatetia.journal.data.dataBase.entity.Note
import com.quatetia.journal.ui.selectionNotes.SelectableNoteModel
import com.quatetia.journal.utils.Constants
import com.quatetia.journal.utils.GenericAdapter
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.NotesViewModel
import java.util.Calendar
import java.util.Locale

class ExportEntriesListActivity : BaseActivity() {

    /**
     * Holds a copy of the latest emission from the view model. It is replaced in full on every
     * emission.
     */
    private val notesList = ArrayList<Note>()
    /**
     * Holds one wrapper per note, in the same order as notesList. Select-all and done read the
     * ticked state from here, not from the views.
     */
    private val selectableNotesList = ArrayList<SelectableNoteModel>()
    private lateinit var viewModel: NotesViewModel
    private lateinit var adapter: GenericAdapter<SelectableNoteModel>
    /**
     * Only the header click flips this flag. Ticking single checkboxes leaves it unchanged, so the
     * next header click is decided by this flag alone.
     */
    private var isAllSelected = false

    override fun getLayout(): Int {
        return R.layout.activity_export_list
    }

    override fun isToolbarRequired(): Boolean {
        return true
    }

    override fun setToolbarTitle(): String {
        return getString(R.string.select_entries)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[NotesViewModel::class.java]
        hideBottomNavigation()
        // The adapter is created before the observer is set up, because the observer calls
        // adapter.updateAdapter. Reversing the order would touch the lateinit adapter before it
        // has a value.
        setAdapter()
        setViewModel()
        findViewById<AppCompatTextView>(R.id.tv_activity).setOnClickListener(this@ExportEntriesListActivity)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        view?.let {
            when (it.id) {
                R.id.tv_activity -> {
                    // With no rows, the click does nothing: the flag and the label keep their
                    // current values.
                    if (selectableNotesList.size > 0) {
                        isAllSelected = !isAllSelected
                        if (isAllSelected)
                            findViewById<AppCompatTextView>(R.id.tv_activity).text = "Deselect All"
                        else
                            findViewById<AppCompatTextView>(R.id.tv_activity).text = "Select All"
                        // Every row is forced to the new shared state. Rows the user ticked by
                        // hand are overwritten, and the list is then pushed back so each checkbox
                        // rebinds.
                        for (modelItem in selectableNotesList) {
                            modelItem.isSelected = isAllSelected
                        }
                        adapter.updateAdapter(selectableNotesList)
                    }
                }
            }
        }
    }

    override fun onDoneClick() {
        val localNoteList = ArrayList<Note>()
        // Wrappers whose note is null are skipped. The result therefore holds only ticked rows
        // that carry a note.
        val filterNoteList = selectableNotesList.filter { it.isSelected }

        for (modelItem in filterNoteList) {
            val note = modelItem?.note ?: continue
            localNoteList.add(note)
        }
        if (localNoteList.size > 0) {
            val intent = Intent()
            // The caller reads the wrapped list under the "noteList" key. The result is set only
            // when at least one note was picked; otherwise the screen stays open and shows a
            // toast.
            intent.putExtra("noteList", ExportEntries(localNoteList))
            setResult(Activity.RESULT_OK, intent)
            super.onDoneClick()
        } else {
            showToast("Please choose at least one entry.")
        }
    }

    private fun setViewModel() {
        // Each emission refills notesList and the rows. Rows start unticked.
        viewModel.getAllNotes().observe(this) { allNotes ->
            notesList.clear()
            notesList.addAll(allNotes)
            selectableNotesList.clear()
            for (note in notesList) {
                selectableNotesList.add(SelectableNoteModel(note, false))
            }
            adapter.updateAdapter(selectableNotesList)
        }
    }

    private fun setAdapter() {
        val localList = ArrayList<SelectableNoteModel>()
        // The adapter starts on an empty list, and the observer supplies the real rows later.
        adapter = object : GenericAdapter<SelectableNoteModel>(localList, R.layout.rv_item_selectable_note) {

            override fun onBindData(holder: RecyclerView.ViewHolder, item: SelectableNoteModel) {
                // If the note has no modifiedDate, the calendar stays at the current moment and
                // time stays empty. The label then shows today's date followed by "at" and nothing
                // after it.
                val calendar = Calendar.getInstance()

                var time = ""
                item.note?.modifiedDate?.let {
                    calendar.time = Constants.format.parse(it)!!
                    time = Constants.timeFormat.format(Constants.format.parse(it)!!)
                }
                val month: String? = calendar.getDisplayName(
                    Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                // Builds text in the form "<full month name in the default locale> <day>,<year>".
                // For example, with month name M, day 7 and year Y, the label reads "Last Modified
                // on M 7,Y at <time>".
                val date = "$month ${calendar.get(Calendar.DAY_OF_MONTH)}"
                val year = calendar.get(Calendar.YEAR)

                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_title_note_by_date).text = item.note?.title
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_modified_at_note_by_date).text =
                    "Last Modified on $date,$year at $time"

                // The box is set from the model before the listener is attached. A click listener
                // fires only on user taps, so this programmatic set does not write back.
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.cb_is_selected).isChecked = item.isSelected
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.cb_is_selected).setOnClickListener {
                    // The new checked state is copied into the model so that onDoneClick and
                    // select-all can see it.
                    item.isSelected = holder.itemView.findViewById<AppCompatCheckBox>(R.id.cb_is_selected).isChecked
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_export_list).adapter = adapter
    }
}
