package com.quatetia.journal.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One-layout RecyclerView adapter: every row inflates layoutRes and is filled by onBindData.
 * updateAdapter keeps the very list it is given, so later changes to that list show after a
 * notify.
 */
abstract class GenericAdapter<T>(var list: ArrayList<T>, private val layoutRes: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun onBindData(holder: RecyclerView.ViewHolder, item: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindData(holder, list[position])
    }

    override fun getItemCount(): Int = list.size

    fun updateAdapter(items: ArrayList<T>) {
        list = items
        notifyDataSetChanged()
    }

    fun updateItem(position: Int) {
        notifyItemChanged(position)
    }
}
