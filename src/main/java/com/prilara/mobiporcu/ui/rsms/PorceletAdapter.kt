/*
 * Shows a mutable list of AnimalClass records as item_porcelet rows and edits that same list in
 * place, so the caller's list always matches the rows on screen.
 */
package com.prilara.mobiporcu.ui.rsms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.R

/**
 * RecyclerView Adapter for porcelet items.
 */
class PorceletAdapter(
    private val items: MutableList<AnimalClass>,
    private val onDelete: (AnimalClass, Int) -> Unit
) : RecyclerView.Adapter<PorceletAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvWkid: TextView = view.findViewById(R.id.tv_wkid)
        val tvEid: TextView = view.findViewById(R.id.tv_eid)
        val tvDn: TextView = view.findViewById(R.id.tv_dn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_porcelet, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Falls back from wkID to NID and then to a dash, so a row always shows some label.
        holder.tvWkid.text = item.WkID ?: item.NID ?: "-"
        holder.tvEid.text = item.EID ?: ""
        holder.tvDn.text = item.DN ?: ""
    }

    override fun getItemCount(): Int = items.size

    fun removeAt(position: Int) {
        // The item is removed before the adapter is notified, and onDelete then receives the
        // removed item with its old position.
        val removed = items.removeAt(position)
        notifyItemRemoved(position)
        onDelete(removed, position)
    }

    fun updateAll(newItems: List<AnimalClass>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
