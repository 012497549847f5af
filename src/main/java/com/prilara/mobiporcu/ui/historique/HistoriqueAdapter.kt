/*
 * Lists grouped events, each row showing a date, an event-type label and a count, and turns a tap
 * on a row into a navigation action. The hosting fragment supplies the list, the NavController and
 * the action id. onBindViewHolder passes each item to MyViewHolder.bind, which fills the texts and
 * sets the click listener. The tap sends date, typeId and typeName in a Bundle so the destination
 * can load and title the same group.
 */
package com.prilara.mobiporcu.ui.historique

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.HistoriqueGroupItem
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoriqueAdapter(
    private val context: Context,
    private val items: ArrayList<HistoriqueGroupItem>,
    val nav: NavController, val actionId: Int
) : RecyclerView.Adapter<HistoriqueAdapter.MyViewHolder>() {

    /**
     * Today's and yesterday's dates as dd/MM/yyyy strings, computed once when the adapter is
     * built. bind compares item.date to them by plain string equality, so the labels only match
     * dates stored in this same format.
     */
    private val today: String
    private val yesterday: String

    init {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        today = sdf.format(Date())
        val cal = Calendar.getInstance()
        // Calendar rolls over month and year boundaries, so on the first day of a month this gives
        // the last day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, -1)
        yesterday = sdf.format(cal.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_historique, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: HistoriqueGroupItem) {
            // Formatage de la date
            val dateDisplay = when {
                item.date == today -> "Aujourd'hui"
                item.date == yesterday -> "Hier"
                else -> item.date
            }
            itemView.findViewById<TextView>(R.id.txtHistoriqueDate).text = dateDisplay

            // Libellé du type
            val typeName = if (item.typeId < MobiPorcu.typeEvt.size)
                MobiPorcu.typeEvt[item.typeId]
            else
                "Type ${item.typeId}"
            itemView.findViewById<TextView>(R.id.txtHistoriqueType).text = typeName

            // Nombre d'animaux
            itemView.findViewById<TextView>(R.id.txtHistoriqueCount).text = item.count.toString()

            // Clic → navigation vers le détail
            itemView.findViewById<CardView>(R.id.cardHistorique).setOnClickListener {
                val bundle = Bundle().apply {
                    putString("date", item.date)
                    putInt("typeId", item.typeId)
                    // This is the label as displayed, fallback included, so the next screen's
                    // header shows exactly what the row showed.
                    putString("typeName", typeName)
                }
                nav.navigate(actionId, bundle)
            }
        }
    }
}
