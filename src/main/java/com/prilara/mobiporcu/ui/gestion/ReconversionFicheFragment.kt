/*
 * Shows a screen that records a reconversion event for one animal passed in the fragment
 * arguments, letting the user pick a date no later than today and add a comment. onCreateView
 * inflates the layout and opens the database handler, and onViewCreated then wires the header, the
 * options menu and the date selector. The date selector keeps one Calendar plus year, month and
 * day variables shared by the minus, plus and dialog listeners. On validation the displayed date
 * text and the comment are written as a new event, and the fragment pops itself off the navigation
 * stack.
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

class ReconversionFicheFragment : Fragment() {


    /**
     * Assigned in onCreateView, so it is ready before onViewCreated and the click listeners use
     * it.
     */
    lateinit var myDb: DatabaseHandler
    lateinit var listAnimals: ArrayList<AnimalClass>

    /**
     * Calendar.MONTH is zero-based, hence the +1: day 5 and month 2 give "05/03/" followed by the
     * four-digit year, the same text later saved as the event date.
     */
    fun formatterDate(date: Calendar): String {
        var year=date.get(Calendar.YEAR)
        var month=date.get(Calendar.MONTH)
        var day=date.get(Calendar.DAY_OF_MONTH)
        return ("${String.format("%02d",day)}/${String.format("%02d",(month+1))}/$year")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root =  inflater.inflate(R.layout.fragment_reconversion, container, false)
        // Needs the fragment to be attached, since context is force-unwrapped.
        myDb = DatabaseHandler(context!!,MobiPorcu.dbVersion)
        return root
    }

    /**
     * The year, month and day variables are captured by every listener below, so a step or a
     * dialog pick changes what the next step starts from.
     */
    fun initCalendar(myCalendarView: View) {
        val date: Calendar = Calendar.getInstance()
        val today: Date = date.time
        var year=date.get(Calendar.YEAR)
        var month=date.get(Calendar.MONTH)
        var day=date.get(Calendar.DAY_OF_MONTH)
        val txt_date=myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)


        txt_date.text = formatterDate(date)

        //moins
        myCalendarView.findViewById<Button>(R.id.btn_less)
            .setOnClickListener {
                // The day is never wrapped by hand; Calendar's lenient set normalises it, so from
                // day 1 of month 2 the value 0 becomes the last day of month 1.
                day--
                date.set(year, month, day)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }

        //plus
        myCalendarView.findViewById<Button>(R.id.btn_more)
            .setOnClickListener {
                // Re-hidden when the date reaches today, so the plus button cannot move past the
                // current day.
                day++
                date.set(year, month, day)
                // set() keeps the original hour, minute and milliseconds, so returning to today's
                // date compares equal to today and the >= test holds.
                if (date.time >= today ) {
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                }
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }

        //Popup Date
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the dialog button is only hidden; its listener is still attached.
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility=View.INVISIBLE

        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar)
            .setOnClickListener {
                var myDialog: AlertDialog.Builder = AlertDialog.Builder(context!!)

                var myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar,null)
                // Blocks picking any date after the current moment, matching the limit of the plus
                // button.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()

                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
                    override fun onSelectedDayChange(view: CalendarView, lyear: Int, lmonth: Int, lday: Int) {
                        // Only the shared fields change here; date itself is updated when the
                        // positive button is pressed.
                        year=lyear
                        month=lmonth
                        day=lday
                    }
                })
                myDialog.setView(myDialogView)

                    .setPositiveButton("Valider") { dialog, which -> // **** code for Yes
                        date.set(year, month, day)
                        requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                        myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                        dialog.dismiss()
                    }
                    .setNegativeButton("Annuler") { dialog, which -> // **** code for No
                        // A day tapped before cancelling is dropped: the steps go on from the shown date.
                        year = date.get(Calendar.YEAR)
                        month = date.get(Calendar.MONTH)
                        day = date.get(Calendar.DAY_OF_MONTH)
                        dialog.cancel()
                    }
                    val customDialog = myDialog.create()
                customDialog.show()
            }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text="Mobiporcu - Reconversion"
        MobiPorcu.setOptionsMenu(context!!,requireView().findViewById<ImageView>(R.id.img_bt),requireView().findViewById<ImageView>(R.id.img_synchro),requireView().findViewById<ImageView>(R.id.img_search),requireView().findViewById<ImageView>(R.id.img_home),findNavController(),R.id.action_priseSangFragment_to_gallerySearchFragment, myDb, activity!!,null)
        initCalendar(requireView().findViewById<View>(R.id.calendar))

        // Récupérer les arguments
        val animal = arguments?.get("animal") as AnimalClass
        MobiPorcu.setHeaderFiche(animal,requireView(),myDb)

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // The saved date is the displayed dd/MM/yyyy text, not the Calendar object.
            val mDateReconversion = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()
            // animal.NID must be non-null or this throws before anything is inserted.
            myDb.insertEvt(animal.NID!!,animal.EID,30,mDateReconversion,null,0,0,0,0,0,0,0,0,0,0,0,0,0,null,null,null,null,null
                ,0,null,null,null,null,null,null,null,0,0,null,0,0,0,0,null,0,0,0,0,0,0,0,0,0,0,0,0,0,0,null,null,null,0,commentaire,1,null)

            // Cleared right after the local insert and before leaving the screen.
            MobiPorcu.mSynchro=false
            findNavController().popBackStack()
        }

    }


}
