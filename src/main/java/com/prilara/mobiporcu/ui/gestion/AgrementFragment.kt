/*
 * Records an approval decision for one animal passed in the fragment arguments. The screen shows
 * the animal header, lets the user pick an expert in a spinner and tick a sale checkbox, then one
 * of two buttons saves the outcome. Each button inserts an event row with agre set to 1 or 0,
 * rewrites the animal with the checkbox value as its sale flag, clears mSynchro and pops back to
 * the previous screen. The database handler is created in onCreateView and must exist before
 * onViewCreated passes it to the menu and header helpers.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu.Companion.dbVersion
import com.prilara.mobiporcu.MobiPorcu.Companion.expertsAgrement
import com.prilara.mobiporcu.MobiPorcu.Companion.mSynchro
import com.prilara.mobiporcu.MobiPorcu.Companion.setHeaderFiche
import com.prilara.mobiporcu.MobiPorcu.Companion.setOptionsMenu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

/**
 * A simple [Fragment] subclass.
 */
class AgrementFragment : Fragment() {
        /**
         * Created in onCreateView and used by onViewCreated and both click handlers, so it depends
         * on onCreateView running first.
         */
        private lateinit var myDb: DatabaseHandler
        private var animal:AnimalClass?=null
        /**
         * Holds the id of the selected expert, not the displayed name. onItemSelected sets it, and
         * only the approve button reads it.
         */
        private lateinit var selectedExpertId:String

