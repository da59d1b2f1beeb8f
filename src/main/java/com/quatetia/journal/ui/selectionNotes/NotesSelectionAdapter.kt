/*
 * Lists notes as rows with a title, a modified date and a checkbox. Each checkbox change reports
 * the row's position and state to the listener, which is expected to update the model.
 * updateAdapter swaps in a new list and redraws every row.
 */
package com.quatetia.journal.ui.selectionNotes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.utils.Constants
import kotlinx.android.synthetic.main.rv_item_selectable_note.view.*
import java.util.Calendar
import java.util.Locale

class NotesSelectionAdapter(
    var list: ArrayList<SelectableNoteModel>,
    val listener: OnNoteItemSelectListener
) :
    RecyclerView.Adapter<NotesSelectionAdapter.NoteHolder>() {

    interface OnNoteItemSelectListener {
        fun onNoteSelected(position: Int, isSelected: Boolean)
    }

    inner class NoteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {

            // Setting isChecked in bind also fires this listener whenever the value changes, so
            // rebinding a recycled row reports the new item's stored state for its position.
            itemView.cb_is_selected.setOnCheckedChangeListener { _, isChecked ->
                listener.onNoteSelected(adapterPosition, isChecked)
            }
        }

        fun bind(item: SelectableNoteModel) {
            // The title is null when the model holds no note.
            itemView.tv_title_note_by_date.text = item.note?.title
            val cal = Calendar.getInstance()
            val timeFormatted: String
            val dateFormatted: String
            val modifiedDate = item.note?.modifiedDate
            // With no modified date, cal keeps the current time, so the row shows today's month,
            // day and year with an empty time after " at ".
            if (modifiedDate != null) {
                // Constants.format must match the stored string, otherwise parse throws
                // ParseException.
                cal.time =
                    Constants.format.parse(modifiedDate)!!
                timeFormatted = Constants.timeFormat.format(
                    Constants.format.parse(modifiedDate)!!
                )


            } else {
                timeFormatted = ""
            }

            dateFormatted = "${
                cal.getDisplayName(
                    Calendar.MONTH,
                    Calendar.LONG,
                    Locale.getDefault()
                )
            } ${cal[Calendar.DAY_OF_MONTH]}"

            val year = cal[Calendar.YEAR]

            itemView.tv_modified_at_note_by_date.text = "$dateFormatted,$year at $timeFormatted"
            itemView.cb_is_selected.isChecked = item.isSelected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rv_item_selectable_note, parent, false)
        return NoteHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: NoteHolder, position: Int) {
        holder.bind(list[position])
    }
    fun updateAdapter(list: ArrayList<SelectableNoteModel>){
        // The caller's list is stored by reference, and notifyDataSetChanged rebinds every visible
        // row.
        this.list=list
        notifyDataSetChanged()
    }


}
