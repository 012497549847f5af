/*
 * Lets the user pick a free boucle NID from a numbered plaque, choose a sex, and record a new
 * animal tied to the animal, pere and dateMiseBas passed in the arguments. onCreateView reads the
 * arguments and opens the database. onViewCreated then loads the plaque bounds, fills the spinner
 * and wires the buttons. The spinner sets NID, the sex buttons set sexe, and validation inserts
 * the animal and deletes the boucle it used. Validation then reopens this same fragment with an
 * incremented counter until the target count is reached, and after that pops back.
 */
package com.prilara.mobiporcu.ui.rsms

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

/**
 * Acts as its own spinner listener, so the spinner's selections land directly in NID.
 */
class IdentifieNoBtFragment : Fragment(), AdapterView.OnItemSelectedListener {

    lateinit var animal: AnimalClass

    lateinit var pere: String
    lateinit var dateMiseBas: String
    /**
     * Stays null until a sex button is tapped, and validation needs it to be set.
     */
    var sexe: String? = null

    /**
     * Defaults of 1 are replaced by the database bounds in onViewCreated, before any button is
     * wired.
     */
    var min: Int = 1
    var max: Int = 1

    /**
     * Starts at 1 unless the arguments carry a value, and is kept between min and max.
     */
    var selectedPlaque: Int = 1
    /**
     * Counts the animals already recorded in this chain of screens against nbSaveSevres. With
     * nbSaveSevres = 3, the screens run with nbSevres 0, 1 and 2. The last one satisfies 2 >= 3 -
     * 1, so three animals are inserted in total.
     */
    var nbSevres: Int = 0
    var nbSaveSevres: Int = 0

    /**
     * Spinner positions index this list, so it must hold the same NIDs in the same order as the
     * adapter.
     */
    lateinit var listBoucleNID: ArrayList<String>
    var NID: String? = null

