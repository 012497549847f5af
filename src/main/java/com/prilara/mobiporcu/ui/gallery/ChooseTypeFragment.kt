/*
 * Lets the user pick how to filter the gallery, by type or by place, and reacts to Bluetooth
 * readings while this screen is open. onCreateView wires the two buttons. onViewCreated sets the
 * title and the toolbar icons, and when MobiPorcu.mIsConnected is set it starts a BluetoothService
 * whose readings reach receiveBtMsg. A reading that matches an animal opens its sheet; one that
 * does not starts a new service so listening continues.
 */
package com.prilara.mobiporcu.ui.gallery

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class ChooseTypeFragment : Fragment() {

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val root =  inflater.inflate(R.layout.fragment_choose_type, container, false)

        //--------------------action on select
        root.findViewById<Button>(R.id.btn_type).setOnClickListener {
            // The shared listening flag is cleared before each button navigates away.
            MobiPorcu.mIsListening=false
            findNavController().navigate(R.id.action_chooseTypeFragment_to_nav_choose)
        }

        root.findViewById<Button>(R.id.btn_lieu).setOnClickListener {
            MobiPorcu.mIsListening=false
            findNavController().navigate(R.id.action_chooseTypeFragment_to_chooseLieuFragment)
        }

        return root
    }

    /**
     * Same lookup as in ChooseLieuFragment: the reading is the getAnimal key. A hit opens
     * ficheAnimalFragment with the animal under "animal"; a miss sets listening again with a new
     * service bound to this callback.
     */
    fun receiveBtMsg(data:String) {
        requireActivity().runOnUiThread {
            val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
            val dbQueryResult = myDb.getAnimal(data)
            if(dbQueryResult != null){
                val myBundle: Bundle = bundleOf("animal" to dbQueryResult)
                MobiPorcu.mIsListening = false
                findNavController().navigate((R.id.ficheAnimalFragment), myBundle)
            }else{
                MobiPorcu.mIsListening=true
                Log.i("CREATE", "Choose Erreur")
                BluetoothService(requireContext(), this::receiveBtMsg,  requireView().findViewById(R.id.img_bt)).createService()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Filtre"

        var myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion);
        // Passes this fragment's own search action id so the search icon navigates from this
        // destination.
        MobiPorcu.setOptionsMenu(requireContext(), requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home),
            findNavController(), R.id.action_chooseTypeFragment_to_gallerySearchFragment, myDb, requireActivity(), this::receiveBtMsg)

        // Starts listening on entry only when a connection already exists.
        if(MobiPorcu.mIsConnected){
            MobiPorcu.mIsListening=false
            Log.i("CREATE", "Choose")
            MobiPorcu.mIsListening=true
            BluetoothService(requireContext(), this::receiveBtMsg,  requireView().findViewById(R.id.img_bt)).createService()
        }
    }


}
