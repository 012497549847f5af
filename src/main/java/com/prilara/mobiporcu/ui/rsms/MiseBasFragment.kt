/*
 * Records a farrowing event for the sow passed in the fragment arguments. onCreateView reads the
 * animal and opens the database; onViewCreated then checks that a last mating with a boar exists
 * and that the sow's last reproduction state is 2, and closes the screen otherwise. The date
 * picker and the two counters hold their state only in their widgets, and the confirm button reads
 * the widgets back. It then writes an event of type 8 and an animal update, clears
 * MobiPorcu.mSynchro and goes back.
 */
package com.prilara.mobiporcu.ui.rsms

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.ParenteClass
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar

class MiseBasFragment : Fragment() {
    /**
     * Created in onCreateView and used by the checks and the confirm button in onViewCreated, so
     * it relies on onCreateView having run first.
     */
    lateinit var myDb : DatabaseHandler
    lateinit var animal : AnimalClass
    /**
     * Relationship rows for this sow against the boars, filled in onViewCreated and searched for
     * the boar of the last mating.
     */
    lateinit var listParente         : ArrayList<ParenteClass>
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val myView =  inflater.inflate(R.layout.fragment_mise_bas, container, false)
        // The cast fails if the "animal" argument is missing, so callers must always pass an
        // AnimalClass under that key.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(this.context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal,myView, myDb)

