/*
 * Records a dated event for the animal passed in the fragment arguments, then returns to the
 * previous screen. onCreateView reads the animal and opens the database handler before
 * onViewCreated runs, and both the header and the validate handler depend on those two fields. The
 * date shown comes from initCalendar: a one-day stepper, plus a dialog calendar on API 26 and
 * above. The radio group keeps echographieType current. On validation the shown date, that type
 * and the comment are inserted as event code 27, and MobiPorcu.mSynchro is set to false.
 */
package com.prilara.mobiporcu.ui.gestion

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.RadioGroup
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

class EchographieFragment  : Fragment() {
    lateinit var myDb: DatabaseHandler
    lateinit var animal: AnimalClass
    /**
     * Changed only by the radio group listener, so "P" is saved if the user never changes the
     * selection.
     */
    var echographieType : String = "P"

    @SuppressLint("SetTextI18n")
    internal fun formatterDate(date: Calendar): String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val dayOfMonth = date[Calendar.DAY_OF_MONTH]
        // MONTH is zero-based, hence the +1; day 5 with month index 2 gives "05/03/" followed by
        // the four-digit year.
        return String.format("%02d", dayOfMonth) + "/" + String.format("%02d", month + 1) + "/" + year
    }
    override fun onCreateView(inflater: LayoutInflater,  container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        val myView = inflater.inflate(R.layout.fragment_echographie, container, false)
        // The cast to a non-null type throws if the "animal" argument is missing.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, myView, myDb)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appBarTitle: TextView  = requireView().findViewById(R.id.appBarTitle)
        appBarTitle.text = "Mobiporcu - Echographie"
        MobiPorcu.setOptionsMenu(context!!,
                                 requireView().findViewById(R.id.img_bt),
                                 requireView().findViewById(R.id.img_synchro),
                                 requireView().findViewById(R.id.img_search),
                                 requireView().findViewById(R.id.img_home),
                                 findNavController(), R.id.action_echographieFragment_to_gallerySearchFragment,
                                 myDb, requireActivity(),null)
        val myCalendarView = requireView().findViewById<View>(R.id.calendar)

        initCalendar(myCalendarView)

        val group = requireView().findViewById<RadioGroup>(R.id.radioGroup)
        // An unknown id leaves the previous type unchanged.
        group.setOnCheckedChangeListener { _, checkedId ->
            echographieType = when (checkedId) {
                R.id.radio_p -> "P"
                R.id.radio_d -> "D"
                R.id.radio_v -> "V"
                else -> echographieType
            }
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // The saved date is whatever text initCalendar last wrote, not a separately held
            // Calendar value.
            val dateText	= requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar)
            val mDateEchographie	= dateText.text.toString()
            val txtInputCommentaire: TextInputLayout =  requireView().findViewById(R.id.commentaire_txt)
            val commentaire = txtInputCommentaire.editText?.text.toString()
            // Arguments are positional: the animal's NID (which must not be null), its EID, event
            // code 27, the displayed date, echographieType and the comment. The remaining slots
            // take null or 0.
            myDb.insertEvt(
                animal.NID!!,
                animal.EID,
                27,
                mDateEchographie,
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
                echographieType,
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
                commentaire,
                1
            )
            MobiPorcu.mSynchro = false
            // The screen closes right after the insert, so a second tap cannot reuse this view.
            findNavController().popBackStack()
        }
    }

    /**
     * date starts at the current instant. The year, month and dayOfMonth locals are captured by
     * the stepper buttons and the dialog, so all of them build on the same three values.
     */
    fun initCalendar(myCalendarView: View) {
        val date = Calendar.getInstance()
        val today = date.time
        var year  = date[Calendar.YEAR]
        var month = date[Calendar.MONTH]
        var dayOfMonth = date[Calendar.DAY_OF_MONTH]

        @SuppressLint("SetTextI18n") fun changeDateText() {
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        changeDateText()

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // Calendar.set is lenient, so dayOfMonth may drop to 0 or below. With dayOfMonth 1, a
            // decrement gives 0, which resolves to the last day of the previous month while month
            // keeps its old value.
            dayOfMonth -= 1
            date.set(year, month, dayOfMonth);
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            changeDateText()
        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            dayOfMonth += 1
            date.set(year, month, dayOfMonth);
            // set() keeps the original time of day, so stepping back to today's day yields exactly
            // today's instant and compareTo returns 0. That hides the button and blocks future
            // dates.
            if (date.time.compareTo(today) >= 0) {
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            changeDateText()
        }

        // Only the visibility changes; the click listener below is still attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val myDialog = AlertDialog.Builder(context!!)
            val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            val calendarView = myDialogView.findViewById<CalendarView>(R.id.calendarView)
            // The dialog calendar cannot select a day after now.
            calendarView.maxDate = System.currentTimeMillis()
            // Picks go straight into the shared locals but reach date only through "Valider";
            // "Annuler" sets the locals back to the shown date.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->
                year = lYear
                month = lMonth
                dayOfMonth = lDayOfMonth
            }
            myDialog.setView(myDialogView)
            myDialog.setPositiveButton("Valider", DialogInterface.OnClickListener { dialog, _ ->
                date.set(year, month, dayOfMonth);
                changeDateText()
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            })
                .setNegativeButton("Annuler", DialogInterface.OnClickListener { dialog, _ ->
                    year = date[Calendar.YEAR]
                    month = date[Calendar.MONTH]
                    dayOfMonth = date[Calendar.DAY_OF_MONTH]
                    dialog.cancel()
                })
            val customDialog = myDialog.create()
            customDialog.show()
        }
    }
}
