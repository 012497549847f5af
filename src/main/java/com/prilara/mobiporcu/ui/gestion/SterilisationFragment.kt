/*
 * Builds the screen where a batch of animals is gathered and then recorded as sterilised on a
 * chosen date. Animals enter the shared listAnimals list from three sources: a navigation argument
 * in onCreateView, an identifier typed in dialogAddAnimal (receiveBtMsg) or read by the reader
 * (ReceiveBtMsgCallback), and a whole location chosen in dialogAddLieu. Every addition updates the count
 * label and notifies AdapterSterilisation, which renders the same list object it was given, so the
 * list must not be replaced after the adapter exists. The validation button reads the date shown
 * by the calendar widget set up in initCalendar and writes one event per listed animal before
 * leaving the screen.
 */
package com.prilara.mobiporcu.ui.gestion

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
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
import java.util.Calendar

class SterilisationFragment : Fragment() {
    /**
     * Tracks whether the secondary buttons are shown; the main button's click handler reads it to
     * choose between showFABMenu and closeFABMenu.
     */
    var isFABOpen: Boolean = false
    /**
     * Assigned in onViewCreated; receiveBtMsg and the location dialog call notifyDataSetChanged on
     * it, so they rely on the view having been created first.
     */
    lateinit var myAdapter: RecyclerView.Adapter<AdapterSterilisation.MyViewHolder>
    /**
     * Created fresh in onCreateView; its list is the very ArrayList handed to
     * AdapterSterilisation, so additions here show up after a notify without re-creating the
     * adapter.
     */
    lateinit var listAnimals: ListAnimalClass
    /**
     * Rebuilt each time dialogAddLieu opens; listLieuxNoms holds the names in the same order, so one
     * spinner position indexes both lists.
     */
    lateinit var listLieux: ArrayList<LieuClass>
    lateinit var listLieuxNoms: ArrayList<String>
    lateinit var myDb: DatabaseHandler

    /**
     * Looks up the identifier in the database, then posts to the UI thread so the list and views
     * change on the main thread whatever thread delivers the message. A known animal is appended
     * without any duplicate check, so the same identifier twice gives two rows. The count label is
     * refreshed, and the validation button is enabled once the list holds at least one animal; an
     * unknown identifier only shows a toast.
     */
    fun receiveBtMsg(data: String) {
        Log.i("Sterilisation", data)
        val animalInfo = myDb.getAnimal(data)
        requireActivity().runOnUiThread {
            if (animalInfo != null) {
                listAnimals.list.add(animalInfo)
                // Singular only for exactly one: a size of 1 gives "1 animal", while 0 or 3 give
                // "0 animaux" or "3 animaux"; the same rule is repeated wherever the count label
                // is written.
                requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = StringBuilder()
                    .append(listAnimals.list.size)
                    .append(if (listAnimals.list.size == 1) " animal" else " animaux").toString()
                myAdapter.notifyDataSetChanged()
            } else {
                Toast.makeText(requireContext(), "Animal inexistant", Toast.LENGTH_SHORT).show()
            }
            if (listAnimals.list.size > 0) {
                val btnValider = requireView().findViewById<Button>(R.id.btn_valider)
                btnValider.isEnabled = true
                btnValider.isClickable = true
            }
        }
    }

    /**
     * Formats as two-digit day, two-digit month and full year separated by slashes. Calendar
     * months are zero-based, hence the +1: day 5 with month index 2 gives "05/03/" followed by the
     * year. The validation button stores this exact text as the event date.
     */
    fun formatterDate(date: Calendar): String {
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val day = date[Calendar.DAY_OF_MONTH]
        val sDay = String.format("%02d", day)
        val sMonth = String.format("%02d", month + 1)
        return "$sDay/$sMonth/$year"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_sterilisation, container, false)

