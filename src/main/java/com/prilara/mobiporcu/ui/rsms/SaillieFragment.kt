/*
 * Shows a form for recording a new saillie event for one animal, or editing an existing one,
 * backed by DatabaseHandler. onCreateView reads the animal and optional evt from the arguments and
 * opens the database. onViewCreated then uses them to show alerts, fill the verrat spinner and set
 * up the date and hour widgets. initCalendar and initHour keep their chosen values only in the
 * on-screen labels. The save button reads those labels back as text and either updates the event
 * or inserts it and updates the animal, then leaves the screen.
 */
package com.prilara.mobiporcu.ui.rsms

import android.content.ContentValues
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
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.EvtClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.ParenteClass
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Listens to its own verrat spinner, so selectedVerratNid changes whenever the user picks another
 * entry.
 */
class SaillieFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Set when dernier_evt_repro is 9; on insert it keeps the animal's current dernier_evt_repro
     * instead of writing 2.
     */
    var isPirate: Boolean = false
    lateinit var myDb: DatabaseHandler
    /**
     * listVerratId holds spinner labels and listVerratNid holds the matching nID_Verrat values at
     * the same index, both built from listParente in the same loop.
     */
    lateinit var listParente: ArrayList<ParenteClass>
    lateinit var listVerratNid: ArrayList<String>
    lateinit var listVerratId: ArrayList<String>
    /**
     * Assigned only in onItemSelected and read when a new event is inserted; null when the list
     * holds no boar.
     */
    var selectedVerratNid: String? = null
    lateinit var animal: AnimalClass
    /**
     * Non-null means edit mode: the date, hour and comment are pre-filled and the spinner is
     * locked.
     */
    var evt: EvtClass? = null

    /**
     * Calendar.MONTH is zero-based, hence the +1; day 5 of MONTH 0 gives "05/01/" followed by the
     * year. This dd/MM/yyyy shape is what onViewCreated parses back and stores.
     */
    internal fun formatterDate(date: Calendar):String{
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val dd = String.format("%02d", day)
        val mm = String.format("%02d", month + 1)
        return "$dd/$mm/$year"
    }
    /**
     * Uses HOUR_OF_DAY (0 to 23), so 9:07 in the evening gives "21:07", matching the "HH:mm"
     * pattern used to parse heure_evt.
     */
    internal fun formatterHour(date: Calendar):String{
        val hour = date.get(Calendar.HOUR_OF_DAY)
        val minute = date.get(Calendar.MINUTE)
        val hh = String.format("%02d", hour)
        val mm = String.format("%02d", minute)
        return "$hh:$mm"
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val myView = inflater.inflate(R.layout.fragment_saillie, container, false)
        // "animal" is required; the cast fails if it is missing. "evt" is optional and only read
        // when the key is present.
        animal = arguments?.get("animal") as AnimalClass
        if(arguments!!.containsKey("evt")) {
            evt = arguments?.get("evt") as EvtClass
        }

        // Created here because onViewCreated uses myDb right away for the menu and the parente
        // list.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        //Ajout des informations du header
        MobiPorcu.setHeaderFiche(animal, myView, myDb)
        return myView
    }
    /**
     * Steps the date by one day with the less and more buttons, or picks it in a dialog on newer
     * platforms. Each change mutates the passed Calendar and rewrites txt_date_calendar, which is
     * the value the save button reads.
     */
    fun initCalendar(myCalendarView: View, date: Calendar = Calendar.getInstance()){
        // The start of the current day, as an event's stored date parses, so any time on it counts.
        val today = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(formatterDate(Calendar.getInstance()))!!
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var day = date.get(Calendar.DAY_OF_MONTH)
        // The more button starts visible only for past dates, so the user cannot step beyond
        // today.
        if(date.time < today){
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
        }
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // year and month stay fixed while day runs past the month bounds. Calendar's lenient
            // set normalises this: day 0 of MONTH 2 becomes the last day of February.
            day--
            date.set(year, month, day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            day++
            date.set(year, month, day)
            // The button hides once the stepped date reaches the current day.
            if(date.time >= today){
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        // The picker dialog is hidden below API 26 (O), so only one-day stepping is available
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object:View.OnClickListener{
            override fun onClick(it: View) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
                // Caps the picker at the current time so no future date can be chosen.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object:CalendarView.OnDateChangeListener{
                    override fun onSelectedDayChange(
                        calendarView: CalendarView,
                        lYear: Int,
                        lMonth: Int,
                        lDayOfMonth: Int
                    ) {
                        // The listener only records the picked values; the Calendar and the label
                        // change only when Valider is pressed.
                        year = lYear
                        month = lMonth
                        day = lDayOfMonth
                    }
                })

                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        date.set(year, month, day)
                        myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                        view!!.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                        dialog!!.dismiss()
                    }
                }).setNegativeButton("Annuler", DialogInterface.OnClickListener{
                        dialog,_ ->
                    year = date.get(Calendar.YEAR); month = date.get(Calendar.MONTH); day = date.get(Calendar.DAY_OF_MONTH)
                    dialog.cancel()
                })

                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }
    /**
     * Works like initCalendar for the time of day. year, month and day are fixed from the given
     * Calendar, and only hour and minute follow the 24-hour TimePicker. The chosen time is applied
     * to the Calendar and the textTime label on Valider.
     */
    fun initHour(myHourView: View, date: Calendar = Calendar.getInstance()){
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        var hour = date.get(Calendar.HOUR_OF_DAY)
        var minute = date.get(Calendar.MINUTE)
        myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)
        myHourView.findViewById<TextView>(R.id.textTime).setOnClickListener(object:View.OnClickListener{
            override fun onClick(it: View) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_hour, null)
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setIs24HourView(true)
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setOnTimeChangedListener(object:TimePicker.OnTimeChangedListener{
                    override fun onTimeChanged(timePicker: TimePicker?, lHour: Int, lMinute: Int) {
                        // Stored in captured locals, so a later dialog starts from the last picked
                        // values.
                        hour = lHour
                        minute = lMinute
                    }
                })
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        date.set(year, month, day, hour, minute)
                        myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)
                        dialog!!.dismiss()
                    }
                }).setNegativeButton("Annuler", DialogInterface.OnClickListener{
                        dialog,_ ->
                    dialog.cancel()
                })
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Saillie"
        MobiPorcu.setOptionsMenu(context!!, view.findViewById(R.id.img_bt), view.findViewById(R.id.img_synchro), view.findViewById(R.id.img_search),view.findViewById(R.id.img_home), findNavController(), R.id.action_saillieFragment_to_gallerySearchFragment, myDb, activity!!, null)
        // Six months before now, used as the age limit for the first-saillie alert below.
        var date_6_mois = Calendar.getInstance()
        date_6_mois.add(Calendar.MONTH, -6)

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // dN is expected in dd/MM/yyyy form; parse throws on any other text.
        val dateNaissance = sdf.parse(animal.DN)

        // Only warns: both buttons just close the dialog, and the form stays usable.
        if (animal.Type == "C" && animal.Dernier_evt_repro == 0 && dateNaissance.time < date_6_mois.timeInMillis) {
            context!!.let {
                val builder = AlertDialog.Builder(it)
                builder.setTitle("Alerte")
                builder.setMessage("Cette cochette a plus de 6 mois pour sa première saillie")
                builder.setPositiveButton("OK") { dialog, which ->
                    dialog.dismiss()
                }
                    .setNegativeButton("Annuler") { dialog, _ ->
                        dialog.cancel()

                    }
                val alert = builder.create()
                alert.show()
            }
        }

        // 2 is the value this screen writes on insert, so a second new saillie is refused. Only
        // editing through the existing event is allowed, and the screen is closed.
        if(animal.Dernier_evt_repro == 2 && evt == null){
            Toast.makeText(context!!, "Cette truie est déjà saillie, cliquer sur l'évènement pour le modifier", Toast.LENGTH_LONG).show()
            findNavController().popBackStack()
            return
        }
        if(animal.Dernier_evt_repro == 9){
            isPirate = true
        }
        //RECUPENATION DE LA LISTE DES PARENTES
        listParente = myDb.listAllVerratParente(animal.NID!!)

        listVerratNid = ArrayList()
        listVerratId = ArrayList()
        listParente.forEach {
            // The label shows the boar's wkID and taux divided by 1000; taux 125 is displayed as
            // 0.125.
            listVerratId.add("${it.WkID_Verrat!!}   ${it.Taux.toFloat() / 1000}")
            listVerratNid.add(it.NID_Verrat!!)
        }

        view.findViewById<Spinner>(R.id.verrat_spinner).onItemSelectedListener = this
        val spinnerAdapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, listVerratId)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view.findViewById<Spinner>(R.id.verrat_spinner).adapter = spinnerAdapter


        //SI EVENEMENT EXISTANT
        if(evt != null) {
            val date = Calendar.getInstance()
            val sdfDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // The event's stored date string becomes the Calendar shown by initCalendar.
            sdfDate.parse(evt!!.Date_evt!!).let { date.time = it }
            if(evt?.Heure_evt != null) {
                val sdfHour = SimpleDateFormat("HH:mm", Locale.getDefault())
                // The parsed time carries no real date; only its hour and minute are shown and
                // later saved through the label text.
                sdfHour.parse(evt!!.Heure_evt).let {
                    val calHour = Calendar.getInstance()
                    calHour.time = it
                    calHour.set(Calendar.HOUR_OF_DAY, calHour.get(Calendar.HOUR_OF_DAY))
                    calHour.set(Calendar.MINUTE, calHour.get(Calendar.MINUTE))
                    initHour(view.findViewById(R.id.hourComp), calHour)
                }
            } else {
                // No recorded hour: the label starts at the current time, as for a new event.
                initHour(view.findViewById(R.id.hourComp))
            }
            initCalendar(view.findViewById(R.id.calendar), date)
            view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.setText(evt!!.Commentaire)

            //SI VERRAT EXISTANT
            var idx = -1
            // Finds the spinner index whose nID_Verrat matches the event's boar; idx stays -1 if
            // there is no match.
            for(parente in listParente){
                if(parente.NID_Verrat == evt?.NID_Verrat){
                    idx = listParente.indexOf(parente)
                    break
                }
            }
            // The spinner is locked so an edit keeps its original boar; updateEvent does not write
            // nID_Verrat.
            view.findViewById<Spinner>(R.id.verrat_spinner).setSelection(idx)
            //BLOQUER SPINNER
            view.findViewById<Spinner>(R.id.verrat_spinner).isEnabled = false
        }
        //SI NOUVEL EVENEMENT
        else{
            // New events start at the current date and time.
            initCalendar(view.findViewById(R.id.calendar))
            initHour(view.findViewById(R.id.hourComp))

        }



        view.findViewById<Button>(R.id.btn_valider).setOnClickListener{
            // The date and hour are taken from the displayed labels, not from Calendar objects, so
            // the stored strings are exactly the dd/MM/yyyy and HH:mm texts.
            val mDateSaillie = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val mHour = view.findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()

            // In edit mode the row is located by animal nID, event type 1 and the original
            // date_evt. This lookup works because the new date goes only into newValues and evt
            // itself is never changed.
            if(evt != null){
                //MODIFIER L'EVENT
                val newValues = ContentValues()
                newValues.put("Date_evt",mDateSaillie)
                newValues.put("Heure_evt",mHour)
                newValues.put("Date_evt_ts", SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(mDateSaillie)!!.time)
                newValues.put("Commentaire", view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString())
                // Set to 1 on every edit to flag the row in the To_update column.
                newValues.put("To_update", 1)
                // Only date (with its timestamp), hour, comment and To_update change; the boar and
                // the other event fields are left as stored.
                myDb.updateEvent(
                    animal.NID!!,
                    1,
                    evt!!.Date_evt!!,
                    newValues
                )
            }else {
                //CREER L'EVENEMENT DE SAILLIE
                myDb.insertEvt(
                    animal.NID!!,
                    animal.EID!!,
                    1,
                    mDateSaillie,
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
                    selectedVerratNid,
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
                    mHour,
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
                    view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                    1,
                    null
                )

                //MODIFIER LE DERNIER_EVT DE L'ANIMAL
                myDb.updateAnimal(
                    animal.NID!!,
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
                    if (isPirate) animal.Dernier_evt_repro else 2,
                    animal.Statut,
                    animal.Date_next,
                    animal.Parente!!,
                    animal.Vente,
                    animal.Mort,
                    1
                )
            }

            // Runs for both edits and inserts, marking the local data as changed before returning
            // to the previous screen.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * position indexes listVerratNid directly, which lines up because the adapter was built from
     * the parallel listVerratId.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedVerratNid = listVerratNid[position]
    }

}
