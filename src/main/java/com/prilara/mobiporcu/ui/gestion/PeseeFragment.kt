/*
 * Records a weighing session. The user builds a list of animals and types a weight for each one,
 * then saves one event per animal under the date chosen in the calendar strip. Animals can come
 * from a navigation argument, the manual-entry dialog, a place picked in the spinner dialog, or
 * taps on cards in ListAnimalAdapter. All of these sources append to the shared listAnimals.list,
 * which AdapterPesee shows directly, so any change only needs notifyDataSetChanged and a refresh
 * of the animal count. On validation, listAnimals.list and listPesee are walked together by index,
 * so the weight at position i belongs to the animal at position i.
 */
package com.prilara.mobiporcu.ui.gestion

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import java.util.ArrayList
import java.util.Calendar

class PeseeFragment : Fragment() {

    /**
     * Built in onCreateView, before onViewCreated wraps its list in the adapter, so it must not be
     * replaced afterwards or the adapter would keep showing the old list.
     */
    lateinit var listAnimals : ListAnimalClass
    /**
     * Tracks whether the secondary floating buttons are shown, so the main button's click can
     * choose between showFABMenu and closeFABMenu.
     */
    var isFABOpen = false
    /**
     * Filled by dialogAddLieu each time it opens, and kept in the same order as the spinner
     * entries so that a spinner position indexes straight into it.
     */
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Place names shown in the spinner. Entry i is the nom of listLieux[i], so the two lists
     * always have the same length.
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Assigned in onViewCreated. The click handlers of both dialogs and ListAnimalAdapter call
     * notifyDataSetChanged on it, so they must not run before the view is created.
     */
    lateinit var myAdapter: RecyclerView.Adapter<AdapterPesee.MyViewHolder>
    /**
     * Opened in onCreateView with the app-wide schema version, then reused for every lookup and
     * insert in this fragment.
     */
    lateinit var myDb: DatabaseHandler
    // Weight typed for each animal, indexed by its position in the list
    var listPesee : ArrayList<Int> = arrayListOf()

    /**
     * Builds the day/month/year text shown in the calendar strip, which btn_valider later saves as
     * the weighing date. Calendar.MONTH is zero-based, so 1 is added: day 5 of month index 2 gives
     * "05/03/" followed by the four-digit year.
     */
    private fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val monthOfYear = date.get(Calendar.MONTH)
        val dayOfMonth = date.get(Calendar.DAY_OF_MONTH)


