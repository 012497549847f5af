/*
 * Records a selection event for one animal. The animal is read from the fragment arguments and a
 * database handler is opened when the view is created. The header, option icons, ear-type spinner
 * and yes/no radio groups are then set up, each starting from a default. Clicking Valider reads
 * every control, writes one row through insertEvt and pops the back stack. The ear type is the
 * only value kept in a field between callbacks; every other value is read from the views at click
 * time.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class SelectionFragment : Fragment() {
    lateinit var myView: View
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler
    var selectedOreille = 0  // 1:Flottantes, 2:tombante, 3:très tombantes
    /**
     * Spinner positions follow this list's order, so position 0 maps to code 1 and so on;
     * reordering it changes the stored codes.
     */
    var listTypesOreilles = arrayListOf("Flottantes", "Tombantes", "Très tombantes")

    /**
     * Calendar months start at 0, hence the +1. For example, day 5 with month index 2 gives
     * "05/03/" followed by the year.
     */
    private fun formatterDate(date: Calendar): String {
        return String.format("%02d", date.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", date.get(Calendar.MONTH)+1)
            .toString() + "/" + date.get(Calendar.YEAR).toString()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_selection, container, false)

        // The animal, view and handler are lateinit fields that onViewCreated reads, so they must
        // be set here, before the view callbacks run.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        return myView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val idEvt = 18 // Selection=18
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Sélection"
        //
        // Affichage du header Fiche Animal
        //
        MobiPorcu.setHeaderFiche(animal, myView, myDb)
        //
        // Menu Options
        //Synchro, Search
        //
        MobiPorcu.setOptionsMenu(context!!, view.findViewById<ImageView>(R.id.img_bt), view.findViewById<ImageView>(R.id.img_synchro),
            view.findViewById<ImageView>(R.id.img_search), view.findViewById<ImageView>(R.id.img_home), findNavController(),
            R.id.action_selectionFragment_to_gallerySearchFragment ,myDb,  activity!!, null)

        // The date is taken when the view is created, not when Valider is clicked, so the saved
        // date is the screen's opening date.
        val date = Calendar.getInstance()
        val dateNow = formatterDate(date)

        //liste déroulante pour le choix de l'oreille
        view.findViewById<Spinner>(R.id.spinnerOreilles).onItemSelectedListener =
            object: AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 1 becomes code 2, which matches the setSelection(1) default below.
                    selectedOreille = position+1
                }
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    TODO("not implemented")
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        val adapterOreilles = ArrayAdapter(context!!,
            R.layout.spinner_item, listTypesOreilles)
        adapterOreilles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.spinnerOreilles).adapter=adapterOreilles

        // valeur par defaut
        view.findViewById<Spinner>(R.id.spinnerOreilles).setSelection(1)
        // The order of this array defines the indexes of mapsValue in the click handler, and each
        // index is passed to the matching insertEvt argument.
        val listRadioGroup = arrayOf("pendines","ceinture","pattes","fil","cappu","facciatu","flanc","ventre","arriere","tete","daretu","daventi")
        // Ids are built from each name plus "Group" and "No", so the layout must declare ids with
        // exactly these names. Every group starts on its No button.
        listRadioGroup.forEach {
            // identifiants des RadioGroup et boutons retrouvés par leur nom
            val radioGroup = view.findViewById<RadioGroup>(resources.getIdentifier("${it}Group", "id", activity?.packageName))
            val radioSelect = resources.getIdentifier("${it}No", "id", activity?.packageName)
            radioGroup.check(radioSelect)
        }
        // The coat group defaults to grey. Only the black and grey buttons are mapped to a value
        // at click time.
        view.findViewById<RadioGroup>(R.id.robeGroup).check(R.id.robeGrise)


        //
        // VALIDER
        //Insert data dans la table EVT
        //
        view.findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // An empty field gives 0. Any other text is parsed as an integer.
            var nbTetines = 0
            if (view.findViewById<EditText>(R.id.editTitines)?.text.toString() != "") {
                nbTetines = view.findViewById<EditText>(R.id.editTitines)?.text.toString().toInt()
            }
            // Remains null if neither known coat button is checked.
            var robe:String? = null
            view.findViewById<RadioGroup>(R.id.robeGroup).let {
                when(it.checkedRadioButtonId) {
                    R.id.robeNoire -> {
                        robe = "N"
                    }
                    R.id.robeGrise -> {
                        robe = "G"
                    }
                }
            }
            // Each cell is -1 until its group's Yes or No button is found checked, so a group left
            // with no matching selection is stored as -1.
            var mapsValue = Array<Int>(12,{-1})
            var index = 0

            // index advances in step with listRadioGroup. For example, "fil" is the fourth name,
            // so its answer lands in mapsValue[3] and is passed as fil.
            listRadioGroup.forEach {
                // identifiants des RadioGroup et boutons retrouvés par leur nom
                val radioGroup = view.findViewById<RadioGroup>(resources.getIdentifier("${it}Group", "id", activity?.packageName))
                val radioYes = resources.getIdentifier("${it}Yes", "id", activity?.packageName)
                val radioNo = resources.getIdentifier("${it}No", "id", activity?.packageName)

                radioGroup.let {
                    when(it.getCheckedRadioButtonId()) {
                        radioNo -> {
                            mapsValue[index] = 0
                        }

                        radioYes -> {
                            mapsValue[index] = 1
                        }
                    }
                }
                index+=1
            }
            // NID and EID are force-unwrapped, so the animal passed in must carry both. oreille
            // comes from the spinner field, not from the views.
            myDb.insertEvt(nid=animal.NID!!,
                eid=animal.EID!!,
                id_type_evt=idEvt,
                date_evt=dateNow,
                sel_tetines=nbTetines,
                sel_robe=robe,
                sel_pendines=mapsValue[0],
                sel_oreilles=selectedOreille,
                sel_ceinture=mapsValue[1],
                sel_pattes=mapsValue[2],
                sel_fil=mapsValue[3],
                sel_capi=mapsValue[4],
                sel_taches=mapsValue[5],
                sel_flanc=mapsValue[6],
                sel_ventre= mapsValue[7],
                sel_arriere=mapsValue[8],
                sel_tete=mapsValue[9],
                sel_daretu=mapsValue[10],
                sel_davanti=mapsValue[11],
            commentaire=view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
            to_update=1)


            // This flag is cleared right after the insert and before the previous screen is shown
            // again.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        } // click button Valider



    }

}
