/*
 * Shows ColorModel entries in a RecyclerView, each as a swatch with a check mark that is visible
 * only when the entry is selected. The adapter never changes selected itself: a click only reports
 * the row position to the listener, and the marks change once the list is rebound, for example
 * through updateAdapter.
 */
package com.quatetia.journal.ui.changeColors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.utils.makeGone
import com.quatetia.journal.utils.makeVisible

class CustomColorAdapter(
    var colorList: ArrayList<ColorModel>,
    val listener: OnColorClickListener
) : RecyclerView.Adapter<CustomColorAdapter.ColorHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_color, parent, false)
        return ColorHolder(view)
    }

    override fun getItemCount(): Int {
        return colorList.size
    }

    override fun onBindViewHolder(holder: ColorHolder, position: Int) {
        val item = colorList[position]
        holder.bind(item)
    }

    /**
     * The list is kept by reference, so flags changed in place and passed back here are redrawn,
     * since notifyDataSetChanged rebinds every row.
     */
    fun updateAdapter(colorList: ArrayList<ColorModel>) {
        this.colorList = colorList
        notifyDataSetChanged()
    }

    inner class ColorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is RecyclerView.NO_POSITION if the holder has no current
                // position, so indexing colorList with it needs a check first.
                listener.onColorClick(adapterPosition)
            }
        }

        fun bind(color: ColorModel) {
            with(itemView) {
                findViewById<AppCompatImageView>(R.id.img_color).setBackgroundColor(color.color)
                // Both branches are needed because holders are reused and a recycled view keeps
                // the mark visibility of its previous item.
                if (color.selected) {
                    findViewById<AppCompatImageView>(R.id.tv_checked_color).makeVisible()
                } else {
                    findViewById<AppCompatImageView>(R.id.tv_checked_color).makeGone()
                }
            }
        }
    }

    interface OnColorClickListener {
        fun onColorClick(position: Int)
    }
}