    lateinit var myDb: DatabaseHandler
    lateinit var arrayAdapter: ArrayAdapter<String>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_identifie_no_bt, container, false)

        // Each cast throws if its key is missing or has another type, so every key except
        // selectedPlaque is required.
        animal = arguments?.get("animal") as AnimalClass
        pere = arguments?.get("pere") as String
        dateMiseBas = arguments?.get("dateMiseBas") as String

        nbSevres = arguments?.get("nbSevres") as Int
        nbSaveSevres = arguments?.get("nbSaveSevres") as Int

        if (arguments?.containsKey("selectedPlaque")!!) {
            selectedPlaque = arguments?.get("selectedPlaque") as Int
        }

        // Created here, before onViewCreated, which uses myDb on its first line of setup.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        return view
    }

    /**
     * Compares by equality only. Prev is dimmed at min and next at max, using 0.75 alpha when
     * disabled and 1 when enabled.
     */
    fun disablePrevOrNextIfNeed() {
        if (selectedPlaque == min) {
            requireView().findViewById<ImageButton>(R.id.prev_button).isEnabled = false
            requireView().findViewById<ImageButton>(R.id.prev_button).isClickable = false
            requireView().findViewById<ImageButton>(R.id.prev_button).alpha = 0.75f
        } else {
            requireView().findViewById<ImageButton>(R.id.prev_button).isEnabled = true
            requireView().findViewById<ImageButton>(R.id.prev_button).isClickable = true
            requireView().findViewById<ImageButton>(R.id.prev_button).alpha = 1f
        }
        if (selectedPlaque == max) {
            requireView().findViewById<ImageButton>(R.id.next_button).isEnabled = false
            requireView().findViewById<ImageButton>(R.id.next_button).isClickable = false
            requireView().findViewById<ImageButton>(R.id.next_button).alpha = 0.75f
        } else {
            requireView().findViewById<ImageButton>(R.id.next_button).isEnabled = true
            requireView().findViewById<ImageButton>(R.id.next_button).isClickable = true
            requireView().findViewById<ImageButton>(R.id.next_button).alpha = 1f
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Identifié"

        MobiPorcu.setOptionsMenu(context!!,
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_identifieNoBtFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null)

        // The tapped button gets full alpha and the other is faded to show the choice. Validation
        // is enabled only once both NID and sexe are set.
        requireView().findViewById<ImageButton>(R.id.male_button).setOnClickListener {
            sexe = "M"
            requireView().findViewById<ImageButton>(R.id.male_button).alpha = 1f
            requireView().findViewById<ImageButton>(R.id.female_button).alpha = 0.5f

            if (NID.isNullOrEmpty().not() && sexe.isNullOrEmpty().not()) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }
        requireView().findViewById<ImageButton>(R.id.female_button).setOnClickListener {
            sexe = "F"
            requireView().findViewById<ImageButton>(R.id.female_button).alpha = 1f
            requireView().findViewById<ImageButton>(R.id.male_button).alpha = 0.5f

            if (NID.isNullOrEmpty().not() && sexe.isNullOrEmpty().not()) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }

        // The bounds are read again every time the view is created, so they follow the current
        // database contents.
        min = myDb.getMinPlaqueValue()
        max = myDb.getMaxPlaqueValue()
        if (selectedPlaque < min) {
            selectedPlaque = min
        }
        // A plaque above max (its last boucles used on the previous screen) goes down to max.
        if (selectedPlaque > max) {
            selectedPlaque = max
        }

        // Plaque buttons
        disablePrevOrNextIfNeed()

        // Only the NID of each boucle is kept, and a boucle with a null NID would throw here.
        var listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
        listBoucleNID = ArrayList()
        for (b in listBoucle) {
            listBoucleNID.add(b.NID!!)
        }

        // The spinner's selection reaches onItemSelected; the plaque buttons also read it into NID.
        requireView().findViewById<Spinner>(R.id.boucle_spinner).onItemSelectedListener = this

        // Fill Boucle NID
        arrayAdapter = ArrayAdapter(context!!, R.layout.spinner_item, listBoucleNID)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.boucle_spinner).adapter = arrayAdapter

        // Marks the last screen of the chain, using the same test that decides between popping and
        // navigating below.
        if (nbSevres >= nbSaveSevres - 1) {
            requireView().findViewById<Button>(R.id.btn_valider).text = "Valider"
        }
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // The next screen gets nbSevres + 1 and the current plaque, so it continues from the
            // same place.
            val myBundle = bundleOf(
                Pair("animal", animal),
                Pair("pere", pere),
                Pair("dateMiseBas", dateMiseBas),
                Pair("selectedPlaque", selectedPlaque),
                Pair("nbSaveSevres", nbSaveSevres),
                Pair("nbSevres", nbSevres + 1)
            )

            // wkID is the character at index 10 of NID followed by its last four characters. A
            // 15-character NID gives index 10 plus indices 11–14, for five characters in all.
            var wkID = NID!!.substring(10,11)
            wkID += NID!!.takeLast(4)
            myDb.insertAnimal(NID!!, "999000000000999", wkID, sexe!!, "P", dateMiseBas,
                pere, animal.NID!!, null, 0, "", 0, 0,
                null, 0.0, 0, 0, 1)

            // Removing the boucle after inserting the animal keeps it from being offered again on
            // the next screen.
            myDb.deleteBoucle(NID!!)

            // Cleared after every insertion on this screen.
            MobiPorcu.mSynchro = false

            // On the last screen this returns to the caller. Otherwise it opens a fresh copy of
            // this fragment with the updated bundle.
            if (nbSevres >= nbSaveSevres - 1) {
                Log.i("identifie", "pop")
                findNavController().popBackStack()
            } else {
                // Lancer le fragment avec les bonnes données de navigations
                findNavController().navigate(
                    R.id.action_identifieNoBtFragment_self,
                    myBundle
                )
            }
        }
        // Steps down past empty plaques. From plaque 5, with 4 empty and 3 holding boucles, the
        // loop stops at 3.
        requireView().findViewById<ImageButton>(R.id.prev_button).setOnClickListener {
            selectedPlaque -= 1
            var listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            // S'il n'y a pas de boucles dans la plaque,
            // boucler pour se retrouver dans une plaque avec des boucles
            while (listBoucle.isEmpty()) {
                selectedPlaque -= 1
                listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            }
            listBoucleNID = ArrayList()
            for (b in listBoucle) {
                listBoucleNID.add(b.NID!!)
            }
            // The adapter keeps its own list, so it is refilled with the same NIDs to keep
            // positions aligned with listBoucleNID.
            arrayAdapter.clear()
            arrayAdapter.addAll(listBoucleNID)
            arrayAdapter.notifyDataSetChanged()
            // onItemSelected does not fire when the selected position stays the same; a position
            // past the new list's end is moved to its last item, none (an empty plaque) to the first.
            NID = listBoucleNID[minOf(maxOf(requireView().findViewById<Spinner>(R.id.boucle_spinner).selectedItemPosition, 0), listBoucleNID.size - 1)]

            disablePrevOrNextIfNeed()
        }
        // Mirrors the prev handler, stepping upward and skipping plaques that have no boucles.
        requireView().findViewById<ImageButton>(R.id.next_button).setOnClickListener {
            selectedPlaque += 1
            var listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            // S'il n'y a pas de boucles dans la plaque,
            // boucler pour se retrouver dans une plaque avec des boucles
            while (listBoucle.isEmpty()) {
                selectedPlaque += 1
                listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            }
            listBoucleNID = ArrayList()
            for (b in listBoucle) {
                listBoucleNID.add(b.NID!!)
            }
            arrayAdapter.clear()
            arrayAdapter.addAll(listBoucleNID)
            arrayAdapter.notifyDataSetChanged()
            NID = listBoucleNID[minOf(maxOf(requireView().findViewById<Spinner>(R.id.boucle_spinner).selectedItemPosition, 0), listBoucleNID.size - 1)]

            disablePrevOrNextIfNeed()
        }
    }

    /**
     * Stores the NID at the chosen position, and this is the value validation inserts and then
     * deletes.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        NID = listBoucleNID[position]
    }

    /**
     * Leaves NID at its last value.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
