/*
 * Shows Mood entries in a RecyclerView as single text rows and reports taps and long presses to an
 * OnMoodClick set through setListener. Rows whose type equals MOODS are left-aligned, have no icon
 * and ignore taps. Rows of any other type are centered, get a top icon and forward taps. Long
 * presses forward only when the entry's isEdit is true. updateAdapter refills the held list in
 * place and redraws every row.
 */
package com.quatetia.journal.ui.note.mood

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.Mood
import com.quatetia.journal.utils.setMoodTopIcon

class MoodAdapter(var list: ArrayList<Mood>) :
    RecyclerView.Adapter<MoodAdapter.TextViewHolder>() {

    companion object {
        const val VIEW_TEXT = 1
        const val VIEW_TEXT_WITH_ICON = 2
        const val HEADER = 3
        const val MOODS = 1
    }

    /**
     * Stays null until setListener runs, so taps before that do nothing.
     */
    private var listener: OnMoodClick? = null

    inner class TextViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The click lambdas capture this bind position and read list at that index when clicked.
         */
        fun bind(position: Int) {
            val textView = itemView.findViewById<AppCompatTextView>(R.id.tv_custom_mood)
            textView.text = list[position].moodName
            // Gravity is set in both branches because a reused view may still carry the other
            // alignment.
            if (list[position].type != MOODS) {
                textView.gravity = Gravity.CENTER
                textView.setMoodTopIcon(
                    iconName = list[position].moodIconName,
                    color = list[position].moodIconColor
                )
            } else {
                textView.gravity = Gravity.START
            }

            textView.setOnClickListener {
                if (list[position].type != MOODS) {
                    listener?.onMoodClick(
                        list[position]
                    )
                }
            }
            // isEdit is nullable, and `!!` throws NullPointerException when it is null.
            if (list[position].isEdit!!) {
                textView.setOnLongClickListener {
                    listener?.openDialog(list[position])
                    true
                }
            } else {
                // Recycled views must not keep the edit action of a previous item
                textView.setOnLongClickListener(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder {
        val view: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_mood_list, parent, false)
        return TextViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun updateAdapter(list: ArrayList<Mood>) {
        // Refills the list object passed to the constructor rather than replacing it, so that
        // object's contents change too.
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1, the value of MOODS, gives VIEW_TEXT. Any other type, such as 2, gives
        // VIEW_TEXT_WITH_ICON. Both inflate the same layout.
        return when (list[position].type) {
            MOODS -> {
                VIEW_TEXT
            }
            else -> {
                VIEW_TEXT_WITH_ICON
            }
        }
    }

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
        holder.bind(position)
    }

    fun setListener(listener: OnMoodClick) {
        this.listener = listener
    }

    interface OnMoodClick {
        fun onMoodClick(mood: Mood)
        fun openDialog(mood: Mood)
    }
}
