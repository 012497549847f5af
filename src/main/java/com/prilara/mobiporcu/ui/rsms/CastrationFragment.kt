/*
 * Records a castration event for one animal. The screen shows the animal's header, lets the user
 * pick a date no later than today and a count from 1 to 99, then writes one event row and returns.
 * onCreateView must run first because it reads the animal argument and opens myDb, and both
 * onViewCreated and the save button use them. The date is kept only as the text of the calendar
 * TextView, written by formatterDate and read back from that text when saving. After the insert
 * the synchro flag is cleared and the back stack is popped.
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
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import java.util.Calendar

class CastrationFragment : Fragment() {

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var myDb : DatabaseHandler
    lateinit var animal : AnimalClass

    /**
     * Calendar.MONTH is zero-based, hence the +1. Day 5 with MONTH 2 gives 05/03/ followed by the
     * year, and this dd/MM/yyyy text is what ends up stored.
     */
    fun formatterDate(date: Calendar): String {

        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        var sday = String.format ("%02d", day)
        var smonth = String.format ("%02d", month +1)
        var mDate = sday + "/" + smonth + "/" + year
        return mDate
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View =  inflater.inflate(R.layout.fragment_castration, container, false)
        // A missing argument, or one that is not an AnimalClass, makes this cast throw, so the
        // caller must always pass the animal under this key.
        animal = arguments?.get("animal") as AnimalClass;

        myDb = DatabaseHandler(context!!,MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, view, myDb)
        return view
    }

    /**
     * Both step buttons and the dialog share myYear, myMonth, myDay and date, so a date validated in
     * the dialog becomes the base for later steps.
     */
    fun initCalendar(myCalendarView: View) {
        //Initialisation avec la date du jour
        val date = Calendar.getInstance()
        // Captured once, including the current time of day. set only changes year, month and day,
        // so date keeps the same time fields and the future check below compares like with like.
        val today = date.time
        var myYear = date.get(Calendar.YEAR)
        var myMonth = date.get(Calendar.MONTH)
        var myDay = date.get(Calendar.DAY_OF_MONTH)

        //Date par défaut
        val calendarTextViewDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        calendarTextViewDate.setText(formatterDate(date))

        val btn_less = myCalendarView.findViewById<Button>(R.id.btn_less)
        btn_less.setOnClickListener {
            // Calendar is lenient, so a day of 0 rolls back into the previous month: on the 1st of
            // a month, one tap shows the last day of the month before.
            myDay-= 1
            date.set(myYear, myMonth, myDay)
            val btn_more = myCalendarView.findViewById<Button>(R.id.btn_more)
            btn_more.setVisibility(View.VISIBLE);
            val calendarTextViewDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            calendarTextViewDate.setText(formatterDate(date))
        }
        val btn_more = myCalendarView.findViewById<Button>(R.id.btn_more)
        btn_more.setOnClickListener {
            myDay+= 1
            date.set(myYear, myMonth, myDay)
            //Pas de date future
            if( date.time.compareTo(today) >=0){
                val btn_more = myCalendarView.findViewById<Button>(R.id.btn_more)
                btn_more.setVisibility(View.INVISIBLE);
            }
            val calendarTextViewDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            calendarTextViewDate.setText(formatterDate(date))
        }
        //garder compatibilité
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            val btn_calendar = myCalendarView.findViewById<Button>(R.id.btn_calendar)
            btn_calendar.setVisibility(View.INVISIBLE);
        }

        val btn_calendar = myCalendarView.findViewById<Button>(R.id.btn_calendar)
        btn_calendar.setOnClickListener {

            val myDialog: AlertDialog.Builder = AlertDialog.Builder(context!!)
            val myDialogView: View = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            // The picker cannot go past the current moment, the same limit the step buttons keep.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setMaxDate(System.currentTimeMillis())
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener {
                    // Only stores the tapped day; nothing changes on screen until Valider.
                    calendarView, year, month, dayOfMonth -> myYear = year; myMonth = month; myDay = dayOfMonth
            }

            myDialog.setView(myDialogView)
            // Valider applies the stored day to date and refreshes the text, while Annuler puts the
            // stored day back to date's and closes the dialog without touching the displayed text.
            myDialog.setPositiveButton(
                "Valider",
                DialogInterface.OnClickListener { dialogInterface, which ->
                    date.set(myYear, myMonth, myDay)
                    // The forward button shows only for a day before today, as after a step.
                    myCalendarView.findViewById<Button>(R.id.btn_more).setVisibility(if (date.time >= today) View.INVISIBLE else View.VISIBLE)
                    val calendarTextViewDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
                    calendarTextViewDate.setText(formatterDate(date))
                    dialogInterface.dismiss()
                })

                .setNegativeButton("Annuler", DialogInterface.OnClickListener { dialogInterface, which ->
                    myYear = date.get(Calendar.YEAR); myMonth = date.get(Calendar.MONTH); myDay = date.get(Calendar.DAY_OF_MONTH)
                    dialogInterface.cancel()
                })

            val customDialog = myDialog.create()
            customDialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarTitle = requireView().findViewById<TextView>(R.id.appBarTitle)
        appBarTitle.text = "Mobiporcu - Castration"

        MobiPorcu.setOptionsMenu(context!!, requireView().findViewById(R.id.img_bt),requireView().findViewById(R.id.img_synchro),requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_castrationFragment_to_gallerySearchFragment, myDb, activity!!, null)

        //Ouvir un calendrier et gérer la date sélectionnée
        val calendar = requireView().findViewById<View>(R.id.calendar_sevrage)
        // calendar_sevrage is the included calendar block whose txt_date_calendar the save button
        // reads back.
        initCalendar(calendar)

        //Décrémenter le nombre de castrés si plus d'un
        var myCastrationViewNb = requireView().findViewById<View>(R.id.nb_castration)
        var btnMinusCastration = myCastrationViewNb.findViewById<Button>(R.id.btn_nb_less)
        btnMinusCastration.setOnClickListener {
            var nb_castres = requireView().findViewById<EditText>(R.id.txt_nb_selected).text.toString()
            // An empty or non-numeric field counts as 0.
            var num_nb_castres = nb_castres.toIntOrNull() ?: 0
            // Floor of 1: at 1 the tap writes back the same value.
            if (num_nb_castres > 1){
                num_nb_castres--
            }
            var btnMinusText = requireView().findViewById<EditText>(R.id.txt_nb_selected)
            btnMinusText.setText(num_nb_castres.toString())
        }
        //Incrémenter le nombre de castrés jusqu'à 99
        var btnPlusCastration = myCastrationViewNb.findViewById<Button>(R.id.btn_nb_more)
        btnPlusCastration.setOnClickListener {
            var nb_castres =
                requireView().findViewById<EditText>(R.id.txt_nb_selected).text.toString()
            var num_nb_castres = nb_castres.toIntOrNull() ?: 0
            // Ceiling of 99: at 99 the value is left unchanged.
            if (num_nb_castres < 99) {
                num_nb_castres++
            }
            requireView().findViewById<EditText>(R.id.txt_nb_selected).setText(num_nb_castres.toString())
        }

        //Enregistrer l'événement de castration
        val myBtnValider= requireView().findViewById<Button>(R.id.btn_valider)
        myBtnValider.setOnClickListener {

            //Récupérer les données saisies :
            val calendarSevrage= requireView().findViewById<View>(R.id.calendar_sevrage)
            // The date is taken as the displayed text, for example 05/03/ plus the year, not from
            // the Calendar object.
            var mDateCastration = calendarSevrage.findViewById<TextView>(R.id.txt_date_calendar).text.toString()

            var castrationView = requireView().findViewById<View>(R.id.nb_castration)
            val nb_animaux=  castrationView.findViewById<EditText>(R.id.txt_nb_selected).text.toString()
            val mNombre = nb_animaux.toIntOrNull() ?: 0
            val mTempe = null
            val mDiagnostic = null
            val mAntibios = null
            val mAutre = null

            // Passes the animal's NID and EID (both must be non-null or !! throws), the event code
            // 19, the date text and the count. Every other column gets 0, null or the fixed values
            // at the end of the list.
            myDb.insertEvt(
                animal.getNID()!!,
                animal.getEID()!!,
                19,
                mDateCastration,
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
                mNombre,
                0,
                mTempe,
                mDiagnostic,
                null,
                null,
                null,
                0,
                null,
                mAntibios,
                mAutre,
                null,
                null,
                null,
                null,
                0,
                0,
                null,
                0,0,
                0,
                0,
                null,
                0,0,0,0,0,
                0,0,0,
                0,0,0,0,0,0,
                null,
                null,null,
                0,
                "",
                1,
                null
            )
            MobiPorcu.mSynchro = false // FORCER la synchronisation
            // Returns to the previous screen once the row has been written.
            findNavController().popBackStack()
        }
    }

}