        return myView
    }

    fun formatterDate (date: Calendar) : String {

        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH) // les mois commencent à 0, pour janvier
        val day = date.get(Calendar.DAY_OF_MONTH)

        // Gives day/month/year with two-digit day and month, adding 1 to the zero-based month. For
        // example, day 5 and MONTH 2 give "05/03/" followed by the year.
        return String.format("%02d", day).toString() +
               "/" +
               String.format("%02d", month + 1).toString() + "/" + year.toString()

    }


    /**
     * Sets up the date selector, starting on today's date. Both arrow buttons and the dialog share
     * the year, month and day variables, and each applies them to the same Calendar, so a date
     * validated in the dialog is where later steps start.
     */
    fun initCalendar (myCalendarView: View) {

        // Keeps the current time of day, so comparing against today (taken from this same
        // instance) is equal once the day is back to today.
        val date = Calendar.getInstance()
        val today = date.time
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH) // les mois commencent à 0, pour janvier
        var day = date.get(Calendar.DAY_OF_MONTH)

        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        // Only day changes and year and month stay fixed. Calendar is lenient by default, so day 0
        // of a month becomes the last day of the month before, and the display moves back across
        // months.
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener { _ ->

            date.set(year, month, --day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        }

        // Hides the forward button once the date reaches today, so the counter never goes past the
        // current day.
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener { _ ->

            date.set(year, month, ++day)
            if (date.time >= today)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        }

        //Permet d'afficher le calendar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) // Disable button for API < 26
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE

        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener { _ ->

            val myDialog = AlertDialog.Builder(this.context!!)
            val myDialogView: View = LayoutInflater.from(this.context!!).inflate(R.layout.dialog_calendar, null)
            // Future days cannot be picked in the dialog.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            // Only records the picked values. The shown date changes when the user presses
            // "Valider".
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _, lYear, lMonth, dayOfMonth ->
                year= lYear
                month = lMonth
                day = dayOfMonth
            }
            myDialog.setView(myDialogView)

            myDialog.setPositiveButton("Valider") { dialog, _ ->
                date.set(year, month, day)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                dialog.dismiss()
            }
            myDialog.setNegativeButton("Annuler") { dialog, _ ->
                year = date.get(Calendar.YEAR); month = date.get(Calendar.MONTH); day = date.get(Calendar.DAY_OF_MONTH)
                dialog.cancel()
            }
            val customDialog = myDialog.create()
            customDialog.show()
        }

    }

    /**
     * Wires the minus and plus buttons of one counter view. Its value stays between 0 and 99, and
     * an empty or non-numeric field counts as 0.
     */
    fun initNb(nbView: View) {

        nbView.findViewById<Button>(R.id.btn_nb_less).setOnClickListener {
            var nb = nbView.findViewById<EditText>(R.id.txt_nb_selected).text.toString().toIntOrNull() ?: 0
            if (nb > 0) nb--
            nbView.findViewById<EditText>(R.id.txt_nb_selected).setText(nb.toString())
        }

        nbView.findViewById<Button>(R.id.btn_nb_more).setOnClickListener {
            var nb = nbView.findViewById<EditText>(R.id.txt_nb_selected).text.toString().toIntOrNull() ?: 0
            if (nb < 99) nb++
            nbView.findViewById<EditText>(R.id.txt_nb_selected).setText(nb.toString())
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Mise en bas"
        MobiPorcu.setOptionsMenu(this.context!!,
                requireView().findViewById(R.id.img_bt),
                                requireView().findViewById(R.id.img_synchro),
                                requireView().findViewById(R.id.img_search),
                                requireView().findViewById(R.id.img_home),
                                findNavController(),
                                R.id.action_miseBasFragment_to_gallerySearchFragment,
                                myDb,
                                activity!!,
                                null)

        // Each call works only inside the given included view, so the same counter layout can
        // serve both live and dead piglets.
        initCalendar(requireView().findViewById(R.id.calendar))
        initNb(requireView().findViewById(R.id.nb_vivants))
        initNb(requireView().findViewById(R.id.nb_morts))
        // Only the dead count is seeded here. The live count keeps whatever its layout holds.
        requireView().findViewById<View>(R.id.nb_morts).findViewById<EditText>(R.id.txt_nb_selected).setText("0")

        //Recherche le verrat de la dernière saillie
        val lastSaillie = myDb.getLastEvtSaillie(animal.NID!!)
        // Checked before the state check, so a sow with no recorded mating gets this message
        // first. Returning stops all later wiring, including the confirm button.
        if (lastSaillie.second.NID_Verrat == null) { // Aucune trace de saillie
            Toast.makeText(this.context, "Aucune saillie d\u00e9tect\u00e9e !", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }

        //Vérifie si la truie est en attente de mise bas
        if (animal.Dernier_evt_repro != 2) {
            Toast.makeText(this.context, "Cette truie n'est pas en attente de mise bas !", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }

        //Renseigne le verrat de la saillie
        //Recherche le lien de parenté avec le verrat de la dernière saillie
        listParente = myDb.listAllVerratParente(animal.NID!!,0)
        // Shows the working ID of the boar whose NID matches the one on the last mating.
        requireView().findViewById<View>(R.id.verratSelected).findViewById<TextView>(R.id.txtWkIdAnimal).text = listParente[listParente.indexOfFirst { parente -> parente.NID_Verrat == lastSaillie.second.NID_Verrat }].WkID_Verrat

        // The stored rate is scaled by 1000, so a taux of 125 is shown as 0.125.
        val coeff = listParente[listParente.indexOfFirst { parente -> parente.NID_Verrat == lastSaillie.second.NID_Verrat }].Taux.toFloat() / 1000
        requireView().findViewById<View>(R.id.verratSelected).findViewById<TextView>(R.id.txtCoeff).text = coeff.toString()
        // Adds the mating date and time to the label's existing text.
        requireView().findViewById<TextView>(R.id.txt_saillie).text = requireView().findViewById<TextView>(R.id.txt_saillie).text.toString() + " " + lastSaillie.second.Date_evt + " " + lastSaillie.second.Heure_evt

        //Action du bouton valider
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener{
            //Récupérer les données de la saisie
            val mDateMiseBas = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // The counters are read back from their text fields at click time, not from separate
            // variables.
            val nbVivants = requireView().findViewById<View>(R.id.nb_vivants).findViewById<EditText>(R.id.txt_nb_selected).text.toString().toIntOrNull() ?: 0
            val nbMorts = requireView().findViewById<View>(R.id.nb_morts).findViewById<EditText>(R.id.txt_nb_selected).text.toString().toIntOrNull() ?: 0

            // Inscription de l'événement Mise Bas dans la base de données
            myDb.insertEvt(animal.NID!!, animal.EID!!, 8, mDateMiseBas, null, 0, 0, 0, 0,
                    0, 0, 0, 0,
                    0, 0, 0, nbVivants, 0, null, null, null,
                    null, null, 0, null, null, null, null,
                    null, null, null, nbMorts, 0, null, 0,
                    0, 0, 0, null, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                    null, null, null, 0,
                    requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),1, null)

            // Passes the animal's current fields back unchanged, except the value 9 in the slot
            // after famille and the final 1.
            myDb.updateAnimal(animal.NID!!, animal.EID!!, animal.WkID!!, animal.Sexe!!, animal.Type!!,
                    animal.DN!!, animal.NID_Pere, animal.NID_Mere, animal.NID_Mere_Adoptive, animal.ID_Lieu,
                    animal.Famille!!, 9, animal.Statut, animal.Date_next, animal.Parente!!,
                    animal.Vente, animal.Mort, 1)

            // Marks that local data has changed since the last sync, and this happens before
            // leaving the screen.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }

    }

}
