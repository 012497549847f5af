/*
 * Shows a list of animals as clickable cards in a RecyclerView. onCreateViewHolder inflates
 * item_info_nbgr, and onBindViewHolder passes the animal at that position in filterListResult to
 * MyViewHolder.setText. setText picks the pig image from the type letter and fills the ID and date
 * fields. It also shows or hides the next-date line and the tag icon, sets the card colour, and
 * wires a click that navigates to actionId with the animal in a bundle.
 */
package com.prilara.mobiporcu.ui.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.R
import com.squareup.picasso.Picasso

class GalleryWaitingAnimalAdapter(
    private val context: Context,
    private var arrayOfData: ArrayList<AnimalClass>,
    private val myDb: DatabaseHandler,
    val nav: NavController,
    val actionId: Int
    ) :
    RecyclerView.Adapter<GalleryWaitingAnimalAdapter.MyViewHolder>() {

    /**
     * getItemCount and onBindViewHolder read only this list, so the list assigned here is what the
     * cards show; it starts as the very same ArrayList object passed in as arrayOfData, not a
     * copy.
     */
    var filterListResult : ArrayList<AnimalClass> = arrayOfData

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setText(data: AnimalClass) {
            // Each known type letter loads its own drawable; any other letter, or null, matches no
            // branch and loads nothing, leaving the image view as it was.
            when (data.Type) {
                "C" -> {
                    Picasso.get().load(R.drawable.pig_c).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "H" -> {
                    Picasso.get().load(R.drawable.pig_h).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "T" -> {
                    Picasso.get().load(R.drawable.pig_t).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "V" -> {
                    Picasso.get().load(R.drawable.pig_v).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "X" -> {
                    Picasso.get().load(R.drawable.pig_x).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "O" -> {
                    Picasso.get().load(R.drawable.pig_o).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                "P" -> {
                    Picasso.get().load(R.drawable.pig_p).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
            }

            itemView.findViewById<TextView>(R.id.txtNID).text = data.NID

            itemView.findViewById<TextView>(R.id.txtWKID).text = data.WkID

            itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()

            //prefix date_next with a label depending on the last reproductive event
            if (data.Date_next.isNullOrEmpty().not()) {
                // The label depends on the last reproductive event: 1 gives an empty label, 2 the
                // farrowing label, 9 the weaning label; any other value leaves the text view's
                // text empty as well.
                when(data.Dernier_evt_repro) {
                    1 -> itemView.findViewById<TextView>(R.id.txtDateNext).text = ""
                    2 -> itemView.findViewById<TextView>(R.id.txtDateNext).text = "Date prévisionnelle de mise bas: "
                    9 -> itemView.findViewById<TextView>(R.id.txtDateNext).text = "Date prévisionnelle de sevrage: "
                    else -> itemView.findViewById<TextView>(R.id.txtDateNext).text = ""

                }
                // The date is appended after the current label and a space, so event 1 with
                // date_next "X" shows " X", and event 2 shows the label, two spaces, then "X".
                itemView.findViewById<TextView>(R.id.txtDateNext).text =
                    "${itemView.findViewById<TextView>(R.id.txtDateNext).text} ${data.Date_next}"
                itemView.findViewById<TextView>(R.id.txtDateNext).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.txtDateNext).visibility = View.GONE
            }

            // The tag icon is visible only when EID is neither null nor empty.
            if (data.EID.isNullOrEmpty()) {
                itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
            }

            itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener {
                val myBundle = bundleOf("animal" to data)
                nav.navigate(actionId, myBundle)
            }

            //change color of card if animal is dead, otherwise depending on its status
            if (data.Mort == 1) {
                itemView.findViewById<CardView>(R.id.cardViewAnimal).setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
            } else {
                when (data.Statut) {
                    0 -> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.white))
                    1 -> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context, R.color.lightGreen))
                    2 -> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context, R.color.lightBlue))
                    3 -> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context, R.color.lightYellow))
                    4 -> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context, R.color.lightRed))
                }
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        return MyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_info_nbgr,parent,
                false)
        )
    }

    override fun getItemCount(): Int {
        return filterListResult.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = filterListResult[position]
       holder.setText(data)
    }

    override fun getItemId(position: Int): Long {
        // The ID is just the position, so it follows the row's place, not the animal, when the
        // list changes.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Returning the position as view type makes every row its own type, so a holder is only
        // reused for the same position.
        return position
    }

}
