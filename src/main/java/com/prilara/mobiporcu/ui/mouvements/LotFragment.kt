/*
 * Shows a screen for moving a group of animals to a place on a chosen day, then writes the move to
 * the local database. onCreateView must run first because it opens myDb, which onViewCreated and
 * insertInDbAndPopBack use. The chosen day lives only as the text of txt_date_calendar, the place
 * in selectedLieu, and the animals in listAnimals. When the user goes to the list screen and comes
 * back, all three travel through navigation bundles and are restored from arguments. Confirming
 * writes each animal and returns to the previous screen.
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
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import java.util.Calendar

/**
 * Registers itself as the place spinner's listener, so onItemSelected is what fills selectedLieu.
 */
class LotFragment : Fragment(), AdapterView.OnItemSelectedListener {
    lateinit var listAnimals: ListAnimalClass
    lateinit var listLieux : ArrayList<LieuClass>
    /**
     * Assigned by onItemSelected or from the "selectedLieu" argument; read when opening the animal
     * list and when inserting. Until then, as with a database that holds no places, it is place 0.
     */
    var selectedLieu : LieuClass = LieuClass()
    /**
     * Holds place names in the same order as listLieux, so a spinner position indexes both lists.
     */
    lateinit var listLieuxNoms : ArrayList<String>
    lateinit var myDb : DatabaseHandler