        // Opened here so it exists before onViewCreated hands it to the options menu and before
        // any dialog or Bluetooth callback queries it.
        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)

        listAnimals = ListAnimalClass()

        // Récupération de l'animal sélectionné
        if (arguments?.get("animal") != null) {
            val animal = arguments?.get("animal") as AnimalClass
            listAnimals.list.add(animal)

            view.findViewById<TextView>(R.id.txt_nb_animaux).text = StringBuilder().append(listAnimals.list.size).append(if (listAnimals.list.size == 1) " animal" else " animaux").toString()

            // The scroll is delayed because the adapter is only attached in onViewCreated, after
            // this method returns, so an immediate call would find no adapter; the 300 ms wait
            // also lets the list lay out before jumping to its last row.
            view.findViewById<RecyclerView>(R.id.recyclerSterilisation).postDelayed(
                { // Move recyclerView focus to the bottom
                    val recycler =
                        view.findViewById<RecyclerView>(R.id.recyclerSterilisation)
                    val count = recycler.adapter!!.itemCount
                    recycler.scrollToPosition(count - 1)
                }, 300
            ) // 300 is time in ms
        }

        return view
    }

    /**
     * Wires the date widget, which starts on today. The local year, month and day are captured by
     * all three click handlers, so the arrows and the picker share one state. Calendar is lenient,
     * so stepping the day outside the month rolls over: from day 1, pressing less sets day 0,
     * which lands on the last day of the previous month.
     */
    fun initCalendar(myCalendarView: View) {
        val date = Calendar.getInstance()
        // Snapshot of the current instant; the arrows only change the day fields and keep this
        // time of day, so coming back to today makes date.time equal to it exactly.
        val today = date.time
        var year = date[Calendar.YEAR]
        var month = date[Calendar.MONTH]
        var day = date[Calendar.DAY_OF_MONTH]
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        // Stepping back always makes a later date possible again, so the forward button is shown.
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            date[year, month] = --day
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text =
                formatterDate(date)
        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            date[year, month] = ++day
            // Hides the forward button once the shown date reaches today, so the arrows never step
            // past today.
            if (date.time >= today)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text =
                formatterDate(date)
        }
        // Below API 26 the picker button is hidden, so on those versions the date can only be
        // moved with the arrows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null)
            // The picker opens on the current shared state; each change writes back into year,
            // month and day so that later arrow presses continue from the picked date.
            view.findViewById<DatePicker>(R.id.date_picker_calendar).init(
                year, month, day
            ) { _, newYear, newMonth, newDay ->
                year = newYear
                month = newMonth
                day = newDay
                date[year, month] = day
                requireView().findViewById<View>(R.id.calendar)
                    .findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
            }
            view.findViewById<DatePicker>(R.id.date_picker_calendar).maxDate = System.currentTimeMillis()
            val alertDialogBuilder = AlertDialog.Builder(requireContext())
            alertDialogBuilder.setTitle("Sélectionner la date de stérilisation")
            alertDialogBuilder.setView(view)
            // The date is already applied by the change listener, so this button only closes the
            // dialog.
            alertDialogBuilder.setNeutralButton("Valider") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            alertDialogBuilder.create().show()
        }
    }

    /**
     * Lets an identifier be typed instead of scanned; it goes through receiveBtMsg, which looks it
     * up, lists it or shows a toast.
     */
    private fun dialogAddAnimal() {
        val mDialogView =
            LayoutInflater.from(context).inflate(R.layout.animal_dialog, null)
        val mBuilder = AlertDialog.Builder(requireContext())
            .setView(mDialogView)
            .setTitle("Ajout d'un animal")
            .setPositiveButton("Valider") { _: DialogInterface?, _: Int ->
                val txtEid = mDialogView.findViewById<TextView>(R.id.edt_eid)
                receiveBtMsg(txtEid.text.toString())
            }
        mBuilder.create().show()
    }

    /**
     * Shows the two secondary buttons with their labels and slides them up by the standard_30 and
     * standard_60 dimensions so they stack above the main button without overlapping.
     */
    private fun showFABMenu() {
        isFABOpen = true
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).show()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtSaisie).animate()
            .translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<TextView>(R.id.txtLieu).animate()
            .translationY(-resources.getDimension(R.dimen.standard_60))
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate()
            .translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate()
            .translationY(-resources.getDimension(R.dimen.standard_60))
    }

    /**
     * Undoes showFABMenu: hides the buttons, removes the labels from layout and animates
     * everything back to zero offset.
     */
    private fun closeFABMenu() {
        isFABOpen = false
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).hide()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).hide()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate()
            .translationY(0f)
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(0f)
    }

    /**
     * Offers every location in a spinner and, on confirm, appends all animals of the chosen
     * location to the list; the confirm handler repeats the count, notify and button steps of
     * receiveBtMsg.
     */
    private fun dialogAddLieu() {
        listLieux = myDb.listAllLieux()
        listLieuxNoms = ArrayList()
        for (lieu in listLieux) {
            listLieuxNoms.add(lieu.Nom!!)
        }
        val myDialog = AlertDialog.Builder(requireContext())
        val myDialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_lot_lieu, null)
        // Holds the spinner position as the user changes it. Starting at 0 means the first place
        // is used if the user confirms without touching the spinner.
        var selectionPos = 0
        val spinner = myDialogView.findViewById<Spinner>(R.id.lieux_spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectionPos = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        val arrayAdapter =
            ArrayAdapter(requireContext(), R.layout.spinner_item, listLieuxNoms)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = arrayAdapter
        myDialog.setView(myDialogView)
        myDialog.setPositiveButton(
            "Valider"
        ) { dialog: DialogInterface, _: Int ->
            if (listLieux.isNotEmpty()) listAnimals.list.addAll(myDb.getAnimalByLieu(listLieux[selectionPos].ID_Lieu))
            requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = StringBuilder()
                .append(listAnimals.list.size)
                .append(if (listAnimals.list.size == 1) " animal" else " animaux").toString()
            myAdapter.notifyDataSetChanged()
            if (listAnimals.list.size > 0) {
                val btnValider = requireView().findViewById<Button>(R.id.btn_valider)
                btnValider.isEnabled = true
                btnValider.isClickable = true
            }
            dialog.dismiss()
        }
            .setNegativeButton("Annuler") { _, _ -> }
        val customDialog = myDialog.create()
        customDialog.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Sterilisations"

        // Hands receiveBtMsg to the shared options menu, so messages received through it land in
        // this screen's list.
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_sterilisationFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            ::receiveBtMsg
        )

        // The same calendar view is read again by the validation handler to get the chosen date
        // text.
        val myCalendarView = requireView().findViewById<View>(R.id.calendar)
        initCalendar(myCalendarView)

        // Fab open/close mode
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if (!isFABOpen)
                showFABMenu()
            else
                closeFABMenu()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).setOnClickListener {
            dialogAddAnimal()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).setOnClickListener {
            dialogAddLieu()
        }

        val layoutManager = LinearLayoutManager(context)
        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerSterilisation)
        recycler.layoutManager = layoutManager

        // Writes the initial count, which is 1 when an animal arrived by argument and 0 otherwise.
        requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = StringBuilder()
            .append(listAnimals.list.size)
            .append(if (listAnimals.list.size == 1) " animal" else " animaux").toString()

        // Binds the adapter to listAnimals.list itself; every later addition only needs
        // notifyDataSetChanged.
        myAdapter = AdapterSterilisation(listAnimals.list, requireContext())
        recycler.adapter = myAdapter

        // Only when a Bluetooth link is already up is the listening flag set and a service created
        // whose ReceiveBtMsgCallback lists each read animal and listens again.
        if (MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = false

            // Réception des données par bluetooth
            MobiPorcu.mIsListening = true
            Log.i("CREATE", "Lot Sterilisation")
            BluetoothService(
                requireContext(),
                ReceiveBtMsgCallback(this),
                requireView().findViewById(R.id.img_bt)
            ).createService()
        }

        // Stops listening first so no new animal arrives while events are written, then records
        // one event per listed animal with code 21 and the displayed date string, followed by a
        // long run of fixed positional values whose order must match insertEvt's parameters.
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            MobiPorcu.mIsListening = false
            val mDateSterilisation =
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text.toString()

            for (animal in listAnimals.list) {
                myDb.insertEvt(
                    animal.NID!!, animal.EID, 21, mDateSterilisation, null, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, null, null,
                    null, null, null, 0, null,
                    null, null, null, null, null,
                    null, 0, 0, null, 0,
                    0, 0, 0, null, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, null, null,
                    null, 0, "", 1
                )
            }
            // Sets MobiPorcu.mSynchro to false once the new events are stored, then returns to the
            // previous screen; the gathered list is not kept.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }

    /**
     * Renders a list of animals with the same row layout as AdapterSterilisation; the dialog it
     * receives is dismissed before a row opens the animal screen, so the dialog does not stay
     * above the new destination.
     */
    inner class ListAnimalAdapter(
        private val context: Context,
        private var arrayOfData: ArrayList<AnimalClass>,
        private val newDialog: AlertDialog
    ) :
        RecyclerView.Adapter<ListAnimalAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_info_nbgr, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }

        override fun getItemCount(): Int {
            return arrayOfData.size
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            @SuppressLint("SetTextI18n")
            fun setText(data: AnimalClass) {
                when (data.Type) {
                    "C" -> Picasso.get().load(R.drawable.pig_c)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "H" -> Picasso.get().load(R.drawable.pig_h)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "T" -> Picasso.get().load(R.drawable.pig_t)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "V" -> Picasso.get().load(R.drawable.pig_v)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "X" -> Picasso.get().load(R.drawable.pig_x)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "O" -> Picasso.get().load(R.drawable.pig_o)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "P" -> Picasso.get().load(R.drawable.pig_p)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                itemView.findViewById<TextView>(R.id.txtNID).text = data.NID
                itemView.findViewById<TextView>(R.id.txtWKID).text = data.WkID
                itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()
                if (data.EID.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
                }
                itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener {
                    newDialog.dismiss()
                    findNavController().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to data))
                }
                if (data.Mort == 1) {
                    itemView.findViewById<CardView>(R.id.cardViewAnimal)
                        .setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
                }
            }
        }

    }

    /**
     * Renders listAnimals.list for this screen; it holds the same list reference, so it reflects
     * every addition after a notify.
     */
    inner class AdapterSterilisation(
        private val items: ArrayList<AnimalClass>,
        private val context: Context
    ) :
        RecyclerView.Adapter<AdapterSterilisation.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_info_nbgr, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = items[position]
            holder.setData(data)
            // Enables validation whenever any row is bound, which covers the animal passed by
            // argument, the one path that does not enable the button itself.
            requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
            requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            @SuppressLint("SetTextI18n")
            fun setData(data: AnimalClass) {
                when (data.Type) {
                    "C" -> Picasso.get().load(R.drawable.pig_c)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "H" -> Picasso.get().load(R.drawable.pig_h)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "T" -> Picasso.get().load(R.drawable.pig_t)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "V" -> Picasso.get().load(R.drawable.pig_v)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "X" -> Picasso.get().load(R.drawable.pig_x)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "O" -> Picasso.get().load(R.drawable.pig_o)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "P" -> Picasso.get().load(R.drawable.pig_p)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                }
                itemView.findViewById<TextView>(R.id.txtNID).text = data.NID
                itemView.findViewById<TextView>(R.id.txtWKID).text = data.WkID
                itemView.findViewById<TextView>(R.id.txtDate).text = data.DN.toString()
                if (data.EID.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
                }
                itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener {
                    findNavController().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to data))
                }
                if (data.Mort == 1) {
                    itemView.findViewById<CardView>(R.id.cardViewAnimal)
                        .setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
                }
            }
        }
    }
}