        /**
         * Builds a dd/MM/yyyy string with day and month padded to two digits. Calendar.MONTH is
         * zero-based, so one is added: 5 March 2024 has MONTH 2, giving "05/03/2024".
         */
        private fun formatterDate(date: Calendar):String{
            val year=date.get(Calendar.YEAR)
            val month=date.get(Calendar.MONTH)
            val day=date.get(Calendar.DAY_OF_MONTH)

            val dayFormatted= String.format("%02d",day)
            val monthFormatted = String.format("%02d",(month+1))

            return dayFormatted + "/" + monthFormatted + "/" + year
        }

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
                // Inflate the layout for this fragment
                val root=inflater.inflate(R.layout.fragment_agrement, container, false)
                // Opened here rather than in onViewCreated so the handler exists before the view
                // setup below uses it.
                myDb = DatabaseHandler(requireContext(),dbVersion)
                return root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)
                // Set the app_bar
                requireView().findViewById<TextView>(R.id.appBarTitle).text="Mobiporcu - Agrément"
                setOptionsMenu(
                        requireContext(),
                        requireView().findViewById<ImageView>(R.id.img_bt),
                        requireView().findViewById<ImageView>(R.id.img_synchro),
                        requireView().findViewById<ImageView>(R.id.img_search),
                        requireView().findViewById<ImageView>(R.id.img_home),
                        findNavController(),
                        R.id.action_agrementFragment_to_gallerySearchFragment,
                        myDb,
                        requireActivity(),
                        null
                )
                // The caller must put an AnimalClass under the "animal" key. A missing or null
                // argument makes this cast throw, and both buttons capture this local value.
                val animal=arguments?.get("animal") as AnimalClass
                // Display the ficheHeader
                setHeaderFiche(animal, view, myDb)
                // Only females get the sale wording on the checkbox. For other animals the
                // checkbox keeps its layout text, but both buttons still read it the same way.
                if (animal.Sexe == "F") {
                        // Vente ou réforme ?
                        val myCheckbox=requireView().findViewById<CheckBox>(R.id.checkbox_vente)!!
                        myCheckbox.text="Destinée à la vente"
                }

                // Expert Agrément spinner
                requireView().findViewById<Spinner>(R.id.spinnerExpert)!!.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
                        override fun onItemClick(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                        ) {
                                // ne sert pas, mais c'est obligatoire
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                                // Ne sert pas, mais c'est obligatoire
                        }

                        // The spinner position indexes expertsAgrement directly. This works
                        // because the adapter below lists the names in the same order as that
                        // list.
                        override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View?,
                                position: Int,
                                id: Long
                        ) {
                                selectedExpertId = expertsAgrement!![position].id
                        }
                }
                // The names are mapped in list order, so spinner position N shows the name of
                // expertsAgrement[N], whose id onItemSelected stores.
                val spinnerAdapter = ArrayAdapter(
                        requireContext(),
                        R.layout.spinner_item,
                        // Dans expertsAgrement, ne stocker que le nom de l'expert
                        expertsAgrement!!.map { it.name }
                )
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                requireView().findViewById<Spinner>(R.id.spinnerExpert).adapter = spinnerAdapter


                // The date is computed once when the view is created. Both buttons record this
                // date even if they are pressed later, for example after midnight.
                val date =formatterDate(Calendar.getInstance())
                requireView().findViewById<Button>(R.id.btn_agreer).also {
                        // Saving happens only when no error is set on the sample TextInputLayout,
                        // its inner edit text, or the inner EditText found by id. Otherwise a
                        // toast reports the sample field and nothing is written.
                        it.setOnClickListener {
                                // Vérifier les champs numériques
                                if (requireView().findViewById<TextInputLayout>(R.id.editTextEchantillon)?.error==null && requireView().findViewById<TextInputLayout>(R.id.editTextEchantillon)?.editText?.error==null && requireView().findViewById<EditText>(R.id.editTextEchantillonInside).error==null){
                                        // The checkbox is stored as an integer flag, 1 when
                                        // checked and 0 otherwise. The event and the animal update
                                        // receive the same value.
                                        val ventePrevu= if (requireView().findViewById<CheckBox>(R.id.checkbox_vente)!!.isChecked) 1 else 0
                                        // Writes an event of type code 15 dated with the value
                                        // captured above. It carries the sample text, the expert
                                        // id, the standard text, agree = 1 and to_update = 1. An
                                        // empty sample or standard field is stored as an empty
                                        // string.
                                        myDb.insertEvt(
                                                animal.NID!!,
                                                animal.EID!!,
                                                15,
                                                date,
                                                echantillon =  requireView().findViewById<TextInputLayout>(R.id.editTextEchantillon)!!.editText?.text.toString(),
                                                expert = selectedExpertId,
                                                standard = requireView().findViewById<EditText>(R.id.editTextStandard)!!.text.toString(),
                                                agree = 1,
                                                vente = ventePrevu,
                                                commentaire = "",
                                                to_update = 1
                                        )
                                        // Rewrites the animal with its own current values except
                                        // the sale flag, which becomes ventePrevu, and a final
                                        // argument of 1. Every field read with !! must be
                                        // non-null, or the click throws after the event has
                                        // already been inserted.
                                        myDb.updateAnimal(
                                        animal.NID!!,
                                        animal.EID!!,
                                        animal.WkID!!,
                                        animal.Sexe!!,
                                        animal.Type!!,
                                        animal.DN!!,
                                        animal.NID_Pere,
                                        animal.NID_Mere,
                                        animal.NID_Mere_Adoptive,
                                        animal.ID_Lieu,
                                        animal.Famille!!,
                                        animal.Dernier_evt_repro,
                                        animal.Statut,
                                        animal.Date_next,
                                        animal.Parente!!,
                                        ventePrevu,
                                        animal.Mort,
                                        1
                                        )
                                        // Shared flag in the MobiPorcu companion, cleared after
                                        // each local write. The refusal path clears it in the same
                                        // way.
                                        mSynchro = false

                                        // Returns to the previous screen only after both writes
                                        // have completed.
                                        findNavController().popBackStack()
                                } else Toast.makeText(context,"Le champ Echantillon contient une erreur.", Toast.LENGTH_LONG).show()

                        }
                }

                // Pas agrée
                requireView().findViewById<Button>(R.id.btn_pas_agreer)!!.also{
                        // The refusal path skips the sample validation. It records no sample,
                        // expert or standard, only agree = 0 with the same date, sale flag and
                        // to_update values.
                        it.setOnClickListener {
                                val ventePrevu= if (requireView().findViewById<CheckBox>(R.id.checkbox_vente)!!.isChecked) 1 else 0
                                myDb.insertEvt(
                                        animal.NID!!,
                                        animal.EID!!,
                                        15,
                                        date,
                                        agree = 0,
                                        vente = ventePrevu,
                                        commentaire = "",
                                        to_update = 1
                                )
                                // Same animal rewrite as the approve path. The sale flag is still
                                // taken from the checkbox, so a refused animal can be marked for
                                // sale.
                                myDb.updateAnimal(
                                        animal.NID!!,
                                        animal.EID!!,
                                        animal.WkID!!,
                                        animal.Sexe!!,
                                        animal.Type!!,
                                        animal.DN!!,
                                        animal.NID_Pere,
                                        animal.NID_Mere,
                                        animal.NID_Mere_Adoptive,
                                        animal.ID_Lieu,
                                        animal.Famille!!,
                                        animal.Dernier_evt_repro,
                                        animal.Statut,
                                        animal.Date_next,
                                        animal.Parente!!,
                                        ventePrevu,
                                        animal.Mort,
                                        1
                                )
                                mSynchro=false
                                // Leaves the screen right after saving, so each button press
                                // records exactly one event.
                                findNavController().popBackStack()
                        }
                }
        }
}
