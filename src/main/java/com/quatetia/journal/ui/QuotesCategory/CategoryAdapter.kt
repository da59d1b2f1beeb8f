/*
 * Shows each category as a checkbox in a RecyclerView, ticked from the model's isSelected flag.
 * Every check change is passed to OnCategorySelected with the row's position. The owner then
 * changes the models and passes the list back through updateAdapter to redraw.
 */
package com.quatetia.journal.ui.quotesCategory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R

class CategoryAdapter(
    var list: ArrayList<CategoryQuoteModel>, val listener: OnCategorySelected
) : RecyclerView.Adapter<CategoryAdapter.CategoryHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
        return CategoryHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_item_category_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
        // Holders are never recycled, so a listener attached in bind stays with its own row and is
        // never reused for another item.
        holder.setIsRecyclable(false)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun updateAdapter(list: ArrayList<CategoryQuoteModel>) {
        this.list = list
        notifyDataSetChanged()
    }

    inner class CategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: CategoryQuoteModel) {
            itemView.findViewById<AppCompatCheckBox>(R.id.cb_category_select).text = item.category
            itemView.findViewById<AppCompatCheckBox>(R.id.cb_category_select).isChecked = item.isSelected

            // adapterPosition is read when the box is toggled, so the listener gets the row's
            // current position, not the one from bind time.
            itemView.findViewById<AppCompatCheckBox>(R.id.cb_category_select).setOnCheckedChangeListener { _, isChecked ->
                listener.onCategorySelected(adapterPosition, isChecked)
            }
        }
    }

    interface OnCategorySelected {
        fun onCategorySelected(position: Int, isChecked: Boolean)
    }
}
