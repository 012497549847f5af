/*
 * Shows a screen that switches an animal's sex between "F" and "M" when the user confirms, saves
 * the updated animal, and records the change as an event. onCreateView must run first, because it
 * reads the "animal" argument and opens the DatabaseHandler that the click handler in
 * onViewCreated uses. After both writes, it sets the MobiPorcu sync flag to false and returns to
 * the previous screen.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class ChgtSexeFragment : Fragment() {

    var dayOfMonth = 0
    var month = 0
    var year = 0
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler

    /**
     * Builds a dd/MM/yyyy string, adding 1 because Calendar.MONTH counts from zero; for example,
     * day 5 with MONTH 2 gives "05/03/" followed by the year.
     */
    private fun formatterDate(date: Calendar): String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val dayOfMonth = date[Calendar.DAY_OF_MONTH]
        return String.format("%02d", dayOfMonth) + "/" + String.format(
            "%02d",
            month + 1
        ) + "/" + year
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_chgt_sexe, container, false)

        // The "animal" argument must be present and be an AnimalClass, or this cast throws.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, v, myDb)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Changement Sexe"
        // The search icon navigates with R.id.action_mortFragment_to_gallerySearchFragment, and
        // all four icons share this fragment's database handler.
        MobiPorcu.setOptionsMenu(
            context!!,
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(), R.id.action_mortFragment_to_gallerySearchFragment,
            myDb, requireActivity(), null
        )
        // The event date is taken once, when the view is created, so it is the day the screen
        // opened rather than the day of the click.
        val c = Calendar.getInstance()
        val sDate = formatterDate(c)
        val myView = requireView()
        myView.findViewById<View>(R.id.btn_valider).setOnClickListener {
            // Toggle the animal's sex, then record the change as an event
            val newSexe: String = if (animal.Sexe!!.contentEquals("F")) "M" else "F"
            // Every field except the sex is written back exactly as it was read from the argument,
            // so the record keeps its other values.
            myDb.updateAnimal(
                animal.NID!!,
                animal.EID!!,
                animal.WkID!!,
                newSexe,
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
                animal.Vente,
                animal.Mort,
                1
            )
            // The comment comes from commentaire_txt. If that layout has no EditText, the safe
            // call yields null and toString stores the text "null".
            myDb.insertEvt(
                animal.NID!!, animal.EID!!, 23, sDate, null, 0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                null,
                null,
                null,
                null,
                null,
                0,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                0,
                0,
                null,
                0,
                0,
                0,
                0,
                null,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                null,
                null,
                null,
                0,
                myView.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text
                    .toString(), 1, null
            )
            MobiPorcu.mSynchro = false
            // Only the database changes here, and the AnimalClass passed in keeps its old sex.
            findNavController().popBackStack()
        }
    }
}
