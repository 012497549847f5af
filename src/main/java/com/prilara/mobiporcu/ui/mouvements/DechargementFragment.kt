/*
 * Records one event with code 28 for each animal in a chosen list, using a date, an hour, an
 * optional place and a comment that the user picks on screen. onCreateView opens the database
 * handler, and onViewCreated then wires every widget. The date and hour widgets each keep a
 * private Calendar and counters that their listeners share, but the values saved come from the
 * text those widgets display. The list button sends the current date and animal list to the lot
 * list screen, which returns them as arguments. onViewCreated reads those arguments back after the
 * widgets are set up, so the returned date replaces today's.
 */
package com.prilara.mobiporcu.ui.mouvements

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class DechargementFragment : Fragment() {
    /**
     * Created in onCreateView, which runs before onViewCreated, so every listener below can use
     * it.
     */
    lateinit var myDb: DatabaseHandler
    /**
     * Comes from the "listAnimals" argument when present, otherwise it is an empty list, so it is
     * always set before the buttons can be clicked.
     */
    lateinit var listAnimals: ListAnimalClass
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Holds the place names in the same order as listLieux, so a spinner position also indexes
     * listLieux.
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * An ID of -1 means no place is chosen, and that value is passed as is to insertEvt.
     */
    lateinit var selectedLieu: LieuClass

    /**
     * Builds dd/MM/yyyy with zero padding. Calendar.MONTH starts at zero, hence the +1, so day 7
     * with MONTH 0 gives "07/01/" followed by the year.
     */
    fun formatterDate(date: Calendar): String {
        var year: Int  = date.get(Calendar.YEAR);
        var month: Int = date.get(Calendar.MONTH);
        var day: Int = date.get(Calendar.DAY_OF_MONTH);
        var myDays = String.format("%02d", day)
        var myMonths = String.format("%02d", month + 1)

        return "$myDays/$myMonths/$year"
    }

    /**
     * Uses HOUR_OF_DAY, so the result is on a 24-hour clock, for example hour 9 and minute 5 give
     * "09:05".
     */
    fun formatterHour(date: Calendar): String {
        var hour: Int = date.get(Calendar.HOUR_OF_DAY);
        var minutes: Int = date.get(Calendar.MINUTE);
        var myHours = String.format("%02d", hour)
        var myMinutes = String.format("%02d", minutes)

        return "$myHours:$myMinutes"
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dechargement, container, false)
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        return view
    }


    /**
     * The Calendar and the year, month and day counters are locals captured by all three
     * listeners, so each click changes the same shared state.
     */
    fun initCalendar(myCalendarView: View) {
        var date = Calendar.getInstance()
        var today = date.time
        var year: Int = date.get(Calendar.YEAR);
        var month: Int = date.get(Calendar.MONTH);
        var day: Int = date.get(Calendar.DAY_OF_MONTH);
        // A date brought back from the lot list, as dd/MM/yyyy, replaces today, so the day buttons
        // go on from it.
        arguments?.getString("dateListe")?.split("/")?.let {
            year = it[2].toInt(); month = it[1].toInt() - 1; day = it[0].toInt()
            date.set(year, month, day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
        }
        var myDateTxt = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        myDateTxt.text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Only the day counter moves. A lenient Calendar rolls it over, so day 0 becomes
                // the last day of the previous month, and further clicks keep stepping back from
                // the same year and month.
                day--
                date.set(year, month, day);
                // After a step back there is always a later day to go to, so the forward button is
                // shown again.
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                day++
                date.set(year, month, day);
                // today keeps the time of day from init, and set() changes only the date fields.
                // Returning to the starting day therefore gives an equal time, and the forward
                // button hides, so the date can't pass today.
                if (date.time >= today)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE

        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
                // Days after the present moment can't be picked in the dialog.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
                    // Only the counters are stored here, and the Calendar and the label change
                    // only when Valider is pressed. A cancel puts back the shown date.
                    override fun onSelectedDayChange(view: CalendarView, lYear: Int, lMonth: Int, lDay: Int) {
                        year = lYear
                        month = lMonth
                        day = lDay
                    }
                })

                myDialog.setView(myDialogView)
                        .setPositiveButton("Valider") { dialog, id ->
                            date.set(year, month, day);
                            // The counters now hold the picked date, so later day-button clicks
                            // step from it.
                            requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                            dialog.dismiss()
                        }
                        .setNegativeButton("Annuler") { dialog, id -> dialog.cancel() }
                        .setOnCancelListener { year = date.get(Calendar.YEAR); month = date.get(Calendar.MONTH); day = date.get(Calendar.DAY_OF_MONTH) }
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    /**
     * Same pattern as initCalendar. year, month and day are fixed at init, so confirming a time
     * changes only the hour and minute.
     */
    fun initHour(myHourView: View) {
        var date = Calendar.getInstance()
        var year: Int = date.get(Calendar.YEAR);
        var month: Int = date.get(Calendar.MONTH);
        var day: Int = date.get(Calendar.DAY_OF_MONTH);
        var hour: Int = date.get(Calendar.HOUR_OF_DAY);
        var min: Int = date.get(Calendar.MINUTE);
        myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)

        myHourView.findViewById<TextView>(R.id.textTime).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_hour, null)
                // The picker uses 24-hour mode, so lHour runs from 0 to 23 and matches the
                // HOUR_OF_DAY format shown.
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setIs24HourView(true);
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
                    override fun onTimeChanged(view: TimePicker?, lHour: Int, lMin: Int) {
                        hour = lHour
                        min = lMin
                    }
                })

                myDialog.setView(myDialogView)
                        .setPositiveButton("Valider") { dialog, id ->
                            date.set(year, month, day, hour, min);
                            myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)
                            dialog.dismiss()
                        }
                        .setNegativeButton("Annuler") { dialog, id -> dialog.cancel() }
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Déchargement"
        MobiPorcu.setOptionsMenu(context!!, requireView().findViewById<ImageView>(R.id.img_bt),
                requireView().findViewById<ImageView>(R.id.img_synchro),
                requireView().findViewById<ImageView>(R.id.img_search),
                requireView().findViewById<ImageView>(R.id.img_home),
                findNavController(),
                R.id.action_dechargementFragment_to_gallerySearchFragment,
                myDb, activity!!, null)

        // Both widgets first show the present date and time, and the argument read below may then
        // replace the date text.
        initCalendar(requireView().findViewById<View>(R.id.calendar))
        initHour(requireView().findViewById<View>(R.id.hourComp))

        if (arguments != null)
            if (arguments!!.containsKey("dateListe"))
                // initCalendar has already taken this date for the day buttons. The label text is
                // what the list and validate buttons read.
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = arguments?.getString("dateListe")

        if (arguments != null && arguments!!.containsKey("listAnimals")) {
            listAnimals = arguments!!["listAnimals"] as ListAnimalClass
            requireView().findViewById<Button>(R.id.btn_liste).text = "${listAnimals.list.size} Animaux Sélectionnés"
            // The validate button is enabled only for a non-empty returned list, and with no
            // arguments it keeps its layout state.
            if (listAnimals.list.size > 0) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }
        else
            listAnimals = ListAnimalClass()

        // GESTION DE LIEU
        listLieux = myDb.listAllLieux()
        // nom is force-unwrapped, so every stored place must have a name.
        listLieuxNoms = ArrayList()
        for (leLieu in listLieux)
            listLieuxNoms.add(leLieu.Nom!!)

        selectedLieu = LieuClass()
        selectedLieu.setID_Lieu(-1)
        requireView().findViewById<Switch>(R.id.lieuSwitch).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(switchBtn: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    requireView().findViewById<Spinner>(R.id.lieux_spinner).visibility = View.VISIBLE
                    // A new adapter is built each time the switch is turned on, and setting it
                    // lets the spinner report a selection into selectedLieu.
                    val adapter = ArrayAdapter(context!!, R.layout.spinner_item, listLieuxNoms)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter = adapter
                } else {
                    requireView().findViewById<Spinner>(R.id.lieux_spinner).visibility = View.INVISIBLE
                    // Turning the switch off resets the place to -1, so a place hidden by the
                    // switch is never saved.
                    selectedLieu = LieuClass()
                    selectedLieu.setID_Lieu(-1)
                }
            }
        })

        requireView().findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener,
                AdapterView.OnItemClickListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // pos indexes listLieux directly, which relies on listLieuxNoms being built in the
                // same order.
                selectedLieu = listLieux.get(pos)
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            }

        }

        requireView().findViewById<Button>(R.id.btn_liste).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The date is read from the label so the lot list can send it back as "dateListe".
                var mDate: String = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                // "action" gives the lot list the route back to this screen, and the current list
                // goes along so the selection isn't lost.
                var myBundle = bundleOf("action" to R.id.action_lotListeFragment_to_dechargementFragment,
                        "dateListe" to mDate,
                        "listAnimals" to listAnimals,
                        "label_frag" to "Déchargement")
                findNavController().navigate(R.id.action_dechargementFragment_to_lotListeFragment, myBundle)
            }
        })

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The date and hour are saved exactly as the labels show them, as dd/MM/yyyy and
                // HH:mm strings.
                var mDateDechargement: String = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                var mHourDechargement: String = requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()

                // Each animal in the list is written once, so an empty list writes nothing. getNID
                // and getEID are force-unwrapped, so both must be set on every animal.
                for (animal in listAnimals.list) {
                    // Only the code 28, the date, the place ID, the hour and the comment vary
                    // here. Every other argument is a fixed zero or null.
                    myDb.insertEvt(animal.getNID()!!, animal.getEID()!!, 28, mDateDechargement,
                            null, 0, selectedLieu.getID_Lieu(),
                            0, 0, 0, 0, 0,
                            0, 0, 0, 0,
                            0, 0, null,
                            null, null, null, null,
                            0, null, null, null,
                            null, null, mHourDechargement, null,
                            0, 0, null, 0,
                            0, 0, 0, null,
                            0, 0, 0, 0,
                            0, 0, 0, 0,
                            0, 0, 0, 0,
                            0, 0, null,
                            null, null, 0,
                            requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                            1, null)
                }

                // The app-wide flag is lowered only after all events are written, and the screen
                // then goes back to the previous destination.
                MobiPorcu.mSynchro = false
                findNavController().popBackStack()
            }
        })

    }

}
