/*
 * Lists backups in a RecyclerView with one row per BackupNotesModel, showing its formatted date
 * and note count. Tapping a row reports only its adapter position, so the listener looks the
 * backup up in the same list.
 */
package com.quatetia.journal.ui.selectionNotes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.utils.Constants
import kotlinx.android.synthetic.main.rv_item_backup_list.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BackupSelectionAdapter(val list: ArrayList<BackupNotesModel>, val listener: OnBackupItemClickListener): RecyclerView.Adapter<BackupSelectionAdapter.BackupHolder>() {
    inner class BackupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while a row is being removed or not yet laid
                // out, and that value is passed on as is.
                listener.onBackupClick(adapterPosition)
            }
        }

        /**
         * The date string must match the pattern exactly, otherwise parse throws ParseException.
         * The US locale keeps the English day and AM/PM tokens parseable on any device.
         */
        fun bind(item: BackupNotesModel) {
            val cal = Calendar.getInstance()
            val format = SimpleDateFormat(
                "EEE yyyy-MM-dd 'at' hh:mm a",
                Locale.US
            )
            cal.time = format.parse(item.dateStr)!!
            val timeFormatted = Constants.timeFormat.format(
                format.parse(item.dateStr)!!
            )
            // The month name uses the device locale, while the day and year come from the same
            // parsed Calendar.
            val dateFormatted = "${
                cal.getDisplayName(
                    Calendar.MONTH,
                    Calendar.LONG,
                    Locale.getDefault()
                )
            } ${cal[Calendar.DAY_OF_MONTH]}"

            val year = cal[Calendar.YEAR]
            // No space follows the comma, giving for example "March 5,<year> at <time>".
            itemView.tv_backup_date.text = "$dateFormatted,$year at $timeFormatted"
            itemView.tv_entries_count.text = "${item.noteList.size}"
        }
    }

    interface OnBackupItemClickListener{
        fun onBackupClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackupHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rv_item_backup_list, parent, false)
        return BackupHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: BackupHolder, position: Int) {
        holder.bind(list[position])
    }

}