        val dayTxt = String.format("%02d", dayOfMonth)
        val monthTxt = String.format("%02d", monthOfYear + 1)
        return  "$dayTxt/$monthTxt/$year"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pesee, container, false)

        // Created here rather than in onViewCreated because the argument handling below and the
        // adapter set up later both rely on the database and the list existing first.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        listAnimals = ListAnimalClass()

        // The animal's sheet hands over an animal through the "animal" key, so the animal shows up
        // in the fresh list.
        arguments?.let {
            if(it["animal"] !=null) {
                val animal = it["animal"] as AnimalClass
                listAnimals.list.add(animal)
                view.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
                // The scroll is delayed by 300 ms because the RecyclerView has no adapter until
                // onViewCreated runs. The adapter!! in the callback counts on that having happened
                // by then. The target is the last row, where the added animal sits.
                view.findViewById<RecyclerView>(R.id.recyclerPesee).postDelayed({
                    requireView().findViewById<RecyclerView>(R.id.recyclerPesee).scrollToPosition(requireView().findViewById<RecyclerView>(R.id.recyclerPesee).adapter!!.itemCount-1)
                }, 300)
            }
        }

        return view
    }


    /**
     * Shows one row per listed animal, with its wkID and a weight field. It works on the same
     * ArrayList as listAnimals.list, so it sees every addition or removal made elsewhere.
     */
    inner class AdapterPesee(private val items: ArrayList<AnimalClass>, private val context: Context): RecyclerView.Adapter<AdapterPesee.MyViewHolder>() {
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // The watcher of the row this field was last bound to
            var watcher: TextWatcher? = null
            /**
             * Each bind gives listPesee a zero for each listed animal it lacks, shows the row's
             * stored weight and swaps the field's watcher for one that writes the typed weight into
             * listPesee at the row's position. The save loop then reads listPesee by the same
             * position.
             */
            fun setData(data: String, index: Int) {
                itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text = data
                while (listPesee.size < items.size) listPesee.add(0)
                itemView.findViewById<EditText>(R.id.editPoids).removeTextChangedListener(watcher)
                itemView.findViewById<EditText>(R.id.editPoids).setText(if (listPesee[index] == 0) "" else listPesee[index].toString())
                watcher = object: TextWatcher {
                    // Keeps the stored weight in step with the field after every edit. Clearing
                    // the field stores 0 rather than keeping the last number typed.
                    override fun afterTextChanged(s: Editable?) {
                        if(s != null) {
                            if(s.toString().isNotEmpty())
                                listPesee[index] = s.toString().toInt()
                            else
                                listPesee[index] = 0
                        }
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
                itemView.findViewById<EditText>(R.id.editPoids).addTextChangedListener(watcher)
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterPesee.MyViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.item_pesee, parent, false)
            return MyViewHolder(view)
        }
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(holder: AdapterPesee.MyViewHolder, position: Int) {
            val data = items[position]
            // wkID must be non-null here. Every creation path in dialogAddAnimal sets it, and
            // animals from the database are expected to carry one.
            // As on the sterilisation screen, any bound row enables validation, which covers the
            // reader and the animal passed by argument.
            requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
            requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            return holder.setData(data.WkID!!, position)
        }
    }

    /**
     * Shows animal cards inside a dialog (newDialog). Tapping a card closes that dialog and
     * toggles the animal in listAnimals.list.
     */
    inner class ListAnimalAdapter(private val context: Context, private var arrayOfData: ArrayList<AnimalClass>, private val newDialog: AlertDialog): RecyclerView.Adapter<ListAnimalAdapter.MyViewHolder>() {
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun setText(data: AnimalClass) {
                // Picks the pig picture from the one-letter type. Any other letter loads nothing,
                // so the image keeps whatever the layout or an earlier bind left in it.
                when(data.Type){
                    "C" -> {
                        Picasso.get().load(R.drawable.pig_c).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "H" -> {
                        Picasso.get().load(R.drawable.pig_h).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "T" -> {
                        Picasso.get().load(R.drawable.pig_t).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "V" -> {
                        Picasso.get().load(R.drawable.pig_v).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "X" -> {
                        Picasso.get().load(R.drawable.pig_x).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "O" -> {
                        Picasso.get().load(R.drawable.pig_o).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                    "P" -> {
                        Picasso.get().load(R.drawable.pig_p).into((itemView.findViewById<ImageView>(R.id.img_animal)))
                    }
                }
                itemView.findViewById<TextView>(R.id.txtNID).text = data.NID
                itemView.findViewById<TextView>(R.id.txtWKID).text = data.WkID
                itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()

                // The tag icon appears only when the animal has an electronic identifier (EID).
                if (data.EID.isNullOrEmpty())
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
                else
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE

                itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener {
                    run {
                        // Exceptions from dismiss are swallowed, so a dialog that is already
                        // closed does not stop the list update below.
                        try {
                            newDialog.dismiss()
                        } catch (e: Exception) {
                        }

                        var index = -1
                        // Type "X" animals skip both the duplicate check and the add, so tapping
                        // them only closes the dialog and refreshes the count.
                        if (data.Type!! != "X") {
                            for (i in listAnimals.list.indices) {
                                // Duplicates are found by comparing NID as strings. The first
                                // match is the one offered for removal.
                                if (listAnimals.list[i].NID.toString() == data.NID.toString()) {
                                    index = i
                                    break
                                }
                            }
                            if (index >= 0) {
                                // A card that is already listed asks for confirmation. Only
                                // "Valider" removes it; "Annuler" leaves the list as it was.
                                AlertDialog.Builder(context)
                                        .setTitle("Animal  déjàdans la liste")
                                        .setMessage("Décocher les animaux suivants ?")
                                        .setPositiveButton(
                                                "Valider"
                                        ) { _, _ ->
                                            listAnimals.list.removeAt(index)
                                            listPesee.removeAt(index)
                                            // The count is set again after the removal, because
                                            // the update below the dialog has already run while
                                            // the confirmation was still open.
                                            view!!.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
                                            myAdapter.notifyDataSetChanged()
                                            // Once the list is empty, the save button is disabled
                                            // so no empty weighing can be recorded.
                                            if(listAnimals.list.size == 0) {
                                                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
                                                requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
                                            }
                                        }
                                        .setNegativeButton("Annuler") { _, _ -> }
                                        .show()
                            } else {
                                listAnimals.list.add(data)
                            }
                        }
                        // Runs straight after the add or right after the confirmation dialog
                        // opens, so it reflects additions at once but not a removal that is still
                        // pending.
                        view!!.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
                        // The button is only ever enabled here, never disabled. Disabling is left
                        // to the removal path above.
                        if(listAnimals.list.size > 0) {
                            requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                            requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                        }
                        myAdapter.notifyDataSetChanged()
                    }
                }

                // Cards for dead animals (mort == 1) get the grey background.
                if(data.Mort == 1) {
                    itemView.findViewById<CardView>(R.id.cardViewAnimal)
                            .setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
                }
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.item_info_nbgr, parent, false)
            return MyViewHolder(view)
        }
        override fun getItemCount() = arrayOfData.size
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }
    }
    /**
     * The three date fields are local variables captured by the click lambdas, so each calendar
     * strip keeps its own running date. todayCalendar is fixed when the strip is set up and serves
     * as the upper bound.
     */
    fun initCalendar(myCalendarView: View) {
        val mCalendar = Calendar.getInstance()
        val todayCalendar = mCalendar.time
        var year = mCalendar.get(Calendar.YEAR)
        var monthOfYear = mCalendar.get(Calendar.MONTH)
        var dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH)

        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(mCalendar)
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener{
            // Only the day number moves, and Calendar's lenient set() rolls it over the month
            // boundary. Going from day 1 to day 0 lands on the last day of the previous month. The
            // "next" button comes back because the date is now in the past.
            dayOfMonth--
            mCalendar.set(year, monthOfYear, dayOfMonth)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(mCalendar)
        }

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            // Once stepping forward reaches today, the "next" button is hidden. mCalendar keeps
            // the time of day from getInstance, so setting today's date again compares equal to
            // todayCalendar (0) and hides the button.
            dayOfMonth++
            mCalendar.set(year, monthOfYear, dayOfMonth)
            if(mCalendar.time.compareTo(todayCalendar) >= 0)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(mCalendar)
        }
        // Below Android O the date-picker button is hidden, leaving only the day-by-day buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            // A picked date replaces all three captured fields, so later step clicks continue from
            // the picked date instead of the old one.
            val mDatePicker = DatePickerDialog(context!!, { _, pickedYear, pickedMonth, pickedDay ->
                year = pickedYear
                monthOfYear = pickedMonth
                dayOfMonth = pickedDay
                mCalendar.set(year, monthOfYear, dayOfMonth)
                if (mCalendar.time.compareTo(todayCalendar) >= 0)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                else
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(mCalendar)
            },
                    year,
                    monthOfYear,
                    dayOfMonth
            )
            // The picker cannot go past the moment the strip was set up, which matches the limit
            // applied to the "next" button.
            mDatePicker.datePicker.maxDate = todayCalendar.time
            mDatePicker.show()
        }
    }

    /**
     * The two secondary buttons and their labels slide up by the standard_30 and standard_60
     * dimensions, so they stack above the main button.
     */
    private fun showFABMenu() {
        isFABOpen = true
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).show()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(-resources.getDimension(R.dimen.standard_60))
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(-resources.getDimension(R.dimen.standard_60))
    }
    /**
     * Puts the secondary buttons and labels back to zero offset and hides them, ready for the next
     * showFABMenu.
     */
    private fun closeFABMenu() {
        isFABOpen = false
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).hide()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).hide()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(0f)
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(0f)
    }

    /**
     * Lists every place from the database. When the user confirms, all animals stored at the
     * chosen place are appended to the weighing list.
     */
    private fun dialogAddLieu(){
        listLieux = myDb.listAllLieux()
        listLieuxNoms = ArrayList()
        for (lieu in listLieux)
            listLieuxNoms.add(lieu.Nom!!)
        val myDialog  = AlertDialog.Builder(context!!)
        val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_lot_lieu, null)
        // Holds the spinner position as the user changes it. Starting at 0 means the first place
        // is used if the user confirms without touching the spinner.
        var selectionPos = 0

        myDialogView.findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectionPos = position
            }
        }
        val adapter = ArrayAdapter(context!!, R.layout.spinner_item, listLieuxNoms)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        myDialogView.findViewById<Spinner>(R.id.lieux_spinner).adapter = adapter
        myDialog.setView(myDialogView)
        myDialog.setPositiveButton("Valider") { dialog, _ ->
            if (listLieux.isNotEmpty()) listAnimals.list.addAll(myDb.getAnimalByLieu(listLieux[selectionPos].ID_Lieu))
            view!!.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
            myAdapter.notifyDataSetChanged()
            if(listAnimals.list.size > 0) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
            dialog.dismiss()
        }.setNegativeButton("Annuler") { _, _ -> }
        val customDialog = myDialog.create()
        customDialog.show()
    }


    /**
     * Builds an animal from the typed national number (NID), the wkID and the type. After
     * confirmation it asks for a birth period through NumberPicker, then adds the new animal to
     * this screen's list.
     */
    private fun dialogAddAnimal(){
        val mDialogView = LayoutInflater.from(context).inflate(R.layout.animal_dialog, null)
        val mBuilder = AlertDialog.Builder(context!!)
                .setView(mDialogView)
                .setTitle("Ajout d'un animal")
                .setPositiveButton("Valider") { dialog, _ ->
                    val newAnimal = AnimalClass()
                    newAnimal.Type = mDialogView.findViewById<TextView>(R.id.type_porcs_txt).text!!.toString()
                    // If both numbers are given, each one is used as typed.
                    if (mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.isNotEmpty() && mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.isNotEmpty()) {
                        newAnimal.NID = mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.toString()
                        newAnimal.WkID = mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.toString()
                    } else if (mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.isNotEmpty() && mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.isEmpty()) {
                        // If only the national number is given, it also serves as the wkID, so the
                        // weight row still has a label to show.
                        newAnimal.NID = mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.toString()
                        newAnimal.WkID = mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.toString()
                    } else if (mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.isEmpty() && mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.isNotEmpty()) {
                        // If only the wkID is given, NID is set to "0" and mort to 1.
                        newAnimal.NID = "0"
                        newAnimal.WkID = mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.toString()
                        newAnimal.Mort = 1
                    } else if (mDialogView.findViewById<TextView>(R.id.num_national_txt).text!!.isEmpty() && mDialogView.findViewById<TextView>(R.id.wk_id_txt).text!!.isEmpty()) {
                        prompt("Veuillez renseigner un numéro d'identification (national ou Whiskote)")
                        return@setPositiveButton
                    }

                    NumberPicker(context!!).showNumberPickerDialog(5, view as ViewGroup,
                            object: NumberPicker.DialogNumberPickerListener{
                                override fun onPositive(dialog: DialogInterface, selectedValue: Int) {
                                    // The picked value is split into hundreds and remainder. The
                                    // hundreds are added to 2000 to give the year and the
                                    // remainder becomes the month, written without zero padding,
                                    // with the day fixed to 01.
                                    newAnimal.DN = "${2000 + selectedValue / 100}-${
                                        selectedValue % 100}-01"
                                    listAnimals.list.add(newAnimal)
                                    view!!.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
                                    myAdapter.notifyDataSetChanged()
                                }
                            },
                            object: NumberPicker.DialogNumberPickerListener{
                                override fun onPositive(dialog: DialogInterface, selectedValue: Int) {
                                    // This listener fixes both month and day to 01 and takes only
                                    // the year from the hundreds of the picked value.
                                    newAnimal.DN = "${2000 + selectedValue / 100}-01-01"
                                    listAnimals.list.add(newAnimal)
                                    view!!.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
                                    myAdapter.notifyDataSetChanged()
                                }
                            }
                    )
                    dialog.dismiss()
                }
        val mAlertDialog = mBuilder.create()
        mAlertDialog.show()
    }



    /**
     * Wires up the screen once the layout exists. It sets the title bar, the calendar, the
     * floating menu, the list adapter and the save button, and starts Bluetooth listening when a
     * connection is already open.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Pesee"
        // receiveBtMsg is passed as the callback for the shared options-menu setup, so Bluetooth
        // data received through it opens the animal dialog on this screen.
        MobiPorcu.setOptionsMenu(context!!, requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_peseeFragment_to_gallerySearchFragment, myDb, activity!!, this::receiveBtMsg)

        initCalendar(requireView().findViewById(R.id.calendar))

        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (!isFABOpen) {
                showFABMenu()
            } else {
                closeFABMenu()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).setOnClickListener {
            dialogAddAnimal()
        }
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).setOnClickListener {
            dialogAddLieu()
        }

        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerPesee).layoutManager = mLayoutManager
        // The adapter gets the listAnimals.list object itself, not a copy, so every later add or
        // remove on it shows up after notifyDataSetChanged.
        myAdapter = AdapterPesee(listAnimals.list, context!!)
        view.findViewById<TextView>(R.id.txt_nb_animaux).text =  "${listAnimals.list.size}${if (listAnimals.list.size == 1) " animal" else " animaux"}"
        requireView().findViewById<RecyclerView>(R.id.recyclerPesee).adapter = myAdapter

        // Listening is turned off and then back on before a new service is created with this
        // fragment's callback, so incoming data goes to receiveBtMsg.
        if(MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = false
            MobiPorcu.mIsListening = true
            Log.i("CREATE", "Lot Liste")
            BluetoothService(context!!, ::receiveBtMsg, requireView().findViewById(R.id.img_bt)).createService()
        }
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // Listening stops before the save, so Bluetooth messages no longer open dialogs while
            // the events are written and the screen closes.
            MobiPorcu.mIsListening = false
            // The date saved is the text in the calendar strip, in the day/month/year form made by
            // formatterDate.
            val mDatePesee = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            var i = 0
            for(elem in listAnimals.list) {
                // One event is inserted per animal, with the weight taken from listPesee at the
                // same index. NID must be non-null; an animal entered by hand has no EID.
                myDb.insertEvt(elem.NID!!, elem.EID, 12, mDatePesee, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, listPesee[i++], 0, 0, null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0, "", 1, null)
            }
            // Clearing the flag marks that there is local data not yet synchronised. The screen is
            // then popped off the back stack.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }

    @SuppressLint("SetTextI18n")
    fun receiveBtMsg(data: String) {
        Log.i("Home", data)

        val animalRead = myDb.getAnimal(data)
        requireActivity().runOnUiThread(java.lang.Runnable {
            // The dialog adds the animal to this fragment's list and listens again.
            AnimalDialog(myDb, this).showAnimalDialog(requireView(), animalRead)
        })
    }
}
