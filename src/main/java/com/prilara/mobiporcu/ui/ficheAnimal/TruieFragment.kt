/*
 * Builds a panel of four action buttons for an animal record. It inflates its own layout and
 * copies the animal from the arguments into the companion's shared field. The castration,
 * adoption, portée sanitaire and échographie buttons each set MobiPorcu.mIsListening to false and
 * then navigate to their screen with the animal bundled under "animal".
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

class TruieFragment : Fragment() {
    companion object {
        fun newInstance(elem: AnimalClass): TruieFragment {
            return TruieFragment().apply {
                arguments = bundleOf("animal" to elem)
            }
        }
        /**
         * Lives in the companion, so every TruieFragment shares it, and the most recently created
         * view decides which animal all handlers send.
         */
        var animal : AnimalClass = AnimalClass()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.item_truie, container, false)
        // The !! requires non-null arguments. Without the key, the value from a previous instance
        // is kept.
        if (arguments?.containsKey("animal")!!) {
            animal = arguments?.get("animal") as AnimalClass
        }
        root.findViewById<Button>(R.id.btn_castration).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                // The bundle is built at click time, so it carries the companion value current
                // when the button is pressed.
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_castrationFragment,
                    myBundle
                )
            }
        })
        root.findViewById<Button>(R.id.btn_adoption).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_adoptionFragment,
                    myBundle
                )
            }
        })
        root.findViewById<Button>(R.id.btn_portee_sanitaire).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_porteeSanitaireFragment,
                    myBundle
                )
            }
        })
        root.findViewById<Button>(R.id.btn_echographie).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_echographieFragment,
                    myBundle
                )
            }
        })
        // Nothing is hidden or shown here; all four buttons keep the visibility set in the layout.
        return root
    }
}
