/*
 * Screen that registers one new animal. It reads the received animal, pere, dateMiseBas and
 * counters from the arguments, then lets the user pick a NID from the spinner of boucles for a
 * plaque, read an EID over Bluetooth and choose a sex. onCreateView must run first because it sets
 * the fields and myDb that onViewCreated, receiveBtMsg and the listeners use. NID, EID and sexe
 * are filled by separate callbacks, and btn_valider is enabled only once all three are set.
 * Validating inserts the animal, deletes its boucle, then either reopens this screen with nbSevres
 * + 1 or pops back.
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
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class IdentifieFragment : Fragment(), AdapterView.OnItemSelectedListener {
    lateinit var myDb: DatabaseHandler
    lateinit var listBoucleNID:ArrayList<String>
    lateinit var arrayAdapter: ArrayAdapter<String>
    lateinit var animal: AnimalClass
    lateinit var pere:String
    /**
     * Count of passes already done. With nbSaveSevres = 3, the passes run with nbSevres 0, 1 and
     * 2, and only the pass at 2 meets nbSevres >= nbSaveSevres - 1.
     */
    var nbSevres = 0
    var nbSaveSevres = 0
    lateinit var dateMiseBas:String
    /**
     * Bounds of the plaque numbers, read from the database in onViewCreated; prev and next are
     * disabled when selectedPlaque equals one of them.
     */
    var min = 1
    var max = 1
    var selectedPlaque = 1
    /**
     * NID is set by the spinner, EID by a Bluetooth read, and sexe is "M" or "F" from the sex
     * buttons.
     */
    var NID: String? = null
    var EID: String? = null
    var sexe: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sevre, container, false)
        // Each `as` cast throws if its key is missing, because a null result cannot be cast to a
        // non-null type; only selectedPlaque is optional.
        animal = arguments?.get("animal") as AnimalClass
        pere = arguments?.get("pere") as String
        dateMiseBas = arguments?.get("dateMiseBas") as String
        nbSevres = arguments?.get("nbSevres") as Int
        nbSaveSevres = arguments?.get("nbSaveSevres") as Int
        if (arguments?.containsKey("selectedPlaque") == true){
            selectedPlaque = arguments?.get("selectedPlaque") as Int
        }
        // Created here so it exists before onViewCreated and any Bluetooth callback use it.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        return view
    }

    /**
     * Called with the data read over Bluetooth. The database lookup runs on the calling thread and
     * only the view updates are posted to the UI thread. A read that already matches an animal
     * shows txt_erreur and is not kept as EID.
     */
    @SuppressLint("CutPasteId", "SetTextI18n")
    fun receiveBtMsg(data: String) {
        val existingAnimal = myDb.getAnimal(data)
        activity!!.runOnUiThread {
            if (existingAnimal != null) {
                requireView().findViewById<TextView>(R.id.txt_erreur).visibility = View.VISIBLE
                Log.i("CREATE", "Sevres erreur")
                // Starts a new BluetoothService with this same callback after a rejected read.
                BluetoothService(context!!, ::receiveBtMsg, requireView().findViewById(R.id.img_bt)).createService()
            } else {
                requireView().findViewById<TextView>(R.id.txt_erreur).visibility = View.INVISIBLE
                EID = data
                requireView().findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
                // The same three-field check runs in both sex listeners, so whichever input
                // arrives last enables the button. Nothing here disables it again.
                if (!EID.isNullOrEmpty() && !NID.isNullOrEmpty() && !sexe.isNullOrEmpty())
                {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                }
            }
        }
    }

    // Fonction pour désactiver ou activer les boutons prev et next en fonction de la plaque sélectionnée
    fun disablePrevOrNextIfNeed() {
        // Uses equality with min and max. With min 1, max 4 and selectedPlaque 1, prev is dimmed
        // to 0.75 and disabled while next stays enabled.
        if (selectedPlaque == min) {
            requireView().findViewById<ImageButton>(R.id.prev_button).isEnabled = false
            requireView().findViewById<ImageButton>(R.id.prev_button).isClickable = false
            requireView().findViewById<ImageButton>(R.id.prev_button).alpha = 0.75f
        } else {
            requireView().findViewById<ImageButton>(R.id.prev_button).isEnabled = true
            requireView().findViewById<ImageButton>(R.id.prev_button).isClickable = true
            requireView().findViewById<ImageButton>(R.id.prev_button).alpha = 1.0f
        }

        if (selectedPlaque == max) {
            requireView().findViewById<ImageButton>(R.id.next_button).isEnabled = false
            requireView().findViewById<ImageButton>(R.id.next_button).isClickable = false
            requireView().findViewById<ImageButton>(R.id.next_button).alpha = 0.75f
        } else {
            requireView().findViewById<ImageButton>(R.id.next_button).isEnabled = true
            requireView().findViewById<ImageButton>(R.id.next_button).isClickable = true
            requireView().findViewById<ImageButton>(R.id.next_button).alpha = 1.0f
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Identifié"

        // Wires the top bar icons, passes receiveBtMsg as the Bluetooth callback, and passes the
        // action used for the search screen.
        MobiPorcu.setOptionsMenu(
            context!!,
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_sevreFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            ::receiveBtMsg
        )


        requireView().findViewById<ImageButton>(R.id.male_button).setOnClickListener {
            // The chosen sex button is shown at full alpha and the other at 0.5.
            sexe = "M"
            requireView().findViewById<ImageButton>(R.id.male_button).alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.female_button).alpha = 0.5f
            if (!EID.isNullOrEmpty() && !NID.isNullOrEmpty() && !sexe.isNullOrEmpty())
            {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }

        requireView().findViewById<ImageButton>(R.id.female_button).setOnClickListener {
            sexe = "F"
            requireView().findViewById<ImageButton>(R.id.female_button).alpha = 1.0f
            requireView().findViewById<ImageButton>(R.id.male_button).alpha = 0.5f
            if (!EID.isNullOrEmpty() && !NID.isNullOrEmpty() && !sexe.isNullOrEmpty())
            {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }

        //Lecture du lecteur bluetooth
        MobiPorcu.mIsListening = true
        BluetoothService(context!!, ::receiveBtMsg, requireView().findViewById(R.id.img_bt)).createService()

        // définir le min et le max à partir de la base de données
        min = myDb.getMinPlaqueValue()
        max = myDb.getMaxPlaqueValue()
        // sélectionner la plaque sélectionnée initiale
        if (selectedPlaque < min) {
            // A value below min is raised to it. For example, the default of 1 with min 3
            // becomes 3.
            selectedPlaque = min
        }
        // A plaque above max (its last boucles used on the previous pass) goes down to max.
        if (selectedPlaque > max) {
            selectedPlaque = max
        }
        // désactiver les boutons précédent ou suivant en fonction de la plaque sélectionnée
        disablePrevOrNextIfNeed()
        // récupérer la liste des boucles pour la plaque sélectionnée
        val listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
        // remplir la liste des NID pour l'affichage
        listBoucleNID = ArrayList()
        listBoucle.forEach {
            // A boucle whose NID is null makes this throw.
            listBoucleNID.add(it.getNID()!!)
        }

        val spinner = requireView().findViewById<Spinner>(R.id.boucle_spinner)
        spinner.onItemSelectedListener = this@IdentifieFragment
        // The adapter uses this first list as its storage. The prev and next handlers refill it
        // with clear and addAll while listBoucleNID is replaced by a new list with the same
        // contents, so a spinner position indexes both the same way.
        arrayAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_item, listBoucleNID)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.boucle_spinner).adapter = arrayAdapter

        // This is the last pass, so the button text changes; the same condition decides between
        // pop and navigate below.
        if (nbSevres >= nbSaveSevres-1) {
            requireView().findViewById<Button>(R.id.btn_valider).text = "Valider"
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // Built for the next pass: it keeps the plaque and the counters and advances nbSevres
            // by one.
            val myBundle = bundleOf("animal" to animal,
                "pere" to pere,
                "dateMiseBas" to dateMiseBas,
                "selectedPlaque" to selectedPlaque,
                "nbSaveSevres" to nbSaveSevres,
                "nbSevres" to nbSevres + 1)
            // Takes the character at index 10 plus the last four characters. "ABCDEFGHIJKLMNO"
            // gives "K" + "LMNO" = "KLMNO". A NID shorter than 11 characters throws.
            val wkID = NID!!.substring(10, 11) + NID!!.takeLast(4)
            // Stores NID, EID, wkID, sexe, dateMiseBas, pere and the received animal's NID; the
            // other arguments are fixed values.
            myDb.insertAnimal(NID!!,
                EID!!,
                wkID,
                sexe!!,
                "P",
                dateMiseBas,
                pere,
                animal.getNID()!!,
                null,
                0,
                "",
                0,
                0,
                null,
                0.0,
                0,
                0,
                1)
            // Removing the used boucle keeps it out of the spinner on the next pass.
            myDb.deleteBoucle(NID!!)
            MobiPorcu.mSynchro = false
            if (nbSevres >= nbSaveSevres-1){
                Log.i("identifie", "pop")
                // Last pass: leaves this screen. Otherwise the screen navigates to itself with
                // myBundle, so the counter and the plaque carry over.
                findNavController().popBackStack()
            }else{
                findNavController().navigate(
                    R.id.action_sevreFragment_self,
                    myBundle
                )
            }

        }

        // gérer le clic sur le bouton précédent
        requireView().findViewById<ImageButton>(R.id.prev_button).setOnClickListener {
            // Steps down past empty plaques. From 5, if plaque 4 has no boucles and plaque 3 has
            // some, it stops at 3.
            selectedPlaque--
            var listBoucles = myDb.listAllBouclesFromPlaque(selectedPlaque)
            // si la plaque précédente est vide, continuer à précéder jusqu'à ce qu'on trouve une plaque non vide
            while (listBoucles.isEmpty()) {
                selectedPlaque--
                listBoucles = myDb.listAllBouclesFromPlaque(selectedPlaque)
            }
            listBoucleNID = ArrayList()
            listBoucles.forEach {
                listBoucleNID.add(it.getNID()!!)
            }
            // Met à jour l'ArrayAdapter avec la nouvelle liste de valeurs
            arrayAdapter.clear()
            arrayAdapter.addAll(listBoucleNID)
            arrayAdapter.notifyDataSetChanged()
            // onItemSelected does not fire when the selected position stays the same; a position
            // past the new list's end is moved to its last item, none (an empty plaque) to the first.
            NID = listBoucleNID[minOf(maxOf(spinner.selectedItemPosition, 0), listBoucleNID.size - 1)]
            // Run after the move so the buttons match the new selectedPlaque.
            disablePrevOrNextIfNeed()
        }

        // gérer le clic sur le bouton suivant
        requireView().findViewById<ImageButton>(R.id.next_button).setOnClickListener {
            // Mirror of prev: steps up past plaques with no boucles, then refills the adapter.
            selectedPlaque++
            var listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            // si la plaque suivante est vide, continuer à suivre jusqu'à ce qu'on trouve une plaque non vide
            while (listBoucle.isEmpty()) {
                selectedPlaque++
                listBoucle = myDb.listAllBouclesFromPlaque(selectedPlaque)
            }
            listBoucleNID = ArrayList()
            listBoucle.forEach {
                listBoucleNID.add(it.getNID()!!)
            }
            arrayAdapter.clear()
            arrayAdapter.addAll(listBoucleNID)
            arrayAdapter.notifyDataSetChanged()
            NID = listBoucleNID[minOf(maxOf(spinner.selectedItemPosition, 0), listBoucleNID.size - 1)]
            disablePrevOrNextIfNeed()
        }

    }

    /**
     * With nothing selected, NID keeps its previous value.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes listBoucleNID, which holds the same NIDs in the same order as the
        // adapter.
        NID = listBoucleNID[position]
    }
}
