/*
 * Shows SearchPlace results as a list of address rows and reports taps back by position. The
 * adapter keeps the list it was given, so the caller changes that same list and notifies the
 * adapter to update rows. The callback gets an index that the caller resolves against the same
 * list.
 */
package com.quatetia.journal.ui.note.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quatetia.journal.R

import java.util.ArrayList

class SearchPlaceAdapter(
    private val searchPlaceList: ArrayList<SearchPlace>,
    val onRecyclerViewItemClick: OnRecyclerViewItemClick ) :
    RecyclerView.Adapter<SearchPlaceAdapter.SearchPlaceViewHolder>() {

        inner class     SearchPlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val textViewAddressSearchPlace: TextView =
            itemView.findViewById<TextView>(R.id.textViewAddressSearchPlace)


       fun bindData(searchPlace: SearchPlace){
            textViewAddressSearchPlace.text =  searchPlace.address

            // The position is read at click time, not bind time, so it stays right after rows
            // move; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener {
                onRecyclerViewItemClick.onItemClick(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPlaceViewHolder {
        return SearchPlaceViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_search_places, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SearchPlaceViewHolder, position: Int) {

        val searchPlace = searchPlaceList[position]
        holder.bindData(searchPlace)
    }

    override fun getItemCount(): Int = searchPlaceList.size
}
