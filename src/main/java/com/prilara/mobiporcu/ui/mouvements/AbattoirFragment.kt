/*
 * Collects one slaughterhouse shipment: a date and hour, a slaughterhouse picked from a fixed
 * list, vehicle plate, name, driver, three checkbox flags and a list of animals. On validation it
 * writes one event and one animal update per listed animal through DatabaseHandler, clears
 * MobiPorcu.mSynchro and pops back. The form state goes out in a Bundle when the list screen is
 * opened and is read back from the fragment arguments when it returns. onCreateView must create
 * myDb before onViewCreated uses it, and initCalendar/initHour fill default texts before saved
 * arguments overwrite them.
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class AbattoirFragment : Fragment() {

    /**
     * Mirrors the checkNonAOP checkbox, kept in sync by its listener and by argument restore; it
     * is turned into 0/1 on save.
     */
    var checkNonAopVal = false
    var checkNothingToDeclareVal = false
    /**
     * Always assigned in onViewCreated, from arguments or as an empty ListAnimalClass, before any
     * button listener can read it.
     */
    lateinit var listAnimals: ListAnimalClass
    /**
     * Created in onCreateView, so it exists by the time onViewCreated passes it to setOptionsMenu
     * and the save handler uses it.
     */
    lateinit var myDb: DatabaseHandler
    var camionCheckVal: Boolean = false
    /**
     * 1-based slaughterhouse id: spinner position plus one, so the first entry gives 1; 0 only
     * until the spinner reports a selection.
     */
    var selectedAbattoir: Int = 0

    /**
     * Calendar.MONTH counts from 0, hence the +1: day 5 with month index 2 gives "05/03/" followed
     * by the unpadded year.
     */
    internal fun formatterDate(date: Calendar): String {
        val jour = date.get(Calendar.DAY_OF_MONTH)
        val mois = date.get(Calendar.MONTH)
        val annee = date.get(Calendar.YEAR)
        return String.format("%02d", jour) + "/" + String.format("%02d", mois + 1) + "/" + annee
    }

    /**
     * 24-hour clock with both parts zero-padded, so 9 h 5 min gives "09:05"; seconds are dropped.
     */
    internal fun formatterHour(date: Calendar): String {
        val hour = date.get(Calendar.HOUR_OF_DAY)
        val min = date.get(Calendar.MINUTE)
        return String.format("%02d", hour) + ":" + String.format("%02d", min)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.fragment_abattoir, container, false)
        // Built here rather than in onViewCreated because the options menu set up there already
        // needs it.
        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        return view
    }

    /**
     * selectedYear, selectedMonth and selectedDay are locals captured and shared by the minus,
     * plus and dialog listeners, so each one continues from the others' last values.
     */
    fun initCalendar(myCalendarView: View) {
        val calendar = Calendar.getInstance()
        // Snapshot taken once, time of day included; the plus button compares against it for the
        // rest of this view's life.
        val currentDate = calendar.time
        var selectedYear = calendar.get(Calendar.YEAR)
        var selectedMonth = calendar.get(Calendar.MONTH)
        var selectedDay = calendar.get(Calendar.DAY_OF_MONTH)
        // A date brought back from the list screen, as dd/MM/yyyy, replaces today, so the minus and
        // plus buttons go on from it.
        arguments?.getString("dateRepas")?.split("/")?.let {
            selectedYear = it[2].toInt(); selectedMonth = it[1].toInt() - 1; selectedDay = it[0].toInt()
            calendar.set(selectedYear, selectedMonth, selectedDay)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (calendar.time.compareTo(currentDate) >= 0) View.INVISIBLE else View.VISIBLE
        }
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(calendar)
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // selectedDay can drift below 1 or past the month length; Calendar's lenient
                // default normalises it, e.g. day 0 of month index 2 becomes the last day of
                // February.
                selectedDay = selectedDay - 1
                calendar.set(selectedYear, selectedMonth, selectedDay)
                // Stepping back always leaves a later day reachable, so the plus button is shown
                // again.
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(calendar)
            }
        })
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectedDay = selectedDay + 1
                calendar.set(selectedYear, selectedMonth, selectedDay)
                // No date after today can be chosen
                if (calendar.time.compareTo(currentDate) >= 0) {
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                }
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(calendar)
            }
        })
        // Below Android O the calendar-dialog button stays invisible, leaving only the minus and
        // plus buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null)
            // Stops the dialog calendar from offering days after the current moment.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis();
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
                override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
                    // Only the shared locals change here; the calendar and the shown text are
                    // updated only when "Valider" is pressed, and a cancel puts back the shown date.
                    selectedYear = year; selectedMonth = month; selectedDay = dayOfMonth
                }
            })
            myDialog.setView(myDialogView)
            myDialog.setPositiveButton("Valider",  object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    calendar.set(selectedYear, selectedMonth, selectedDay)
                    // Reaches the same view that onViewCreated passed in as myCalendarView,
                    // through the fragment root.
                    requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(calendar)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (calendar.time.compareTo(currentDate) >= 0) View.INVISIBLE else View.VISIBLE
                    dialog.dismiss()
                }
            })
                .setNegativeButton("Annuler", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.cancel()
                    }
                })
                .setOnCancelListener { selectedYear = calendar.get(Calendar.YEAR); selectedMonth = calendar.get(Calendar.MONTH); selectedDay = calendar.get(Calendar.DAY_OF_MONTH) }
            val customDialog = myDialog.create()
            customDialog.show()
        }
    }

    /**
     * The date parts are frozen when this runs; only hour and minute are ever changed by the
     * dialog.
     */
    fun initHour(myHourView: View) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        var selectedHour = calendar.get(Calendar.HOUR_OF_DAY)
        var selectedMinute = calendar.get(Calendar.MINUTE)
        myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(calendar)
        myHourView.findViewById<TextView>(R.id.textTime).setOnClickListener {
            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_hour, null)
            // 24-hour mode matches the HH:mm text that formatterHour produces.
            myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setIs24HourView(true)
            myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
                override fun onTimeChanged(view: TimePicker, hour: Int, minute: Int) {
                    selectedHour = hour; selectedMinute = minute
                }
            })
            myDialog.setView(myDialogView)
            myDialog.setPositiveButton("Valider",  object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    // Rebuilding with the frozen date means only hour and minute affect the text
                    // formatterHour produces.
                    calendar.set(year, month, day, selectedHour, selectedMinute)
                    myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(calendar)
                    dialog.dismiss()
                }
            })
                .setNegativeButton("Annuler", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.cancel()
                    }
                })
            val customDialog = myDialog.create()
            customDialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Abattoir"
        // Wires the app-bar icons and passes the navigation action to the search screen along with
        // myDb, which onCreateView must already have created.
        MobiPorcu.setOptionsMenu(requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(), R.id.action_abattoirFragment_to_gallerySearchFragment,
            myDb, requireActivity(), null)

        // Runs before the argument restore below, so returning values replace the default date and
        // hour texts.
        initCalendar(requireView().findViewById<View>(R.id.calendar))
        initHour(requireView().findViewById<View>(R.id.hourComp))

        requireView().findViewById<Spinner>(R.id.abattoir_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Converts the 0-based position into the 1-based id, e.g. the third entry gives 3.
                selectedAbattoir = position + 1
            }
        }

        // Order fixes the ids: an entry's id is its index plus one, so inserting or reordering
        // names changes which id is stored.
        val listAbattoir = arrayListOf(
            "Abattoir de Cozzano",
            "Abattoir de Ponte",
            "Abattoir de Bastelica",
            "Abattoir de Cuttoli"
        )
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, listAbattoir)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.abattoir_spinner).adapter = adapter

        if (arguments != null && requireArguments().containsKey("abattoirId")) {
            // Reverses the +1 mapping: abattoirId 3 selects position 2, and the selection listener
            // then stores 3 again.
            requireView().findViewById<Spinner>(R.id.abattoir_spinner).setSelection((requireArguments().getInt("abattoirId")) - 1)
        }

        // Each checkbox listener copies its state into the matching field, which the list button
        // and the save handler read instead of the views.
        requireView().findViewById<CheckBox>(R.id.checkCamion).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                camionCheckVal = isChecked
            }
        })
        requireView().findViewById<CheckBox>(R.id.checkNothingToDeclare).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                checkNothingToDeclareVal = isChecked
            }
        })
        requireView().findViewById<CheckBox>(R.id.checkNonAOP).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                checkNonAopVal = isChecked
            }
        })

        if (arguments != null && requireArguments().containsKey("dateRepas")) {
            requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = requireArguments().getString("dateRepas")
        }
        if (arguments != null && requireArguments().containsKey("hourRepas")) {
            requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text = requireArguments().getString("hourRepas")
        }
        if (arguments != null && requireArguments().containsKey("immat")) {
            requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.setText(requireArguments().getString("immat"))
        }
        if (arguments != null && requireArguments().containsKey("checkCamion")) {
            // Setting isChecked fires the listener only when the state changes, so the field is
            // also assigned directly to cover the unchanged case.
            requireView().findViewById<CheckBox>(R.id.checkCamion).isChecked = requireArguments().getBoolean("checkCamion")
            camionCheckVal =requireArguments().getBoolean("checkCamion")
        }
        if (arguments != null && requireArguments().containsKey("checkNothingToDeclare")) {
            requireView().findViewById<CheckBox>(R.id.checkNothingToDeclare).isChecked = requireArguments().getBoolean("checkNothingToDeclare")
            checkNothingToDeclareVal =requireArguments().getBoolean("checkNothingToDeclare")
        }
        if (arguments != null && requireArguments().containsKey("checkNonAop")) {
            requireView().findViewById<CheckBox>(R.id.checkNonAOP).isChecked = requireArguments().getBoolean("checkNonAop")
            checkNonAopVal =requireArguments().getBoolean("checkNonAop")
        }
        if (arguments != null && requireArguments().containsKey("nom")) {
            requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.setText(requireArguments().getString("nom"))
        }
        if (arguments != null && requireArguments().containsKey("chauffeur")) {
            requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.setText(requireArguments().getString("chauffeur"))
        }
        // An absent key leaves an empty list, so the save handler loops over nothing.
        if (arguments?.containsKey("listAnimals") == true) {
            listAnimals = requireArguments().get("listAnimals") as ListAnimalClass
            // The button text shows the number of animals in the returned list.
            requireView().findViewById<Button>(R.id.btn_liste).text = "${listAnimals.list.size} Animaux Sélectionnés"
            // Validation is enabled here only when at least one animal is listed and the plate
            // field is non-empty; this block never disables the button.
            if (listAnimals.list.size > 0 && !requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.isNullOrEmpty()) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        } else {
            listAnimals = ListAnimalClass()
        }

        // Packs every current form value into a Bundle under the same keys read above, so the form
        // comes back intact from the list screen.
        requireView().findViewById<Button>(R.id.btn_liste).setOnClickListener {
            val mDate = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val mHour = requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
            val immat = requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()
            val nom = requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
            val chauffeur = requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()
            // "action" and "label_frag" hand the list screen the route back to this fragment and a
            // label for it.
            val myBundle = bundleOf("abattoirId" to selectedAbattoir,
                "nom" to nom, "chauffeur" to chauffeur,
                "listAnimals" to listAnimals, "dateRepas" to mDate, "hourRepas" to mHour,
                "immat" to immat, "checkCamion" to camionCheckVal, "checkNothingToDeclare" to checkNothingToDeclareVal,
                "checkNonAop" to checkNonAopVal,
                "action" to R.id.action_lotListeFragment_to_abattoirFragment,
                "label_frag" to "Abattoir")
            findNavController().navigate(R.id.action_abattoirFragment_to_lotListeFragment, myBundle)
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            val mDateDernierRepas = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val mHourDernierRepas = requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
            val immat = requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()
            // The database takes the flags as integers: checked gives 1, unchecked 0.
            val camionInt = if (camionCheckVal) 1 else 0
            val rienDeclarerInt = if (checkNothingToDeclareVal) 1 else 0
            val nonAopInt = if (checkNonAopVal) 1 else 0
            val nom = requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
            val chauffeur = requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()

            // Each animal gets its own insertEvt and updateAnimal call; a null NID, EID or other
            // asserted field throws, and any animals written before it stay written.
            listAnimals.list.forEach {
                // Every argument is positional, so this order must match insertEvt's parameter
                // list exactly; the date text is passed in two positions and the hour, plate,
                // name, driver, slaughterhouse id and flags in theirs.
                myDb.insertEvt(it.NID!!, it.EID!!, 4, mDateDernierRepas, null, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, null, null,
                    immat, mDateDernierRepas, mHourDernierRepas, camionInt, null, nom, chauffeur,
                    null, null, null, null, 0,
                    selectedAbattoir, null, rienDeclarerInt, nonAopInt, 0, 0, null,
                    0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, null, null,
                    null, 0, "", 1)
                // Copies the animal's existing fields back unchanged, except -1 in the tenth
                // position and 1 in the last.
                myDb.updateAnimal(it.NID!!, it.EID!!, it.WkID!!, it.Sexe!!, it.Type!!, it.DN!!, it.NID_Pere, it.NID_Mere,
                    it.NID_Mere_Adoptive, -1, it.Famille!!, it.Dernier_evt_repro, it.Statut,
                    it.Date_next, it.Parente!!, it.Vente, it.Mort, 1)
            }
            // Cleared only after all writes have finished.
            MobiPorcu.mSynchro = false
            // Returns to the previous screen, so this form is not shown again after saving.
            findNavController().popBackStack()
        }
    }
}
