/*
 * RecyclerView adapter for picture hits. Each cell loads its hit's web-format URL with Picasso and
 * reports taps to the listener. The list grows through updateAdapter as pages arrive and empties
 * through clearAdapter, and both refresh the whole grid.
 */
package com.quatetia.journal.utils.pixabay

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_pixabay_pictures.view.*

class PixabayAdapter(
    var pixabayPicturesList: ArrayList<Hits>,
    var listener: OnPixabayItemClickListener
) : RecyclerView.Adapter<PixabayAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs again each time a holder is recycled: it reloads the image and sets a new click
         * listener, so a tap reports the hit now shown.
         */
        fun bind(hit: Hits) =
            with(itemView) {

                val uri = Uri.parse(hit.webformatURL)

                Picasso.with(img_pixabay_picture.context).load(uri).into(img_pixabay_picture)

                img_pixabay_picture.setOnClickListener {
                    listener.onItemClick(hit)
                }
            }
    }

    interface OnPixabayItemClickListener {

        fun onItemClick(hit: Hits)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PixabayAdapter.ViewHolder {

        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pixabay_pictures, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        return pixabayPicturesList.size
    }

    override fun onBindViewHolder(holder: PixabayAdapter.ViewHolder, position: Int) =
        holder.bind(pixabayPicturesList[position])

    // Adds the new hits to the held list instead of swapping it; the parameter has the same name
    // as the property, so the property needs this.
    fun updateAdapter(pixabayPicturesList: ArrayList<Hits>) {

        this.pixabayPicturesList.addAll(pixabayPicturesList)
        // Redraws every cell, not only the appended range.
        notifyDataSetChanged()
    }

    // Leaves zero items, so a new search starts on an empty grid.
    fun clearAdapter() {

        pixabayPicturesList.clear()
        notifyDataSetChanged()
    }
}
