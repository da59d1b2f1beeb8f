/*
 * Shows themes in a RecyclerView where fixed rows act as section titles and every other row shows
 * a theme name with five color swatches. getItemViewType and onBindViewHolder pick title rows by
 * the same hard-coded positions, so each bind receives the holder type created for it. Clicks and
 * long clicks on theme rows reach the listener as indexes into themesList, with title rows
 * counted.
 */
package com.quatetia.journal.ui.changeColors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.data.dataBase.entity.ThemeModel

class ChangeThemeAdapter(
    var themesList: ArrayList<ThemeModel>,
    val listener: OnThemeItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type 0 comes from getItemViewType for rows 0, 2 and 9; any other value inflates a theme
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.rv_item_theme_title, parent, false)
            TitleHolder(view)
        } else {
            val view = inflater.inflate(R.layout.rv_item_theme, parent, false)
            ThemeHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return themesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // These positions must match getItemViewType, otherwise the cast below receives the other
        // holder type and throws ClassCastException.
        if (position == 0 || position == 2 || position == 9) {
            val titleHolder = holder as TitleHolder
            // A title row uses only the themeTitle of its ThemeModel.
            titleHolder.bind(themesList[position].themeTitle)
        } else {
            val themeHolder = holder as ThemeHolder
            val item = themesList[position]
            themeHolder.bind(item)
        }
    }


    /**
     * The given list itself is kept, not a copy, and notifyDataSetChanged rebinds every visible
     * row.
     */
    fun updateAdapter(newThemesList: ArrayList<ThemeModel>) {
        this.themesList = newThemesList
        notifyDataSetChanged()
    }

    // Rows 0, 2 and 9 are section titles, all others are themes
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == 2 || position == 9) {
            0
        } else {
            1
        }
    }

    inner class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: String) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.tv_title).text = title
            }
        }
    }

    inner class ThemeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition counts title rows too, so it indexes themesList directly; it is
                // RecyclerView.NO_POSITION while the holder has no current position, such as
                // during a data change.
                listener.onThemeClick(adapterPosition)
            }
            itemView.setOnLongClickListener {
                listener.onThemeLongClick(adapterPosition)
                // Returning true consumes the long click, so no regular click follows it.
                return@setOnLongClickListener true
            }
        }

        fun bind(item: ThemeModel) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.tv_theme_title).text = item.themeTitle
                // All five colors must be non-null; a null color throws NullPointerException here.
                findViewById<AppCompatImageView>(R.id.img_color_1).setBackgroundColor(item.color1!!)
                findViewById<AppCompatImageView>(R.id.img_color_2).setBackgroundColor(item.color2!!)
                findViewById<AppCompatImageView>(R.id.img_color_3).setBackgroundColor(item.color3!!)
                findViewById<AppCompatImageView>(R.id.img_color_4).setBackgroundColor(item.color4!!)
                findViewById<AppCompatImageView>(R.id.img_color_5).setBackgroundColor(item.color5!!)
            }
        }
    }

    interface OnThemeItemClickListener {
        fun onThemeClick(position: Int)
        fun onThemeLongClick(position: Int)
    }
}
