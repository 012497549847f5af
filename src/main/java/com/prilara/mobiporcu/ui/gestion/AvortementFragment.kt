/*
 * Shows a screen that records one dated event with a free-text comment for the animal passed in
 * the fragment arguments, then rewrites that animal's record and returns to the previous screen.
 * onCreateView reads the animal and opens the database handler, and onViewCreated and the validate
 * button rely on both, so it must run first. initCalendar wires a one-day stepper and a
 * date-picker dialog around a single Calendar. Every change is rendered through formatterDate into
 * the text view whose content is later saved as the event date. Nothing is written until the
 * validate button is pressed.
 */
package com.prilara.mobiporcu.ui.gestion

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
import java.util.Date

class AvortementFragment : Fragment()  {
    lateinit var myDb : DatabaseHandler
    lateinit var  animal : AnimalClass
    var dayOfMonth = 0
    var month = 0
    var year = 0

    /**
     * Builds a day/month/year string with a two-digit day and month. Calendar months start at
     * zero, hence the +1, so day 5 of MONTH 2 gives "05/03/" followed by the year.
     */
    fun formatterDate(dateTxt : Calendar) : String{
        val year = dateTxt[Calendar.YEAR]
        val month = dateTxt[Calendar.MONTH]
        val day = dateTxt[Calendar.DAY_OF_MONTH]
        var dateSt = ""
        dateSt = String.format("%02d", day) + "/" + String.format("%02d", month +1) +"/"+year
        return dateSt
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_avortement, container, false)
        //La base de données
        animal = this.arguments?.get("animal") as AnimalClass
        // The handler is kept in myDb because onViewCreated passes it to the options menu and the
        // validate button writes through it. The cast above throws if the "animal" argument is
        // missing or of another type.
        myDb = DatabaseHandler(this.context!!, MobiPorcu.dbVersion)

        MobiPorcu.setHeaderFiche(animal, root, myDb)

        return root
    }
    fun initCalendar(myCalendarView: View){
        //On créé un objet calendar
        val myCalendar = Calendar.getInstance()
        /*
        On définit une date de référence
         */
        val today: Date = myCalendar.time
        /*
        On récupère les attributs de la date de référence
         */
        var year = myCalendar[Calendar.YEAR]
        // year, month and dayOfMonth are locals captured by the three click listeners below. They
        // shadow the class fields of the same name, so only these captured copies track the
        // selected date.
        var month = myCalendar[Calendar.MONTH]
        var dayOfMonth = myCalendar[Calendar.DAY_OF_MONTH]


        val dateTxt = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        dateTxt.text = formatterDate(myCalendar)
        /*
        Lorsque l'on clic sur btn_less on recule d'un jour la date selectionnée
         */
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // The day may go below 1. Calendar is lenient by default, so set(year, month, 0) lands
            // on the last day of the previous month while year and month stay unchanged, and later
            // steps keep counting from that base.
            dayOfMonth -= 1
            //On met à jour myCalendar en sortant un jour à sa date selectionnée initialement
            myCalendar[year, month] = dayOfMonth
            // Stepping back always leaves a day before today, so the forward button is shown
            // again.
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE

            //On met à jour la date de txt_date_calendar pour au format de myCalendar
            dateTxt.text = formatterDate(myCalendar)

        }
        /*
        Lorsque l'on clic sur btn_more on avance d'un jour la date selectionnée,
        le bouton est masqué une fois la date du jour atteinte
        */
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            dayOfMonth += 1
            myCalendar[year, month] = dayOfMonth
            val selectedDate: Date = myCalendar.time
            // myCalendar keeps the time of day it had when created, the same as today, so when the
            // steps come back to today the two Dates compare equal and the button hides.
            if (selectedDate >= today) {
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            dateTxt.text = formatterDate(myCalendar)

        }

        // Below API 26 the dialog button is hidden, leaving only the one-day steps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        /*
        Lors de l'appuie sur btn_calendar, on ouvre un dialogue pour choisir la date
         */
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val myDialog = AlertDialog.Builder(this.context!!)

            val myDialogView: View = LayoutInflater.from(this.context!!).inflate(R.layout.dialog_calendar, null)

            // Capping the picker at the current time stops a future date from being chosen.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->
                year = lYear
                month = lMonth
                dayOfMonth = lDayOfMonth
            }

            // The positive button reaches txt_date_calendar through the fragment root and the
            // calendar include, which is the same view that onViewCreated passed to initCalendar.
            myDialog.setView(myDialogView)
                .setPositiveButton("Valider") { dialog, whichButton -> //On créé une nouvelle date mettre à jour du dialogue
                    myCalendar[year, month] = dayOfMonth

                    //On met à jour la date de txt_date_calendar pour au format de myCalendar
                    this@AvortementFragment.requireView().findViewById<View>(R.id.calendar)
                        .findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(myCalendar)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (myCalendar.time < today) View.VISIBLE else View.INVISIBLE
                    dialog.dismiss()
                }
                .setNegativeButton("Annuler") { dialog, whichButton -> //annule action
                    // A day tapped before cancelling is dropped: the steps go on from the shown date.
                    year = myCalendar[Calendar.YEAR]
                    month = myCalendar[Calendar.MONTH]
                    dayOfMonth = myCalendar[Calendar.DAY_OF_MONTH]
                    dialog.cancel()
                }


            val customDialog = myDialog.create()
            customDialog.show()

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Avortement"
        MobiPorcu.setOptionsMenu(this.context!!, view.findViewById<ImageView>(R.id.img_bt),
            view.findViewById<ImageView>(R.id.img_synchro),
            view.findViewById<ImageView>(R.id.img_search),
            view.findViewById<ImageView>(R.id.img_home), findNavController(),
            R.id.action_mortFragment_to_gallerySearchFragment, myDb, this.activity!!, null)
        // initCalendar runs here because requireView only returns the layout once onCreateView has
        // returned it.
        val myCalendarView : View = requireView().findViewById(R.id.calendar)
        initCalendar(myCalendarView)

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            val myCalendarView : View = requireView().findViewById(R.id.calendar)
            // The displayed text is stored as the event date, so the format built by formatterDate
            // is what reaches the database.
            val dateEvt = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            myDb.insertEvt(animal.NID!!, animal.EID!!, 24, dateEvt, null, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, null, null, null, null,
                null, 0, null, null, null,
                null, null, null, null, 0,
                0, null, 0, 0, 0,
                0, null, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, null, null, null,
                0, requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(), 1)
            // The animal is rewritten from its own fields, with 25 passed in one position. The !!
            // reads throw if any of those fields is null.
            myDb.updateAnimal(animal.NID!!, animal.EID!!, animal.WkID!!, animal.Sexe!!,
                animal.Type!!, animal.DN!!, animal.NID_Pere, animal.NID_Mere,
                animal.NID_Mere_Adoptive, animal.ID_Lieu, animal.Famille!!, 25,
                animal.Statut, null, animal.Parente!!, animal.Vente, animal.Mort, 1)
            // mSynchro is cleared only after both writes, and then the back stack is popped to
            // leave the screen.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }
}
