/*
 * Shows a set of action buttons for one animal and sends each to its own screen, passing the
 * animal along in a bundle. newInstance puts the animal in the arguments, and onCreateView copies
 * it into the companion's animal before wiring the buttons. Whether btn_dispo and btn_av_vide are
 * visible depends on that animal's type and last reproduction event. Every click sets
 * MobiPorcu.mIsListening to false and then navigates with an action from ficheAnimalFragment, so
 * the current navigation destination must define those actions.
 */
package com.prilara.mobiporcu.ui.ficheAnimal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class TruieNaissanceFragment : Fragment() {
    companion object {
        /**
         * Lives in the companion object, so one value is shared by every instance and outlives any
         * single view; a fragment created without an "animal" argument reuses whatever animal was
         * last stored here.
         */
        var animal = AnimalClass()

        /**
         * Stores the animal under the "animal" key, which is the key onCreateView reads back.
         */
        fun newInstance(elem: AnimalClass): TruieNaissanceFragment {
            return TruieNaissanceFragment().apply {
                arguments = bundleOf("animal" to elem)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.item_gestion, container, false)

        // The !! makes a missing arguments bundle throw, so the fragment must always be created
        // with arguments, for example through newInstance.
        if (arguments?.containsKey("animal")!!) {
            animal = arguments?.get("animal") as AnimalClass
        }

        // Both buttons are shown only when type is "T" and dernier_evt_repro is 9. Otherwise only
        // btn_av_vide is hidden, and btn_dispo keeps the visibility the layout gives it.
        if (animal.Type == "T" && animal.Dernier_evt_repro == 9) {
            view.findViewById<Button>(R.id.btn_dispo).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.btn_av_vide).visibility = View.VISIBLE
        } else {

            view.findViewById<Button>(R.id.btn_av_vide).visibility = View.GONE
        }

        view.findViewById<Button>(R.id.btn_sevrage).setOnClickListener() {
            // The bundle is built at click time, so it carries the animal held in the companion at
            // that moment.
            val myBundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(
                R.id.action_ficheAnimalFragment_to_sevrageFragment,
                myBundle
            )


        }
        view.findViewById<Button>(R.id.btn_identification).setOnClickListener() {
            val myBundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(
                R.id.action_ficheAnimalFragment_to_identificationFragment,
                myBundle
            )


        }
        view.findViewById<Button>(R.id.btn_saillie).setOnClickListener() {
            val myBundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(
                R.id.action_ficheAnimalFragment_to_saillieFragment,
                myBundle
            )

        }
        view.findViewById<Button>(R.id.btn_mise_bas).setOnClickListener() {
            val myBundle = bundleOf("animal" to animal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(
                R.id.action_ficheAnimalFragment_to_miseBasFragment,
                myBundle
            )

        }
        // Opens a two-choice dialog instead of navigating straight away, and the button that is
        // tapped picks between the avortement and vide screens.
        view.findViewById<Button>(R.id.btn_av_vide).setOnClickListener() {
            val myBundle = bundleOf("animal" to animal)
            val alert = AlertDialog.Builder(context!!)

            alert.setTitle("Action")
            // The positive button leads to the avortement screen and the negative button to the
            // vide screen. Both use the bundle built when the dialog was opened.
            alert.setPositiveButton("Avortement") { _, _ ->
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_avortementFragment,
                    myBundle
                )

            }
            alert.setNegativeButton("Vide") { _, _ ->
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_videFragment,
                    myBundle
                )

            }
            val alertDialog = alert.create()
            alertDialog.show()
        }
        return view
    }
}
