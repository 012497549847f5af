/*
 * Builds a filter screen where tapping a row toggles its category checkbox, shows per-category
 * totals read from the database, and opens the gallery with a FilterClass passed in the bundle
 * under "filter". When MobiPorcu.mIsConnected is true, a BluetoothService is started that hands
 * each received string to receiveBtMsg. A string that matches an animal opens that animal's sheet;
 * any other string starts a fresh service so listening goes on. MobiPorcu.mIsListening is global
 * state set before each navigation or service start. receiveBtMsg calls requireView, so it only
 * works while this fragment's view exists.
 */
package com.prilara.mobiporcu.ui.gallery

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.FilterClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class ChooseFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view; every
        // listener below captures this root to look up its checkbox.
        val root = inflater.inflate(R.layout.fragment_choose, container, false)

        // Gestion des events des boutons
        root.findViewById<ConstraintLayout>(R.id.verrat_row).setOnClickListener {
            // The whole row acts as the touch target and flips its own checkbox: an unchecked box
            // becomes checked, and a second tap clears it again.
            root.findViewById<CheckBox>(R.id.btn_verrat).isChecked = !root.findViewById<CheckBox>(R.id.btn_verrat).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.truie_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_truie).isChecked = !root.findViewById<CheckBox>(R.id.btn_truie).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.porcelet_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_porcelet).isChecked = !root.findViewById<CheckBox>(R.id.btn_porcelet).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.verracon_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_verracon).isChecked = !root.findViewById<CheckBox>(R.id.btn_verracon).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.cochette_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_cochette).isChecked = !root.findViewById<CheckBox>(R.id.btn_cochette).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.porc_aop_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_porc_aop).isChecked = !root.findViewById<CheckBox>(R.id.btn_porc_aop).isChecked
        }
        root.findViewById<ConstraintLayout>(R.id.porc_croissance_row).setOnClickListener {
            root.findViewById<CheckBox>(R.id.btn_porc_croissance).isChecked = !root.findViewById<CheckBox>(R.id.btn_porc_croissance).isChecked
        }
        root.findViewById<Button>(R.id.btn_voir).setOnClickListener {
            // The filter is read from the checkbox states at the moment of the click. btn_porc_aop
            // feeds finition and btn_porc_croissance feeds croissance, so the field names do not
            // match the view ids.
            val myFilter = FilterClass()
            myFilter.verrat = root.findViewById<CheckBox>(R.id.btn_verrat).isChecked
            myFilter.truie = root.findViewById<CheckBox>(R.id.btn_truie).isChecked
            myFilter.porcelet = root.findViewById<CheckBox>(R.id.btn_porcelet).isChecked
            myFilter.verracon = root.findViewById<CheckBox>(R.id.btn_verracon).isChecked
            myFilter.cochette = root.findViewById<CheckBox>(R.id.btn_cochette).isChecked
            myFilter.finition = root.findViewById<CheckBox>(R.id.btn_porc_aop).isChecked
            myFilter.croissance = root.findViewById<CheckBox>(R.id.btn_porc_croissance).isChecked
            val myBundle = bundleOf("filter" to myFilter)
            // The filtered path leaves mIsListening true, while the show-all path below sets it
            // false.
            MobiPorcu.mIsListening = true
            findNavController().navigate(R.id.action_nav_choose_to_nav_gallery, myBundle)
        }
        root.findViewById<Button>(R.id.btn_voir_all).setOnClickListener {
            // Every flag is set to true without reading any checkbox, so all seven categories
            // reach the gallery.
            val myFilter = FilterClass()
            myFilter.verrat = true
            myFilter.truie = true
            myFilter.porcelet = true
            myFilter.verracon = true
            myFilter.cochette = true
            myFilter.finition = true
            myFilter.croissance = true
            val myBundle = bundleOf("filter" to myFilter)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_nav_choose_to_nav_gallery, myBundle)
        }
        return root
    }

    fun receiveBtMsg(data:String){
        requireActivity().runOnUiThread {
            // A new DatabaseHandler is opened for each received message, and data is used directly as
            // the lookup key.
            val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
            val ficheAnimal = myDb.getAnimal(data)
            // The bundle is built before the null check but is only used on the found branch.
            val myBundle = bundleOf("animal" to ficheAnimal)

            if (ficheAnimal != null) {
                MobiPorcu.mIsListening = false
                // Navigates by destination id rather than by an action from this screen.
                findNavController().navigate(R.id.ficheAnimalFragment, myBundle)
            }
            else {
                MobiPorcu.mIsListening = true
                Log.i("CREATE", "Choose Erreur")
                // When no animal matches, a new service is built with the same callback and icon, so
                // the next message comes back to this method.
                BluetoothService(
                    this.requireContext(),
                    ::receiveBtMsg,
                    requireView().findViewById<ImageView>(R.id.img_bt)
                ).createService()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialisation
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Filtre"
        // This single handler is shared by the menu setup and the totals loop below.
        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)

        // Menu
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_nav_choose_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            ::receiveBtMsg
        )

        // Bluetooth
        if (MobiPorcu.mIsConnected){
            MobiPorcu.mIsListening = false
            Log.i("CREATE", "Choose")
            MobiPorcu.mIsListening = true
            // The service is only created when already connected; otherwise nothing listens until
            // the menu starts one.
            BluetoothService(
                this.requireContext(),
                ::receiveBtMsg,
                requireView().findViewById<ImageView>(R.id.img_bt)
            ).createService()
        }

        // Totaux des catégories
        for (categorie in myDb.listAllCountAnimals()) {
            // Each pair holds a category code and its count: for example ("T", 12) writes "12"
            // into countTruie. Codes not listed here are ignored, and a category absent from the
            // list keeps the layout's own text.
            when (categorie.first) {
                "V" -> requireView().findViewById<TextView>(R.id.countVerrat).text = categorie.second.toString()
                "T" -> requireView().findViewById<TextView>(R.id.countTruie).text = categorie.second.toString()
                "P" -> requireView().findViewById<TextView>(R.id.countPorcelet).text = categorie.second.toString()
                "O" -> requireView().findViewById<TextView>(R.id.countVerracon).text = categorie.second.toString()
                "C" -> requireView().findViewById<TextView>(R.id.countCochette).text = categorie.second.toString()
                "H" -> requireView().findViewById<TextView>(R.id.countAop).text = categorie.second.toString()
                "X" -> requireView().findViewById<TextView>(R.id.countCroissance).text = categorie.second.toString()

            }
        }
    }

}
