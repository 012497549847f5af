/*
 * Shows animals as cards in a RecyclerView and lets a search string narrow the list. The adapter
 * keeps the full list in arrayOfData and the visible list in filterListResult. getItemCount and
 * onBindViewHolder read only the visible list, so every count and position refers to the filtered
 * subset. getFilter rebuilds that list and publishResults swaps it in. Each bound card gets its
 * image from the animal type, its colour from the death flag or status, and navigates with the
 * animal when tapped.
 */
package com.prilara.mobiporcu.ui.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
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

import java.util.ArrayList

class GalleryAnimalAdapter(
    private val context: Context,
    private var arrayOfData: ArrayList<AnimalClass>,
    private val myDb: DatabaseHandler,
    val nav: NavController,
    val actionId:Int
) : RecyclerView.Adapter<GalleryAnimalAdapter.MyViewHolder>(), Filterable {
    /**
     * Starts as the same list object as arrayOfData, so all items show until a filter runs.
     */
    internal var filterListResult:ArrayList<AnimalClass> = arrayOfData


    override fun getFilter(): Filter {
        return object : Filter(){
            /**
             * Keeps items whose wkID contains the search text as a case-sensitive substring; for
             * example "12" keeps wkID "A123" but "a1" does not. Empty text restores the full list.
             * When the text is non-empty, every wkID must be non-null because of the !! check.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                // Runs on a worker thread: the visible list changes only in publishResults
                val listResult: ArrayList<AnimalClass>
                if (charSearch.isEmpty()){
                    listResult = arrayOfData
                }else {
                    val resultList = arrayListOf<AnimalClass>()
                    for (a in arrayOfData){
                        if (a.WkID!!.contains(charSearch)) resultList.add(a)
                    }
                    listResult = resultList
                }
                val filterResult = FilterResults()
                filterResult.values = listResult
                return filterResult
            }

            /**
             * Replaces the visible list with the filtered one and redraws every row, since no
             * per-item change information is kept.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                filterListResult = results!!.values as ArrayList<AnimalClass>
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Type letters outside C, H, T, V, X, O and P leave the image as it was.
         */
        fun setText(data: AnimalClass) {

            when(data.Type){
                "C" ->  Picasso
                    .get()
                    .load(R.drawable.pig_c)
                    .into(itemView.findViewById<ImageView>(R.id.img_animal))
                "H" ->  Picasso.get().load(R.drawable.pig_h).into(itemView.findViewById<ImageView>(R.id.img_animal))
                "T" ->  Picasso.get().load(R.drawable.pig_t).into(itemView.findViewById<ImageView>(R.id.img_animal))
                "V" ->  Picasso.get().load(R.drawable.pig_v).into(itemView.findViewById<ImageView>(R.id.img_animal))
                "X" ->  Picasso.get().load(R.drawable.pig_x).into(itemView.findViewById<ImageView>(R.id.img_animal))
                "O" ->  Picasso.get().load(R.drawable.pig_o).into(itemView.findViewById<ImageView>(R.id.img_animal))
                "P" ->  Picasso.get().load(R.drawable.pig_p).into(itemView.findViewById<ImageView>(R.id.img_animal))
            }
            itemView.findViewById<TextView>(R.id.txtNID).text = data.NID
            itemView.findViewById<TextView>(R.id.txtWKID).text = data.WkID
            itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()
            if(data.EID.isNullOrEmpty()){
                itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
            }else{
                itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
            }

            // The tap handler captures this animal, so the destination reached through actionId
            // receives it under the "animal" key.
            itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener {
                var myBundle = bundleOf("animal" to data)
                nav.navigate(actionId,myBundle)
            }

            // A dead animal (mort equal to 1) gets " MORT" after its NID and a grey card, and its
            // status is ignored. Otherwise status 0 to 4 picks white, green, blue, yellow or red,
            // and any other status leaves the background unchanged.
            if (data.Mort == 1){
                itemView.findViewById<TextView>(R.id.txtNID).text = data.NID + " MORT"
                itemView.findViewById<CardView>(R.id.cardViewAnimal).setCardBackgroundColor(ContextCompat.getColor(context,R.color.grisMort))
            }else{
                when(data.Statut){
                    0-> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.white))
                    1-> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.lightGreen))
                    2-> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.lightBlue))
                    3-> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.lightYellow))
                    4-> itemView.findViewById<CardView>(R.id.cardViewAnimal).setBackgroundColor(ContextCompat.getColor(context,R.color.lightRed))
                }
            }
        }
    }

    /**
     * The id is the position, so an item's id changes when filtering moves it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same position index.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_info_nbgr, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterListResult.size
    }

    /**
     * Positions index filterListResult, not arrayOfData.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = filterListResult[position]
        holder.setText(data)
    }

}
