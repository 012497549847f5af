/*
 * Builds a management panel for one animal record. It inflates a layout of buttons, copies the
 * animal from the fragment arguments into the companion's shared field, and wires each button to
 * navigate to another screen with that animal bundled under "animal". Every click sets
 * MobiPorcu.mIsListening to false before navigating. Blood sampling and sanitary care go straight
 * to the individual form when ID_Lieu is zero, and otherwise ask the user to choose collective or
 * individual. The selection and finition buttons are shown or hidden according to the animal's
 * type and birth date.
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
import java.text.SimpleDateFormat
import java.util.Locale

class GestionFragment : Fragment() {
    companion object {
        /**
         * Stores the animal under the key "animal", the same key onCreateView reads back; bundleOf
         * throws IllegalArgumentException unless AnimalClass is a type a Bundle can hold.
         */
        fun newInstance(elem: AnimalClass): GestionFragment {
            return GestionFragment().apply {
                arguments = bundleOf("animal" to elem)
            }
        }
        /**
         * Lives in the companion, so all instances share it. Each onCreateView overwrites it, and
         * click handlers read whatever value was set last rather than one captured per fragment.
         */
        var animal : AnimalClass = AnimalClass()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.item_divers, container, false)
        // The !! requires arguments to be non-null. When the key is missing, the animal left by an
        // earlier instance stays in use.
        if (arguments?.containsKey("animal")!!) {
            animal = arguments?.get("animal") as AnimalClass
        }
        root.findViewById<Button>(R.id.btn_reproduction).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_reproductionFragment,
                    myBundle
                )
            }
        })
        root.findViewById<Button>(R.id.btn_pesee).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_peseeFragment,
                    myBundle
                )
            }
        })
        root.findViewById<Button>(R.id.btn_prise_sang).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                // A zero ID_Lieu skips the dialog and opens the individual form. Any other value
                // lets the user choose collective (positive button) or individual (negative
                // button).
                if (animal.ID_Lieu == 0) {
                    findNavController().navigate(
                        R.id.action_ficheAnimalFragment_to_priseSangFicheFragment,
                        myBundle
                    )
                } else {
                    // context!! requires the fragment to still be attached when the button is
                    // clicked.
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle("Catégorie")

                    builder.setPositiveButton(
                        "Collectif"
                    ) { _, _ ->
                        findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_priseSangFragment,
                            myBundle
                        )
                    }
                    builder.setNegativeButton(
                        "Individuel"
                    ) { _, _ ->
                        findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_priseSangFicheFragment,
                            myBundle
                        )
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }
        })
        root.findViewById<Button>(R.id.btn_sanitaire).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                // Same branching as blood sampling, leading to the sanitary screens instead.
                if (animal.ID_Lieu == 0) {
                    findNavController().navigate(
                        R.id.action_ficheAnimalFragment_to_sanitaireFicheFragment,
                        myBundle
                    )
                } else {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle("Catégorie")

                    builder.setPositiveButton(
                        "Collectif"
                    ) { _, _ ->
                        findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_sanitaireFragment,
                            myBundle
                        )
                    }
                    builder.setNegativeButton(
                        "Individuel"
                    ) { _, _ ->
                        findNavController().navigate(
                            R.id.action_ficheAnimalFragment_to_sanitaireFicheFragment,
                            myBundle
                        )
                    }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }
        })
        root.findViewById<Button>(R.id.btn_finition).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_finitionFicheFragment,
                    myBundle
                )
            }
        })

        // Selection is offered only for types P, H and X; every other type hides it, including an
        // empty one.
        if((animal.Type == "P") || (animal.Type == "H") || (animal.Type == "X")) {
            root.findViewById<Button>(R.id.btn_selection).visibility = View.VISIBLE
        } else {
            root.findViewById<Button>(R.id.btn_selection).visibility = View.GONE
        }

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Parsing runs for every type, so DN must be non-null and match dd/MM/yyyy (for example
        // "05/04/2021") for a birth date to be known.
        val dateBirth = try { sdf.parse(animal.DN!!) } catch (e: Exception) { null }
        // Finition is only offered to type "X" animals whose age reaches the threshold
        if(animal.Type == "X") {
            // Date.time gives milliseconds since the epoch for midnight of the parsed day in the
            // default time zone. The age from it is compared with the constant.
            if(dateBirth != null && System.currentTimeMillis() - dateBirth.time >= (459360000)) {
                root.findViewById<Button>(R.id.btn_finition).visibility = View.VISIBLE
            } else {
                root.findViewById<Button>(R.id.btn_finition).visibility = View.GONE
            }
        } else {
            root.findViewById<Button>(R.id.btn_finition).visibility = View.GONE
        }

        // The listener is attached whatever the visibility, but a GONE button cannot be clicked.
        root.findViewById<Button>(R.id.btn_selection).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.action_ficheAnimalFragment_to_selectionFragment,
                    myBundle
                )
            }
        })
        // Button visibility is fixed here from the animal at creation time and is not updated if
        // the shared animal changes later.
        return root
    }
}
