/*
 * Records a finition event for the one animal passed in the fragment arguments. The screen shows
 * the animal's header, the location it currently has in the database, a day-stepping date picker
 * that starts at today and never goes past it, and a comment field. onCreateView opens the
 * DatabaseHandler that onViewCreated and the validate button rely on, so myDb exists before any
 * query runs. Validating inserts one event per entry of listAnimals using the displayed date text,
 * then clears MobiPorcu.mSynchro and pops this fragment off the back stack.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout

import java.util.Calendar

class FinitionFicheFragment : Fragment(){

    lateinit var myDb : DatabaseHandler
    /**
     * Null when the animal's ID_Lieu matches no stored location; the insert then sends 0 as the
     * location id.
     */
    var selectedLieu : LieuClass? = null
    lateinit var listLieux : ArrayList<LieuClass>
    lateinit var listAnimals : ArrayList<AnimalClass>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_finition_fiche, container, false)

        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)

        return root
    }

    /**
     * Calendar.MONTH is zero-based, hence month+1. For example, day 5 with MONTH 2 gives "05/03/"
     * followed by the year.
     */
    private fun formatterDate(date : Calendar) : String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        return String.format("%02d",day) + "/" + String.format("%02d",month+1)  + "/" + year
    }

    /**
     * The calendar c holds the displayed date and is shared by all three listeners, along with the
     * captured year, month and day variables. The step buttons only change day and rely on
     * Calendar's lenient rollover. For example, month 2 with day 1 minus one calls set(year, 2,
     * 0), which shows the last day of February.
     */
    fun initCalendar(myCalendarView: View) {

        val c = Calendar.getInstance()
        // today keeps the current time of day, and set(year, month, day) leaves c's time fields
        // untouched. Stepping back up to today's date therefore gives a Date comparison of exactly
        // 0.
        val today = c.time
        var year = c.get(Calendar.YEAR)
        var month = c.get(Calendar.MONTH)
        var day = c.get(Calendar.DAY_OF_MONTH)

        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(c)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {

            day -= 1
            c.set(year, month, day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(c)
        }

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {

            day += 1
            c.set(year, month, day)
            // Date.compareTo returns 0 or 1 once c is at or after today. The forward button is
            // then hidden, so the stepped date cannot go into the future.
            if (c.time.compareTo(today) == 0 || c.time.compareTo(
                    today
                ) == 1
            ) {
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(c)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {

            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView: View = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null)
            // maxDate stops the dialog from offering dates later than now.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()

            // Picking a day only updates the captured fields. c and the displayed text change only
            // when the positive button is pressed.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(
                CalendarView.OnDateChangeListener { _: CalendarView, selectedYear: Int, selectedMonth: Int, selectedDayOfMonth: Int ->
                    year = selectedYear
                    month = selectedMonth
                    day = selectedDayOfMonth
                })

            myDialog.setView(myDialogView)

            myDialog.setPositiveButton("Valider") { dialog, _ ->
                c.set(year, month, day)
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(c)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (c.time < today) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }.setNegativeButton("Annuler") { dialog, _ ->
                // A day tapped before cancelling is dropped: the steps go on from the shown date.
                year = c.get(Calendar.YEAR)
                month = c.get(Calendar.MONTH)
                day = c.get(Calendar.DAY_OF_MONTH)
                dialog.cancel()
            }

            val customDialog = myDialog.create()
            customDialog.show()
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Finition"
        MobiPorcu.setOptionsMenu(requireContext(), requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_finitionFicheFragment_to_gallerySearchFragment, myDb, requireActivity(), null)

        val myCalendarView = requireView().findViewById<View>(R.id.calendar)
        initCalendar(myCalendarView)

        listLieux = myDb.listAllLieux()
        listAnimals = ArrayList()
        // The "animal" argument must be present; casting a missing one to the non-null AnimalClass
        // throws.
        val animal = arguments?.get("animal") as AnimalClass

        MobiPorcu.setHeaderFiche(animal, view, myDb)
        listAnimals.add(animal)

        // indexOfFirst gives -1 when no location has the animal's ID_Lieu, which leads to the
        // branch that hides the location line.
        val index = listLieux.indexOfFirst { it.ID_Lieu == animal.ID_Lieu }

        if( index != -1) {
            selectedLieu = listLieux[index]
            requireView().findViewById<TextView>(R.id.txt_lieux).text = "Lieu : " + selectedLieu?.Nom
        } else {
            selectedLieu = null
            requireView().findViewById<TextView>(R.id.txt_lieux).visibility = View.INVISIBLE
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {

            val myCalendarView = requireView().findViewById<View>(R.id.calendar)
            // The date stored is the displayed dd/MM/yyyy text, so whatever formatterDate produced
            // is what gets inserted.
            val mDateFinition = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text.toString()

            val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()

            // Each animal's NID must be non-null, or `!!` throws partway through the loop.
            // listAnimals.size is passed to every row, and a null selectedLieu is sent as 0.
            for (elem in listAnimals) myDb.insertEvt(elem.NID!!, elem.EID, 29, mDateFinition, null, 0, selectedLieu?.ID_Lieu?:0, 0, 0, 0, 0, 0, 0, 0, 0, 0, listAnimals.size, 0, null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0, commentaire, 1)

            MobiPorcu.mSynchro = false
            // Popping returns to the previous screen only after all inserts have run on this
            // thread.
            findNavController().popBackStack()
        }
    }
}
