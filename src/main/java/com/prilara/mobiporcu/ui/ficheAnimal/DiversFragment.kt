/*
 * Shows the action buttons for one animal's record and sends the user to the loss, tagging, death,
 * sex-change, reconversion or approval screen. The current animal lives in the companion object,
 * so every instance shares it. onCreateView replaces it from the arguments when present and then
 * chooses button labels and visibility from the animal's eid, type and mort fields. Each button
 * bundles the shared animal under "animal", sets MobiPorcu.mIsListening to false and navigates.
 * onResume reapplies the label and death checks in case the shared animal changed while the screen
 * was hidden.
 */
package com.prilara.mobiporcu.ui.ficheAnimal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class DiversFragment : Fragment() {

    /**
     * The animal is static state: setAnimal from elsewhere changes what every DiversFragment shows
     * and sends on the next click or resume, and it starts as an empty AnimalClass.
     */
    companion object {
        private var animal: AnimalClass = AnimalClass()

        fun getAnimal(): AnimalClass {
            return animal
        }

        fun setAnimal(ac : AnimalClass) {
            animal = ac
        }

        /**
         * Puts the animal into the arguments, so onCreateView picks it up under the "animal" key.
         */
        fun newInstance(elem: AnimalClass) =
            DiversFragment().apply {
                arguments = bundleOf("animal" to elem)
            }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view =  inflater.inflate(R.layout.item_divers_2, container, false)

        // arguments!! throws if the fragment was built without arguments; when they lack the key,
        // the last shared animal is kept.
        if (arguments!!.containsKey("animal")) {
            animal = arguments?.get("animal") as AnimalClass
        }

        // A null or empty eid gives "Bouclage"; any other value gives "Rebouclage".
        if (animal.EID.isNullOrEmpty()) {
            view.findViewById<Button>(R.id.btn_bouclage).text =  "Bouclage"
        } else {
            view.findViewById<Button>(R.id.btn_bouclage).text =  "Rebouclage"
        }

        // Types P, X and H show the sex-change button.
        if (animal.Type == "P" || animal.Type =="X" || animal.Type == "H") {
            view.findViewById<Button>(R.id.btn_chgt_sexe).visibility = View.VISIBLE
        } else {
            view.findViewById<Button>(R.id.btn_chgt_sexe).visibility = View.GONE
        }

        // Types T, V, C and O show reconversion. Sets overlap, so type "C" shows reconversion and
        // approval but not sex change. Any other type hides all three.
        if (animal.Type == "T" || animal.Type == "V" || animal.Type == "C" || animal.Type == "O") {
            view.findViewById<Button>(R.id.btn_reconversion).visibility = View.VISIBLE
        } else {
            view.findViewById<Button>(R.id.btn_reconversion).visibility = View.GONE
        }

        if (animal.Type == "C" || animal.Type == "O" || animal.Type == "P" || animal.Type == "X" || animal.Type == "H") {
            view.findViewById<Button>(R.id.btn_agrement).visibility = View.VISIBLE
        } else {
            view.findViewById<Button>(R.id.btn_agrement).visibility = View.GONE
        }

        // The button is only disabled here, never re-enabled; a fresh inflate starts from the
        // layout's state.
        if (animal.Mort == 1) {
            view.findViewById<Button>(R.id.btn_mort).isClickable = false
            view.findViewById<Button>(R.id.btn_mort).isEnabled = false
        }

        // The bundle is built at click time, so it carries whatever animal the companion holds
        // then.
        view.findViewById<Button>(R.id.btn_perte).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_perteFragment,myBundle)
        }

        view.findViewById<Button>(R.id.btn_bouclage).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_bouclageFragment,myBundle)
        }

        view.findViewById<Button>(R.id.btn_mort).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_mortFragment,myBundle)
        }

        view.findViewById<Button>(R.id.btn_chgt_sexe).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_chgtSexeFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_reconversion).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_reconversionFicheFragment, myBundle)
        }

        view.findViewById<Button>(R.id.btn_agrement).setOnClickListener {
            val myBundle: Bundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(R.id.action_ficheAnimalFragment_to_agrementCheckFragment, myBundle)
        }


        return view
    }

    /**
     * requireView() throws if the view is gone. These checks repeat those in onCreateView, since
     * another screen may have changed eid or mort, for example after tagging.
     */
    override fun onResume() {
        super.onResume()


        if (animal.EID.isNullOrEmpty()) {
           requireView().findViewById<Button>(R.id.btn_bouclage)?.text =  "Bouclage"
        } else {
           requireView().findViewById<Button>(R.id.btn_bouclage)?.text = "Rebouclage"
        }

        if (animal.Mort == 1) {
            requireView().findViewById<Button>(R.id.btn_mort).isClickable = false
            requireView().findViewById<Button>(R.id.btn_mort).isEnabled = false
        }

    }

}
