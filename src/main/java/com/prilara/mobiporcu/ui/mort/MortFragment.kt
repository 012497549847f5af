/*
 * Records an animal's death. onCreateView reads the animal from the fragment arguments, opens the
 * database and fills the header, and it must run before onViewCreated, which uses animal and myDb.
 * The user picks a date either by stepping one day back or forward, or from a calendar dialog.
 * Both paths write into the year, month and dayOfMonth fields and into one local Calendar that the
 * listeners share. Validating updates the animal row, inserts an event dated with the displayed
 * text and returns to the previous screen.
 */
package com.prilara.mobiporcu.ui.mort

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar

class MortFragment : Fragment() {

    /**
     * Opened in onCreateView and reused by the header, the options menu and the validate handler.
     */
    lateinit var myDb : DatabaseHandler

    /**
     * Comes from the "animal" argument; the cast throws if that argument is missing or is another
     * type.
     */
    lateinit var animal : AnimalClass
    /**
     * year, month and dayOfMonth hold the date being edited. month is zero-based, like
     * Calendar.MONTH, and both the step buttons and the calendar dialog write these fields.
     */
    var year = 0
    var month: Int = 0
    var dayOfMonth = 0
    /**
     * Pads the day and the one-based month to two digits. For example, day 5 with month index 2
     * gives "05/03/" followed by the year.
     */
    fun formatterDate(date : Calendar) : String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val dayOfMonth = date[Calendar.DAY_OF_MONTH]
        val jour = String.format("%02d", dayOfMonth)
        val mois = String.format("%02d", month+1)
        return "$jour/$mois/$year"
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView =  inflater.inflate(R.layout.fragment_mort, container, false)

        animal = arguments?.get("animal") as AnimalClass

        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        MobiPorcu.setHeaderFiche(animal, rootView, myDb)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        //Page en cours
        val btPage = requireView().findViewById<TextView>(R.id.appBarTitle)
        btPage.text = "Mobiporcu - Mort"

        //Menu d'options
        MobiPorcu.setOptionsMenu(context!!,
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_mortFragment_to_gallerySearchFragment,
            myDb, activity!!, null)

        // date starts at the current moment and is captured by every listener below. today is a
        // snapshot of it that the forward button compares against.
        val date = Calendar.getInstance()
        val today = date.time
        year = date[Calendar.YEAR]
        month = date[Calendar.MONTH]
        dayOfMonth = date[Calendar.DAY_OF_MONTH]
        requireView().findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        requireView().findViewById<Button>(R.id.btn_less).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Calendar is lenient by default, so a day of 0 or below rolls back into earlier
                // months. For example, pressing once on the 1st shows the last day of the previous
                // month while the field itself holds 0.
                dayOfMonth--
                date.set(year, month, dayOfMonth)
                // After any step back the date is before today, so moving forward becomes possible
                // again.
                requireView().findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        requireView().findViewById<Button>(R.id.btn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dayOfMonth++
                date.set(year, month, dayOfMonth)
                // set() leaves the time-of-day fields from getInstance untouched. Returning to
                // today's day therefore gives a time equal to today, and the button is hidden so
                // the date cannot pass today.
                if (date.time.compareTo(today)>=0) requireView().findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })


        // Below API 26 the calendar button is hidden, although its listener is still attached.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requireView().findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }

        requireView().findViewById<Button>(R.id.btn_calendar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Initialize a new instance of
                // custom dialog
                val myDialog: AlertDialog.Builder = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)

                // In custom dialog we have CalendarView
                val view = myDialogView.findViewById<CalendarView>(R.id.calendarView)
                // Days after the present moment cannot be selected.
                view.maxDate  = System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
                    // A selection only copies the values into the shared fields. Nothing is shown
                    // or applied until Valider is pressed, and a cancel puts back the shown date.
                    override fun onSelectedDayChange(calendarView: CalendarView, lyear: Int, lmonth: Int, lDayOfMonth: Int) {
                        year = lyear
                        month = lmonth
                        dayOfMonth = lDayOfMonth
                    }
                })

                // Set that view to our builder
                myDialog.setView(myDialogView)
                    .setPositiveButton("Valider", DialogInterface.OnClickListener
                    { dialog, id ->
                        // Setting the date in the text view.
                        date[year, month] = dayOfMonth
                        // By this point the indexed assignment has called date.set(year, month,
                        // dayOfMonth) with the last values in the fields.
                        val dateView = requireView().findViewById<TextView>(R.id.txt_date_calendar)
                        dateView.text = formatterDate(date)
                        requireView().findViewById<Button>(R.id.btn_more).visibility = if (date.time.compareTo(today)>=0) View.INVISIBLE else View.VISIBLE
                        dialog.dismiss()
                    })
                    .setNegativeButton("Annuler", DialogInterface.OnClickListener
                    { dialog, which -> dialog.cancel() })
                    .setOnCancelListener { year = date[Calendar.YEAR]; month = date[Calendar.MONTH]; dayOfMonth = date[Calendar.DAY_OF_MONTH] }

                // A new dialog and layout are built on each click.
                val customDialog: AlertDialog = myDialog.create()
                customDialog.show()
            }
        })


        //Valider
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // The event date is the text shown on screen, in dd/MM/yyyy form.
                val mDate = requireView().findViewById<TextView>(R.id.txt_date_calendar).text.toString()

                
                // The animal's own values are passed back unchanged, with 1 in the two trailing
                // arguments. Each !! throws if that property is null.
                myDb.updateAnimal(animal.NID!!,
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
                    animal.Vente,
                    1,
                    1)
                // The event uses the animal's NID and EID, 0, the displayed date, the typed
                // comment and to_update = 1.
                myDb.insertEvt(animal.NID!!,
                    animal.EID!!,
                    0,

                    mDate,
                    commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                    to_update = 1
                )

                //  On revient à l'écran précédent
                MobiPorcu.mSynchro = false
                // mSynchro is cleared before the back stack is popped.
                findNavController().popBackStack()
            }
        })

    }
}
