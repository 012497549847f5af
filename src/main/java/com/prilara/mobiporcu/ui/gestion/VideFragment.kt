/*
 * Records one event for an animal passed in the fragment arguments. The screen shows a date picker
 * limited to today or earlier, and on confirmation it writes an event row and updates the animal
 * through DatabaseHandler. onCreateView must run first, because it sets the lateinit animal and
 * myDb that onViewCreated and its button handler use. initCalendar keeps one Calendar shared by
 * the minus, plus and dialog handlers, and the text it displays is the exact string later stored
 * as the event date. After saving, the MobiPorcu.mSynchro flag is set to false and the fragment
 * pops itself off the back stack.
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
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class VideFragment : Fragment() {
    var year = 0
    var month = 0
    var dayOfMonth = 0
    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler

    /**
     * Builds a dd/MM/yyyy string. MONTH is zero-based, so day 5 with month index 2 gives 05/03/
     * followed by the year.
     */
    internal fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        return String.format(
            "%02d",
            day
        ) + "/" + String.format("%02d", month + 1) + "/" + year
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_vide, container, false)
        // The cast throws if the "animal" argument is missing or of another type, so callers must
        // always supply it.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(
            context!!,
            MobiPorcu.dbVersion
        )

        MobiPorcu.setHeaderFiche(animal, view, myDb)

        return view
    }

    /**
     * Wires the date widget inside myCalendarView. All three handlers capture the same calendar
     * and the same local year, month and dayOfMonth, so a change made by one is seen by the
     * others.
     */
    fun initCalendar(myCalendarView: View) {
        val calendar = Calendar.getInstance()
        // now is fixed when the widget is set up, and it is the upper bound the plus button checks
        // against.
        val now = calendar.time
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
        val txtDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        txtDate.text = formatterDate(calendar)
        val btnLess = myCalendarView.findViewById<Button>(R.id.btn_less)
        btnLess.setOnClickListener {
            // The calendar is lenient by default, so day 0 rolls into the previous month. From day
            // 1 of month index 2, one press gives the last day of month index 1, so year and month
            // never need changing here.
            dayOfMonth--
            calendar[year, month] = dayOfMonth
            val btnMore =
                myCalendarView.findViewById<Button>(R.id.btn_more)
            // A step back always leaves the date before now, so forward movement is allowed again.
            btnMore.visibility = View.VISIBLE
            val txtDate1 =
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            txtDate1.text = formatterDate(calendar)
        }
        val btnMore = myCalendarView.findViewById<Button>(R.id.btn_more)
        btnMore.setOnClickListener {
            dayOfMonth++
            calendar[year, month] = dayOfMonth
            // No going past today: hide the forward button once it is reached
            if (calendar.time.compareTo(now) >= 0) {
                val btnMore1 =
                    myCalendarView.findViewById<Button>(R.id.btn_more)
                btnMore1.visibility = View.INVISIBLE
            }
            val txtDate12 =
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
            txtDate12.text = formatterDate(calendar)
        }
        // Below API 26 (O) the dialog picker button is hidden, leaving only the minus and plus
        // buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val btnCalendar =
                myCalendarView.findViewById<Button>(R.id.btn_calendar)
            btnCalendar.visibility = View.INVISIBLE
        }
        val btnCalendar = myCalendarView.findViewById<Button>(R.id.btn_calendar)
        btnCalendar.setOnClickListener {
            val myDialog =
                AlertDialog.Builder(context!!)
            val myDialogView =
                LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            // Setting maxDate to the current time keeps future days out of the picker.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate =
                System.currentTimeMillis()
            // Picks only update the captured locals. The calendar and the label change only when
            // Valider is pressed; Annuler sets the locals back to the shown date.
            myDialogView.findViewById<CalendarView>(R.id.calendarView)
                .setOnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->
                    year = lYear
                    month = lMonth
                    dayOfMonth = lDayOfMonth
                }
            myDialog.setView(myDialogView)
            myDialog.setPositiveButton("Valider") { dialog, _ ->
                calendar[year, month] = dayOfMonth
                view!!.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text =
                    formatterDate(calendar)
                btnMore.visibility = if (calendar.time < now) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }
                .setNegativeButton("Annuler") { dialog, _ ->
                    // A day tapped before cancelling is dropped: the steps go on from the shown date.
                    year = calendar[Calendar.YEAR]
                    month = calendar[Calendar.MONTH]
                    dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
                    dialog.cancel()
                }
            val customDialog = myDialog.create()
            customDialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.appBarTitle).text =
            "Mobiporcu - Vide"
        MobiPorcu.setOptionsMenu(
            context!!, view.findViewById(
                R.id.img_bt
            ), view.findViewById(R.id.img_synchro), view.findViewById(R.id.img_search), view.findViewById(R.id.img_home), findNavController(), R.id.action_mortFragment_to_gallerySearchFragment, myDb, activity!!, null
        )
        // Needs the calendar include holding txt_date_calendar, the same label that is read back
        // when saving.
        initCalendar(view.findViewById(R.id.calendar))
        val btnValider = view.findViewById<Button>(R.id.btn_valider)
        btnValider.setOnClickListener(View.OnClickListener {
            // The stored date is the label text, so the saved format is whatever formatterDate
            // produced.
            val date = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()

            // Inserts an event with the fixed value 25, the animal's NID and EID, the chosen date
            // and the comment text. The remaining slots are passed as zero or null.
            myDb.insertEvt(
                animal.NID!!,
                animal.EID!!, 25, date, null, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, null, null, null, null, null, 0, null, null,
                null, null, null, null, null, 0, 0, null, 0, 0, 0, 0,
                null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                null, null, null, 0, view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(), 1)


            // Rewrites the animal row with its own current values, except for the constant 26
            // passed after Famille.
            myDb.updateAnimal(
                animal.NID!!, animal.EID!!, animal.WkID!!,
                animal.Sexe!!, animal.Type!!, animal.DN!!,
                animal.NID_Pere, animal.NID_Mere, animal.NID_Mere_Adoptive
                , animal.ID_Lieu,
                animal.Famille!!, 26, animal.Statut,
                null, animal.Parente!!, animal.Vente,
                animal.Mort, 1
            )
            // Set only after both database calls return, so a throwing insert or update leaves it
            // unchanged.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        })
    }
}