    /**
     * Calendar.MONTH counts from zero, hence the +1; day 5 with MONTH 2 gives "05/03/" followed by
     * the year.
     */
    internal fun formatterDate(date : Calendar):String{
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val sday = String.format("%02d",day)
        val smonth = String.format("%02d",month + 1)
        return "$sday/$smonth/$year"
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        val view : View? =inflater.inflate(R.layout.fragment_lot, container, false)
        // Opened here rather than in onViewCreated so the database exists before any view setup
        // reads from it.
        myDb  = DatabaseHandler(context!!,MobiPorcu.dbVersion)
        return view
    }
    /**
     * The lambdas below share one mutable Calendar and the captured year, month and dayOfMonth, so
     * every button and the picker step from the same current day.
     */
    fun initCalendar(myCalendarView : View){
        val date = Calendar.getInstance()
        val today = date.time
        var year : Int = date.get(Calendar.YEAR)
        var month : Int = date.get(Calendar.MONTH)
        var dayOfMonth : Int = date.get(Calendar.DAY_OF_MONTH)
        // A date brought back from the list screen, as dd/MM/yyyy, replaces today, so the arrows go
        // on from it.
        arguments?.getString("dateLot")?.split("/")?.let {
            year = it[2].toInt(); month = it[1].toInt() - 1; dayOfMonth = it[0].toInt()
            date.set(year, month, dayOfMonth)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
        }
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // year and month are never updated here, and Calendar's default lenient mode
            // normalises the day, so day 0 of the month becomes the last day of the previous
            // month.
            dayOfMonth -= 1
            date.set(year, month, dayOfMonth)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            dayOfMonth += 1
            date.set(year, month, dayOfMonth)
            // today is captured with the same time of day as date, so stepping back to today
            // matches exactly and hides the forward button, blocking future days.
            if (date.time >= today) myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        // The CalendarView picker is only wired for API 26 and above, so the button is hidden on
        // older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            var mcalendarView = View.inflate(context, R.layout.calendar_view, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // maxDate stops picking future days, and the picker opens on the day currently
                // shown.
                mcalendarView.findViewById<android.widget.CalendarView>(R.id.calendarView) .maxDate = System.currentTimeMillis()
                mcalendarView.findViewById<android.widget.CalendarView>(R.id.calendarView).date = date.timeInMillis
                // Only updates the captured fields, so cancelling the dialog leaves date
                // unchanged, and the cancel puts the fields back to it.
                mcalendarView.findViewById<android.widget.CalendarView>(R.id.calendarView).setOnDateChangeListener { view, myear, mmonth, mdayOfMonth ->
                    year = myear
                    month = mmonth
                    dayOfMonth = mdayOfMonth
                    }
                AlertDialog.Builder(context!!)
                    .setView(mcalendarView)
                    .setPositiveButton("OK") { dialog, _ ->
                        date.set(year, month, dayOfMonth)
                        // The picked day is applied only on OK, through the same Calendar the
                        // arrow buttons use.
                        requireView().findViewById<View>(R.id.calendar).findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                        requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                        dialog.dismiss()
                    }
                    .setNegativeButton("Annuler") { dialog, _ ->
                        dialog.cancel()
                    }
                    .setOnCancelListener { year = date.get(Calendar.YEAR); month = date.get(Calendar.MONTH); dayOfMonth = date.get(Calendar.DAY_OF_MONTH) }
                    .show()
            }


        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Lot"
        MobiPorcu.setOptionsMenu(context!!, requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro), requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_lotFragment_to_gallerySearchFragment, myDb, getActivity()!!, null)
        initCalendar(requireView().findViewById<View>(R.id.calendar))
        listLieux = myDb.listAllLieux()
        listLieuxNoms = arrayListOf()
        // A place with a null nom throws here.
        for (lieu in listLieux){
            listLieuxNoms.add(lieu.Nom!!)
        }
        // Once the adapter is attached, the spinner reports its initial selection through this
        // listener, so selectedLieu gets a value without any user tap.
        requireView().findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = this
        val spinnerAdapter = ArrayAdapter(context!!,R.layout.spinner_item,listLieuxNoms)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter = spinnerAdapter
        // initCalendar has already taken this date for the arrows. insertInDbAndPopBack reads
        // this text, so the returned date is the one saved.
        if (arguments != null && requireArguments().containsKey("dateLot")) {
            requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = requireArguments().getString("dateLot") }
        if (arguments != null && requireArguments().containsKey("listAnimals")) {
            listAnimals = requireArguments().get("listAnimals") as ListAnimalClass
            requireView().findViewById<Button>(R.id.btn_liste).text = StringBuilder().append(listAnimals.list.size).append(" Animaux Sélectionnés").toString()
            // The validate button is turned on only for a non-empty list. Otherwise it keeps the
            // state set in the layout.
            if (listAnimals.list.size>0){
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        } else listAnimals = ListAnimalClass()
        if (arguments != null && requireArguments().containsKey("selectedLieu")) {
            selectedLieu = requireArguments().get("selectedLieu") as LieuClass
            // Matches by ID_Lieu rather than by position, because the list is reloaded from the
            // database on every return.
            requireView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(listLieux.indexOfFirst { it.ID_Lieu == selectedLieu.ID_Lieu })
        }
        requireView().findViewById<Button>(R.id.btn_liste).setOnClickListener {
            val mDateLot = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // Carries everything needed to rebuild this screen on return. "action" tells the list
            // screen which navigation action leads back here.
            val myBundle = bundleOf("listAnimals" to listAnimals, "selectedLieu" to selectedLieu,"action" to (R.id.action_lotListeFragment_to_lotFragment),"dateLot" to mDateLot,"label_frag" to "Lot")
            findNavController().navigate(R.id.action_lotFragment_to_lotListeFragment,myBundle)
        }
        requireView().findViewById<Button>(R.id.btn_liste_lieu).setOnClickListener {
            // Sends place names only, in spinner order.
            val myBundle = bundleOf("listLieux" to listLieuxNoms)
            findNavController().navigate(R.id.action_lotFragment_to_lotListeLieuFragment,myBundle)
        }
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            AlertDialog.Builder(context!!)
                .setTitle("Insérer dans la Base de Données")
                .setMessage("Confirmer l'insertion des animaux sélectionnés dans la Base de Données")
                .setPositiveButton("OK") { dialog, _ ->
                    insertInDbAndPopBack()
                    dialog.dismiss()
                }
                .setNegativeButton("Annuler") { dialog, _ ->
                    dialog.cancel()
                }
                .show()
        }
    }
    /**
     * Reads the date text once, then for each animal calls updateAnimal with selectedLieu's ID,
     * all other fields as they are and a final flag of 1, and calls insertEvt with code 3 for the
     * same place and date. A null required field on one animal throws partway through, leaving
     * earlier animals already written.
     */
    fun insertInDbAndPopBack(){
        val mDateLot = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
        for (animal in listAnimals.list) {
            myDb.updateAnimal(animal.NID!!,animal.EID!!,animal.WkID!!,animal.Sexe!!,animal.Type!!,animal.DN!!,animal.NID_Pere,animal.NID_Mere,animal.NID_Mere_Adoptive,selectedLieu.ID_Lieu,animal.Famille!!,
                animal.Dernier_evt_repro,animal.Statut,animal.Date_next,animal.Parente!!,animal.Vente,animal.Mort,1 )
            myDb.insertEvt(animal.NID!!, animal.EID!!, 3, mDateLot, id_lieu = selectedLieu.ID_Lieu, commentaire = "", to_update = 1)
        }
        // Clearing this flag marks that local changes now exist.
        MobiPorcu.mSynchro = false
        findNavController().popBackStack()
    }

    /**
     * Leaves selectedLieu as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Valid because the adapter was built from listLieuxNoms, which follows listLieux's order.
        selectedLieu =  listLieux[position]
    }
}
