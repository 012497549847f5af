/*
 * Records one sanitary treatment for every piglet of a sow's most recent farrowing. onCreateView
 * reads the animal argument and opens the DatabaseHandler that onViewCreated then relies on.
 * onViewCreated leaves at once when the last saillie has no boar; otherwise it loads the piglets,
 * fills the medication spinner and wires the validate button. The date comes from a small calendar
 * widget built by initCalendar, whose buttons and dialog share one Calendar and three captured
 * year/month/day variables. On validation one event is inserted per piglet, then the screen pops
 * back.
 */
package com.prilara.mobiporcu.ui.gestion

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class PorteeSanitaireFragment: Fragment() {
    /**
     * Opened in onCreateView, so every use below depends on that method having run first.
     */
    lateinit var myDb          : DatabaseHandler
    /**
     * Piglets of the last farrowing, filled in onViewCreated and read by the validate handler,
     * which also stores their count in each event.
     */
    lateinit var listAnimals   : ArrayList<AnimalClass>
    lateinit var animal        : AnimalClass
    /**
     * Id of the medication picked in the spinner; it stays 0 until the selection listener fires.
     */
    var selectedMedicament     : Int = 0


    // ************* Formatter
    internal fun formatterDate(date: Calendar): String {
        val year : Int = date.get(Calendar.YEAR)
        val month : Int = date.get(Calendar.MONTH)
        val day : Int = date.get(Calendar.DAY_OF_MONTH)

        // Calendar.MONTH is zero-based, hence month + 1; day 5 with MONTH 0 gives "05/01/"
        // followed by the unpadded year.
        return String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + year
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : View = inflater.inflate(R.layout.fragment_sanitaire_portee, container, false)
        // The cast throws if the argument is missing, so the caller must pass an AnimalClass under
        // "animal".
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        MobiPorcu.setHeaderFiche(animal, view, myDb)

        return view
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mContext = context!!

        view.findViewById<TextView>(R.id.appBarTitle).setText("Mobiporcu - Sanitaire Portée")
        MobiPorcu.setOptionsMenu(mContext, view.findViewById<ImageView>(R.id.img_bt), view.findViewById<ImageView>(R.id.img_synchro), view.findViewById<ImageView>(R.id.img_search), view.findViewById<ImageView>(R.id.img_home), findNavController(),
            R.id.action_porteeSanitaireFragment_to_gallerySearchFragment, myDb, activity!!, null)

        // Set up before the early exit so txt_date_calendar already holds today's date when the
        // validate handler reads it.
        val myCalendarView : View = view.findViewById<View>(R.id.calendar)
        initCalendar(myCalendarView)

        val lastSaillie = myDb.getLastEvtSaillie(animal.NID!!)
        val lastMiseBas = myDb.getLastEvtDateMiseBas(animal.NID!!)

        // With no boar on the last saillie, or no farrowing date, a toast reports no farrowing and
        // the fragment pops itself before any piglet list or listener is set.
        if (lastSaillie.second.NID_Verrat == null || lastMiseBas.Date_evt == null) {
            Toast.makeText(context, "Aucune mise bas détectée !", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }

        val animal = arguments?.get("animal") as AnimalClass

        MobiPorcu.setHeaderFiche(animal, view, myDb)

        // Piglets are selected by the sow's NID and the last farrowing date, checked above.
        listAnimals = myDb.listPorceletsLastMiseBas(animal.NID!!, lastMiseBas.Date_evt!!)
        view.findViewById<TextView>(R.id.txt_nb_animaux).setText("" + listAnimals.size + " porcelets")

        view.findViewById<Spinner>(R.id.medicaments_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes MobiPorcu.medicaments directly, which works because the
                // adapter below is built from the same list in the same order.
                selectedMedicament = MobiPorcu.medicaments[position].id!!
            }

        }

        val arrayAdapterMedicament = ArrayAdapter(mContext, R.layout.spinner_item, MobiPorcu.medicaments.map { it.medicament })
        arrayAdapterMedicament.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.medicaments_spinner).adapter = arrayAdapterMedicament

        view.findViewById<Button>(R.id.btn_valider).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val myCalendarView : View = view.findViewById<View>(R.id.calendar)
                // The stored date is the dd/MM/yyyy text last written by initCalendar, not a
                // Calendar value.
                val mDateSanitaire :  String = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                val commentaire =  view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()



                // One event per piglet; an empty list inserts nothing but the screen still pops
                // back.
                listAnimals.forEach {
                    // Type code 6, with the litter size, selectedMedicament and the comment in
                    // their positional slots; since every argument is positional, any reordering
                    // of insertEvt's parameters would silently shift these values.
                    myDb.insertEvt(it.NID!!, it.EID, 6, mDateSanitaire, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        listAnimals.size, selectedMedicament, null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0, 0,
                        null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0,
                        commentaire, 1)
                }

                // Cleared only after every insert has been issued.
                MobiPorcu.mSynchro = false

                findNavController().popBackStack()
            }
        })
    }


    fun initCalendar(myCalendarView : View) {
        // set below only changes year, month and day, so date keeps the time of day of this call
        // and equals today exactly when the shown day returns to today.
        val date = Calendar.getInstance()
        val today = date.time
        var year = date.get(Calendar.YEAR)
        var month =date.get(Calendar.MONTH)
        var day = date.get(Calendar.DAY_OF_MONTH)

        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).setText(formatterDate(date))
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Calendar is lenient, so day may fall to 0 or below and still resolve: day 0 with
                // month 2 gives the last day of February, while year and month stay as they were
                // and day keeps counting.
                day--
                date.set(year, month, day)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).setText(formatterDate(date))
            }
        })

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                day++
                date.set(year, month, day)
                // Hides the forward button once the shown date reaches today, so it cannot step
                // past today.
                if (date.time >= today) myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).setText(formatterDate(date))
            }
        })

        // Calendrier disponible à partir de l'API SDK_INT 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val context = context!!
                val myDialog : AlertDialog.Builder = AlertDialog.Builder(context)
                val myDialogView : View = LayoutInflater.from(context).inflate(R.layout.dialog_calendar, null)

                // The dialog cannot pick a day after now, matching the limit of the forward
                // button.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object: CalendarView.OnDateChangeListener {
                    override fun onSelectedDayChange(calendarView: CalendarView, lYear: Int, lMonth: Int, lDay: Int) {
                        // Writes the shared variables at once, so the less and more buttons
                        // afterwards step from the picked day; "Annuler" sets them back.
                        year = lYear
                        month = lMonth
                        day = lDay
                    }
                })

                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface ,which: Int) {
                        // Re-applies year, month and day to the shared Calendar; if no day was
                        // tapped, these are the values left by the last button press.
                        date.set(year, month, day)
                        view!!.findViewById<View>(R.id.calendar)!!.findViewById<TextView>(R.id.txt_date_calendar)!!.setText(formatterDate(date))
                        myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                        dialog.dismiss()
                    }
                }).setNegativeButton("Annuler", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        year = date.get(Calendar.YEAR)
                        month = date.get(Calendar.MONTH)
                        day = date.get(Calendar.DAY_OF_MONTH)
                        dialog.cancel()
                    }
                })
                val customDialog = myDialog.create()
                customDialog!!.show()
            }
        })

    }

}
