/*
 * Shows a list of ColorModel entries as color swatches and reports a swatch tap to an
 * OnItemClickListener with the entry's color resource id and its position. updateAdapter replaces
 * the whole list and redraws every row, which is how selection changes become visible.
 */
package com.quatetia.journal.utils.color

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R

class ColorDialogAdapter(
    var listener: OnItemClickListener,
    var colorList: ArrayList<ColorModel>
) : RecyclerView.Adapter<ColorDialogAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_color, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = colorList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val colorModel = colorList[position]
        holder.bindItem(colorModel)
        // Rows are never reused, so a check mark shown on one row cannot appear on another;
        // bindItem only ever makes the mark visible and never hides it.
        holder.setIsRecyclable(false)
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    fun updateAdapter(
        newColorList: ArrayList<ColorModel>
    ) {
        colorList = newColorList
        // Rebinding every row lets both the newly and the previously selected swatch redraw.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(color: ColorModel) {
            if (color.isSelected) {
                itemView.findViewById<AppCompatImageView>(R.id.tv_checked_color).visibility =
                    View.VISIBLE
            }

            // ColorModel.color holds a color resource id, which ContextCompat resolves to the
            // actual color value for the background.
            itemView.findViewById<AppCompatImageView>(R.id.img_color).setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    color.color
                )
            )
            itemView.findViewById<AppCompatImageView>(R.id.img_color).setOnClickListener {
                // Passes the resource id, not the resolved color, along with the row's position at
                // tap time.
                listener.onColorItemClick(
                    color.color,
                    adapterPosition
                )
            }
        }
    }

    interface OnItemClickListener {
        fun onColorItemClick(color: Int, position: Int)
    }
}
