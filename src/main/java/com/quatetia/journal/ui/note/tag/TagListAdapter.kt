/*
 * Shows the tag list one row per tag, marking selected rows with an accent icon. Row taps are
 * forwarded with the row's position to the listener, which in TagActivity flips the entry and
 * calls updateAdapter to redraw everything.
 */
package com.quatetia.journal.ui.note.tag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.TagEntity

class TagListAdapter(private var tagList: ArrayList<TagEntity>, val listener: OnTagItemClickListener) :
    RecyclerView.Adapter<TagListAdapter.TagHolder>() {

    interface OnTagItemClickListener {
        fun onTagClick(position: Int, tag: View)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder {
        val tagView =
            LayoutInflater.from(parent.context).inflate(R.layout.rv_item_tag_list, parent, false)
        return TagHolder(tagView)
    }

    override fun getItemCount(): Int = tagList.size

    override fun onBindViewHolder(holder: TagHolder, position: Int) = holder.bindTag(tagList[position])

    /**
     * Swaps the reference and redraws every row; TagActivity passes the same list it handed in, so
     * this acts as a full refresh.
     */
    fun updateAdapter(tagList: ArrayList<TagEntity>) {
        this.tagList = tagList
        notifyDataSetChanged()
    }

    inner class TagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Set once per holder; adapterPosition is read at tap time, so a recycled holder
            // reports its current row.
            itemView.setOnClickListener {
                listener.onTagClick(
                    adapterPosition,
                    itemView.findViewById<AppCompatTextView>(R.id.tv_tag_icon)
                )
            }
        }

        fun bindTag(item: TagEntity) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_tag_title).text = item.tagTitle

            // Select or Unselect Tag
            if (item.isSelected)
                // Both branches set the icon because holders are reused, and a row left accented
                // would otherwise stay marked.
                itemView.findViewById<AppCompatTextView>(R.id.tv_tag_icon).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_tag_accent,
                    0,
                    0,
                    0
                )
            else
                itemView.findViewById<AppCompatTextView>(R.id.tv_tag_icon)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag, 0, 0, 0)
        }

    }

}
