/*
 * Shows every place (LieuClass) with its animal count in a list and lets the user open the gallery
 * for one place. It also reacts to Bluetooth readings while the screen is open. onViewCreated sets
 * the title and wires the toolbar icons through MobiPorcu.setOptionsMenu. It starts a
 * BluetoothService when MobiPorcu.mIsConnected is set, then fills the RecyclerView from
 * DatabaseHandler.listAllLieuxWithCount. Each reading goes to receiveBtMsg, which opens the
 * matching animal's sheet or starts a new service to keep listening. The shared
 * MobiPorcu.mIsListening flag is cleared before every navigation away and set whenever a service
 * is started.
 */
package com.prilara.mobiporcu.ui.gallery

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

import java.util.ArrayList

class ChooseLieuFragment : Fragment() {

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_choose_lieu, container, false)
    }

    /**
     * Callback handed to BluetoothService and setOptionsMenu; the received text is used directly
     * as the key for DatabaseHandler.getAnimal, and a null result means no animal matched.
     */
    fun receiveBtMsg(data:String) {
        requireActivity().runOnUiThread {
            val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
            val dbQueryResult = myDb.getAnimal(data)
            if(dbQueryResult != null){
                // The whole animal result travels under the key "animal" to ficheAnimalFragment, and
                // listening is marked off before leaving.
                val myBundle: Bundle = bundleOf("animal" to dbQueryResult)
                MobiPorcu.mIsListening = false
                findNavController().navigate((R.id.ficheAnimalFragment), myBundle)
            }else{
                // No match: listening is marked on and a fresh BluetoothService is created with this
                // same callback and the img_bt icon, so the next reading comes back here again.
                MobiPorcu.mIsListening=true
                Log.i("CREATE", "Choose Erreur")
                BluetoothService(requireContext(), this::receiveBtMsg,  requireView().findViewById(R.id.img_bt)).createService()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Filtre"

        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion);
        // Toolbar icons get their behaviour here; the search icon uses this fragment's own action
        // id, and Bluetooth results are routed to receiveBtMsg.
        MobiPorcu.setOptionsMenu(requireContext(), requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home),
            findNavController(), R.id.action_chooseLieuFragment_to_gallerySearchFragment, myDb, requireActivity(), this::receiveBtMsg)

        // A service is started on entry only when MobiPorcu.mIsConnected is already true; without
        // a connection this screen starts none itself.
        if(MobiPorcu.mIsConnected){
            MobiPorcu.mIsListening=false
            Log.i("CREATE", "Choose")
            MobiPorcu.mIsListening=true
            BluetoothService(requireContext(), this::receiveBtMsg,  requireView().findViewById(R.id.img_bt)).createService()
        }

        // Load the places with their animal count
        val listLieux:ArrayList<LieuClass> = myDb.listAllLieuxWithCount()

        //Set show Data
        requireView().findViewById<RecyclerView>(R.id.recyclerLieuAnimal).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerLieuAnimal).adapter =
            LieuAnimalAdapter(requireContext(), listLieux)

        //nested scrolling is disabled
        requireView().findViewById<RecyclerView>(R.id.recyclerLieuAnimal).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.recyclerLieuAnimal).setHasFixedSize(true)
    }

    /**
     * Adapter over the list loaded in onViewCreated; it is an inner class so its click handlers
     * can call the fragment's findNavController.
     */
    inner class LieuAnimalAdapter(private val context: Context, private var arrayOfData: ArrayList<LieuClass>) : RecyclerView.Adapter<LieuAnimalAdapter.MyViewHolder>() {

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            //we do that to set text to the elements

            fun setText(data: LieuClass){
                itemView.findViewById<CardView>(R.id.cardView).findViewById<TextView>(R.id.txtLieuAnimal).text = data.Nom
                itemView.findViewById<CardView>(R.id.cardView).findViewById<TextView>(R.id.countAnimal).text = data.Total.toString()

                itemView.findViewById<CardView>(R.id.cardView)
                    .setOnClickListener {
                        // Only ID_Lieu is passed, under the key "lieu", and listening is marked
                        // off before switching to the gallery.
                        val myBundle: Bundle = bundleOf("lieu" to data.ID_Lieu)
                        MobiPorcu.mIsListening = false
                        findNavController().navigate(R.id.action_chooseLieuFragment_to_nav_gallery, myBundle)
                    }
            }

        }


        override fun getItemCount(): Int {

            // An empty list from the database simply gives zero rows.
            return arrayOfData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            //What I'm displaying(define the layout and give the code associated to)
            val view = LayoutInflater.from(context).inflate(R.layout.item_lieu_animal, parent,
                false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Bind the place at this position
            val data = arrayOfData[position]
            holder.setText(data)
        }


    }
}
