/*
 * Lists the animals of one history group, showing each one's wkID and NID. A tap navigates with
 * the tapped AnimalClass in the Bundle under the key "animal". The fragment supplies the list, the
 * NavController and the action id, and bind fills each row and wires its card's click listener.
 */
package com.prilara.mobiporcu.ui.historique

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.R

class HistoriqueDetailAdapter(
    private val context: Context,
    private val animals: ArrayList<AnimalClass>,
    val nav: NavController, val actionId: Int
) : RecyclerView.Adapter<HistoriqueDetailAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_historique_detail, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return animals.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(animals[position])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(animal: AnimalClass) {
            // Null identifiers are shown as empty text, which also overwrites whatever a recycled
            // row showed before.
            itemView.findViewById<TextView>(R.id.txtDetailWkID).text = animal.WkID ?: ""
            itemView.findViewById<TextView>(R.id.txtDetailNID).text = animal.NID ?: ""

            // Each bind replaces the card's listener, so a recycled row always navigates with the
            // animal it currently shows.
            itemView.findViewById<CardView>(R.id.cardHistoriqueDetail).setOnClickListener {
                val bundle = bundleOf("animal" to animal)
                nav.navigate(actionId, bundle)
            }
        }
    }
}
