/*
 * Records a feeding event for every animal at a chosen place, either as a mix of eight feed
 * percentages or as a named commercial feed with a weight. onViewCreated sets up the date
 * selector, the formula and place spinners, the eight feed rows and several text watchers.
 * Choosing a place loads its animals and fills the form from the last feeding event stored for it.
 * The shared list selectedAliments holds the eight percentages and is written by the row watchers,
 * the formula spinner and the place selection. The validate button is enabled only when the
 * percentages add up to 100 and a weight is entered, or when a commercial feed name and a weight
 * are entered. Validating writes one event per animal and goes back to the previous screen, and a
 * second button saves the current percentages as a named formula.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.FormuleClass
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

import java.util.Calendar

/**
 * The fragment is itself the selection listener of the place spinner, while the formula spinner
 * gets its own anonymous listener in onViewCreated.
 */
class AlimentationFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Created in onCreateView, so every later callback that reads or writes the database depends
     * on onCreateView having run first.
     */
    lateinit var myDb: DatabaseHandler
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Filled in the same order as listFormulesNoms, so a spinner position indexes both lists.
     */
    lateinit var listFormules: ArrayList<FormuleClass>
    lateinit var listFormulesNoms: ArrayList<String>
    /**
     * Parallel to listLieux: the place spinner shows these names, and onItemSelected uses the same
     * position to pick the LieuClass.
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Only assigned when a place is selected, so validating before any place selection would read
     * an uninitialised lateinit property.
     */
    lateinit var listAnimals: ArrayList<AnimalClass>
    /**
     * Eight percentages whose indexes 0 to 7 match the rows al1 to al8. The sum is compared
     * against 100 to decide whether the form can be validated.
     */
    lateinit var selectedAliments: ArrayList<Int>
    /**
     * Weight taken from the last feeding event of the selected place; the validate handler reads
     * its own local value from the weight field instead.
     */
    var poids: Int = 0
    /**
     * Set only by onItemSelected and used as the place of every inserted event.
     */
    lateinit var selectedLieu: LieuClass

    /**
     * Builds a zero-padded day/month/year string. Calendar.MONTH counts from 0, so 1 is added; for
     * example day 5 and MONTH 2 give "05/03/" followed by the year.
     */
    private fun formatterDate(date: Calendar): String {
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
        // format date as dd/mm/yyyy
        return "${String.format("%02d", dayOfMonth)}/${String.format("%02d", month+1)}/${year}"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.fragment_alimentation, container, false)
        // The database handler is opened with the application-wide schema version kept in
        // MobiPorcu.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        // Starts with eight zeros so the watchers and updateAliments always find a slot for every
        // row, even before any formula or place is loaded.
        selectedAliments = arrayListOf(0,0,0,0,0,0,0,0)
        return root
    }

    /**
     * Attaches a watcher to the EditText of one feed row. On each edit it stores the new value at
     * the given index, recomputes what is left out of 100 and enables or disables both the
     * validate and the save-formula buttons.
     */
    fun addTextChangedListenerCustom(aliment: View, index: Int) {
        aliment.findViewById<EditText>(R.id.editAliment).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // An empty field counts as 0, so clearing a row removes its share from the total
                // instead of leaving the old value.
                if (s.toString() == "")
                    selectedAliments[index] = 0
                else
                    selectedAliments[index] = s.toString().toInt()
                // The remainder starts at 100 and subtracts every row. For example rows 40, 30 and
                // 30 with the rest at 0 leave 0, which, with a weight present, enables both
                // buttons.
                var res = 100
                for (q in selectedAliments) {
                    res -= q
                }
                // Both conditions are needed: percentages that add up to 100 without a weight
                // still leave the buttons disabled.
                if (res == 0 && !requireView().findViewById<EditText>(R.id.editPoids).text.isNullOrEmpty()) {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                    requireView().findViewById<Button>(R.id.btn_save_formule).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_save_formule).isClickable = true
                } else {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
                    requireView().findViewById<Button>(R.id.btn_save_formule).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_save_formule).isClickable = false
                }
                val txtReste = requireView().findViewById<TextView>(R.id.txt_reste)
                // Shows the remainder, which goes negative when the rows add up to more than 100.
                txtReste.text = "Reste à assigner : ${res}%"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Writes the eight labels into the rows al1 to al8 and then registers one watcher per row. The
     * list must hold at least eight entries or an index error follows.
     */
    fun addLabelAliments(alimentsLabel: ArrayList<String>) {
        // Aliment 1
        var al1 = requireView().findViewById<View>(R.id.al1)
        al1.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[0]

        // Aliment 2
        var al2 = requireView().findViewById<View>(R.id.al2)
        al2.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[1]

        // Aliment 3
        var al3 = requireView().findViewById<View>(R.id.al3)
        al3.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[2]

        // Aliment 4
        var al4 = requireView().findViewById<View>(R.id.al4)
        al4.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[3]

        // Aliment 5
        var al5 = requireView().findViewById<View>(R.id.al5)
        al5.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[4]

        // Aliment 6
        var al6 = requireView().findViewById<View>(R.id.al6)
        al6.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[5]

        // Aliment 7
        var al7 = requireView().findViewById<View>(R.id.al7)
        al7.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[6]

        // Aliment 8
        var al8 = requireView().findViewById<View>(R.id.al8)
        al8.findViewById<TextView>(R.id.txtAliment).text = alimentsLabel[7]

        // Add watcher -> update aliments
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al1), 0)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al2), 1)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al3), 2)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al4), 3)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al5), 4)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al6), 5)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al7), 6)
        addTextChangedListenerCustom(requireView().findViewById<View>(R.id.al8), 7)
    }

    /**
     * Copies selectedAliments into the eight row fields and refreshes the remainder and the
     * validate button. Because the watchers are already attached, each setText also runs its
     * watcher, which writes the same value back and updates the save-formula button as well.
     */
    fun updateAliments() {
        // Aliment1
        var al1 = requireView().findViewById<View>(R.id.al1)
        // Rows show "0" rather than empty text for feeds that are not used.
        al1.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[0].toString())

        // Aliment2
        var al2 = requireView().findViewById<View>(R.id.al2)
        al2.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[1].toString())

        // Aliment3
        var al3 = requireView().findViewById<View>(R.id.al3)
        al3.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[2].toString())

        // Aliment4
        var al4 = requireView().findViewById<View>(R.id.al4)
        al4.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[3].toString())

        // Aliment5
        var al5 = requireView().findViewById<View>(R.id.al5)
        al5.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[4].toString())

        // Aliment6
        var al6 = requireView().findViewById<View>(R.id.al6)
        al6.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[5].toString())

        // Aliment7
        var al7 = requireView().findViewById<View>(R.id.al7)
        al7.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[6].toString())

        // Aliment8
        var al8 = requireView().findViewById<View>(R.id.al8)
        al8.findViewById<EditText>(R.id.editAliment).setText(selectedAliments[7].toString())

        // Same remainder rule as the watchers: the validate button is enabled only when the total
        // is exactly 100 and a weight is present.
        var res = 100
        for (q in selectedAliments) {
            res -= q
        }
        if (res == 0 && !requireView().findViewById<EditText>(R.id.editPoids).text.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
            requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
        } else {
            requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
            requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
        }
        val txtReste = requireView().findViewById<TextView>(R.id.txt_reste)
        txtReste.text = "Reste à assigner : ${res}%"

    }

    /**
     * Sets up the date line of the calendar view with previous-day and next-day buttons and, from
     * API 26, a dialog with a full calendar. The local year, month and dayOfMonth are captured by
     * all three listeners, so every listener changes the same date state.
     */
    fun initCalendar(myCalendarView: View) {
        var date = Calendar.getInstance()
        // The moment the screen opened, used as the upper bound past which the next-day button is
        // hidden.
        var today = date.time
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
        // Init date in calendar
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        // Listener on button less/more
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // less 1 day
                dayOfMonth -= 1
                // Only year, month and day are changed, so the time of day stays the one captured
                // at start, which is what makes the comparison with today exact when the user
                // steps back to the current day.
                date.set(year, month, dayOfMonth)
                // After stepping back there is always at least one later day left, so the next-day
                // button is shown again.
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // add 1 day
                dayOfMonth += 1
                date.set(year, month, dayOfMonth)
                // Hides the next-day button once the shown date reaches the start moment, so no
                // future day can be chosen with the buttons.
                if (date.time >= today) myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        // Si version d'android supérieure à 8.0 activer le calendrier
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On API levels below 26 the calendar button is hidden, and the user can only move the
            // date with the previous-day and next-day buttons.
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        // Opens a dialog with a CalendarView and copies the confirmed day into the shared date
        // state.
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
                // Future days cannot be picked in the dialog, matching the limit the next-day
                // button enforces.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object: CalendarView.OnDateChangeListener {
                    // Writes straight into the captured fields shared with the previous-day and
                    // next-day buttons; cancelling the dialog sets them back to the shown date.
                    override fun onSelectedDayChange(calendarView: CalendarView, lYear: Int, lMonth: Int, lDayOfMonth: Int) {
                        year = lYear
                        month = lMonth
                        dayOfMonth = lDayOfMonth
                    }
                })
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton(
                        "Valider"
                ) { dialog, _ ->
                    date.set(year, month, dayOfMonth)
                    // The displayed text is the only form of the date that the validate handler
                    // reads, so this line decides which date is saved.
                    requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                    dialog.dismiss()
                }

                myDialog.setNegativeButton(
                        "Annuler"
                ) { dialog, _ ->
                    year = date.get(Calendar.YEAR)
                    month = date.get(Calendar.MONTH)
                    dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
                    dialog.cancel()
                }
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    /**
     * Wires the whole form: menu, calendar, both spinners, feed rows, watchers and the two action
     * buttons. The row watchers are attached in addLabelAliments before updateAliments runs, so
     * the first fill of the rows already updates the buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Init titre
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Alimentation"

        // Activer le menu et ses fonctions
        MobiPorcu.setOptionsMenu(
                requireContext(),
                requireView().findViewById(R.id.img_bt),
                requireView().findViewById(R.id.img_synchro),
                requireView().findViewById(R.id.img_search),
                requireView().findViewById(R.id.img_home),
                findNavController(),
                R.id.action_alimentationFragment_to_gallerySearchFragment,
                myDb,
                requireActivity(),
                null)

        // Init calendrier
        val myCalendarView = requireView().findViewById<View>(R.id.calendar)
        // Runs before the spinners are filled, so the date text is in place before any place
        // selection can fill the form.
        initCalendar(myCalendarView)

        // Init spinner with the db formules
        listFormules = myDb.listAllFormule()
        listFormulesNoms = ArrayList()
        for (f in listFormules) {
            // Spinner labels are the formula names, and a null name would throw here.
            listFormulesNoms.add((f.Formule)!!)
        }
        requireView().findViewById<Spinner>(R.id.formule_spinner)
                .onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {}
            // Replaces the eight percentages with the selected formula's values and pushes them
            // into the rows. The old list is emptied first and then replaced by a new list object.
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                selectedAliments.clear()
                selectedAliments = arrayListOf(
                        listFormules[position].Al1,
                        listFormules[position].Al2,
                        listFormules[position].Al3,
                        listFormules[position].Al4,
                        listFormules[position].Al5,
                        listFormules[position].Al6,
                        listFormules[position].Al7,
                        listFormules[position].Al8
                )
                // Refreshes the rows, and through their watchers, the remainder and both buttons.
                updateAliments()
            }
        }
        val formuleArrayAdapter =
                ArrayAdapter(context!!, R.layout.spinner_item, listFormulesNoms)
        formuleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Setting the adapter lets the spinner report its first item, which loads the first
        // formula into the rows.
        requireView().findViewById<Spinner>(R.id.formule_spinner).adapter = formuleArrayAdapter

        // Init spinner with the db lieux
        listLieux = myDb.listAllLieux()
        listLieuxNoms = ArrayList()
        for (l in listLieux) {
            listLieuxNoms.add((l.Nom)!!)
        }
        // The fragment's own onItemSelected handles the place spinner, and it loads the animals
        // and the last feeding event.
        requireView().findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = this
        val lieuxAdapter = ArrayAdapter(context!!, R.layout.spinner_item, listLieuxNoms)
        lieuxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter = lieuxAdapter

        // Init aliments
        val alimentsLabel = MobiPorcu.aliments
        // Labels and watchers are set up before the first updateAliments so that the rows are
        // labelled and watched when they receive their values.
        addLabelAliments(alimentsLabel)
        updateAliments()

        // Si changement du poids
        requireView().findViewById<EditText>(R.id.editPoids).addTextChangedListener(object: TextWatcher{
            // When the weight changes, the validate button follows one of two rules. A commercial
            // feed name plus a weight always enables it; otherwise it needs a weight and
            // percentages that add up to exactly 100.
            override fun afterTextChanged(s: Editable?) {
                var res = 100
                for (q in selectedAliments) {
                    res -= q
                }
                // The commercial feed branch is checked first, so a filled commercial feed name
                // makes the percentage total irrelevant.
                if (!requireView().findViewById<EditText>(R.id.editAlimentCommerce).text.isNullOrEmpty() &&
                    !s.isNullOrEmpty()) { // Si aliments commerce
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                } else if (res != 0 || s.isNullOrEmpty()) { // Si aliments non commerce
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
                } else {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Si changement du commerce
        requireView().findViewById<EditText>(R.id.editAlimentCommerce).addTextChangedListener(object: TextWatcher{
            // A commercial feed name and a weight are enough on their own, and this watcher does
            // not look at the percentages. Clearing the name disables the button even if the
            // percentages add up to 100, until another field refreshes it.
            override fun afterTextChanged(s: Editable?) {
                if (!requireView().findViewById<EditText>(R.id.editPoids).text.isNullOrEmpty() &&
                        !s.isNullOrEmpty()) {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                } else {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        // Si on presse le bouton valider, insérer l'évènement alimentation dans la bdd
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener(object:
                View.OnClickListener {
            // Reads the displayed date and the weight, inserts one feeding event per animal of the
            // selected place and then leaves the screen.
            override fun onClick(v: View?) {
                val mDateAlimentation = requireView().findViewById<View>(R.id.calendar)
                        .findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                // The weight is parsed from the field; the button is only enabled with a non-empty
                // weight, which the watchers check.
                val poids = requireView().findViewById<EditText>(R.id.editPoids).text.toString().toInt()

                // Every animal gets its own event row, and each one also records the number of
                // animals in the group.
                for (l in listAnimals) {
                    // A non-empty commercial feed name chooses the commercial record, where all
                    // eight percentages are stored as 0 and the feed name is stored instead.
                    if (!requireView().findViewById<EditText>(R.id.editAlimentCommerce).text.isNullOrEmpty()) { // Aliments commerce
                        myDb.insertEvt(
                                l.getNID()!!,
                                l.getEID(),
                                11, // type évènement alimentation
                                mDateAlimentation,
                                null,
                                0,
                                selectedLieu.getID_Lieu(),
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                poids,
                                listAnimals.size,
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
                                requireView().findViewById<EditText>(R.id.editAlimentCommerce).text.toString(), // que si alim commerce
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
                        "",
                        "",
                        0,
                        "",
                                1,
                                null)
                        // Marks the local data as not yet synchronised after each insert.
                        MobiPorcu.mSynchro = false
                    } else {
                        // Mixed-feed record: the eight percentages are stored in row order, and
                        // the commercial feed name slot is left null.
                        myDb.insertEvt(
                                l.getNID()!!,
                                l.getEID(),
                                11, // type évènement alimentation
                                mDateAlimentation,
                                null,
                                0,
                                selectedLieu.getID_Lieu(),
                                selectedAliments[0],
                                selectedAliments[1],
                                selectedAliments[2],
                                selectedAliments[3],
                                selectedAliments[4],
                                selectedAliments[5],
                                selectedAliments[6],
                                selectedAliments[7],
                                poids,
                                listAnimals.size,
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
                                "",
                                "",
                                0,
                                "",
                                1,
                                null)
                        MobiPorcu.mSynchro = false
                    }

                }

                // On revient à l'écran précédent
                findNavController().popBackStack()
            }
        })

        // Si on presse le bouton sauvegarder, enregistrer la formule alimentaire
        requireView().findViewById<Button>(R.id.btn_save_formule).setOnClickListener(object:
            View.OnClickListener {
            // Asks for a formula name and stores the current eight percentages under it.
            // checkFormule decides between adding a new formula and updating the existing one with
            // that name, so saving twice under one name overwrites instead of duplicating.
            override fun onClick(v: View?) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!)
                        .inflate(R.layout.dialog_formule, null)
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton(
                        "Valider"
                ) { dialog, _ ->
                    val name = myDialogView.findViewById<EditText>(R.id.editFormule).text.toString()
                    val checkFormule = myDb.checkFormule(name)
                    if (checkFormule == null) {
                        myDb.insertFormule(
                                name,
                                selectedAliments[0],
                                selectedAliments[1],
                                selectedAliments[2],
                                selectedAliments[3],
                                selectedAliments[4],
                                selectedAliments[5],
                                selectedAliments[6],
                                selectedAliments[7],
                                1)
                    } else {
                        myDb.updateFormule(
                                name,
                                selectedAliments[0],
                                selectedAliments[1],
                                selectedAliments[2],
                                selectedAliments[3],
                                selectedAliments[4],
                                selectedAliments[5],
                                selectedAliments[6],
                                selectedAliments[7],
                                1)
                    }
                    // The confirmation toast is shown whether the formula was inserted or updated.
                    Toast.makeText(requireContext(), "Formule sauvegardée", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                }

                myDialog.setNegativeButton(
                        "Annuler"
                ) { dialog, _ ->
                    dialog.cancel()
                }
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Stores the chosen place, loads its animals and fills the form from the last feeding event of
     * type 11 recorded there.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedLieu = listLieux[position]
        listAnimals = myDb.listAnimalFromLieu(selectedLieu.getID_Lieu())

        // Récupérer le dernier évènement alimentation (type 11) pour get les aliments
        var lastEvt = myDb.getLastEvtAlimentation(11, selectedLieu.getID_Lieu())

        // The last event comes back either as a Pair of commercial feed name and weight, or as a
        // list of the eight percentages followed by the weight.
        if (lastEvt is Pair<*, *>) {    // Aliments commerce
            // A commercial feeding records no percentages: the rows keep theirs, or are zeroed when
            // the spinner moves back to its default, "Pas de formule".
            // select Default formule (0)
            requireView().findViewById<Spinner>(R.id.formule_spinner).setSelection(0)
            requireView().findViewById<EditText>(R.id.editAlimentCommerce).setText(lastEvt.first.toString())
            requireView().findViewById<EditText>(R.id.editPoids).setText(lastEvt.second.toString())
        } else {
            // The place's own percentages stand, with no formula applied after them, and a
            // commercial name left by another place is cleared so that they are recorded.
            requireView().findViewById<EditText>(R.id.editAlimentCommerce).setText("")
            // update selected aliments
            selectedAliments.clear()
            // For example a result of 50, 50, 0, 0, 0, 0, 0, 0 and then 120 gives a weight of 120,
            // and removing the last item leaves the eight percentages for the rows.
            selectedAliments = lastEvt as ArrayList<Int>
            // The weight is read before the last item is removed, so the list handed to
            // updateAliments holds exactly eight values.
            poids = selectedAliments.last()
            selectedAliments.removeAt(selectedAliments.lastIndex)
            // The weight is written before updateAliments so its button check already sees a
            // weight.
            requireView().findViewById<EditText>(R.id.editPoids).setText(poids.toString())
            updateAliments()
        }

        // Display the number of animals in the concerned Lieu
        requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = "${listAnimals.size} animaux"

    }
}
