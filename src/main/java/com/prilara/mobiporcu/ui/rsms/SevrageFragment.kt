/*
 * Records a weaning event for the animal passed in the fragment arguments. onCreateView loads the
 * animal and opens the database, and onViewCreated uses both, so the lifecycle order matters.
 * onViewCreated first checks that a recorded birth exists and that an identification came after
 * it. If either check fails, the fragment leaves at once. Otherwise a date widget and a place
 * spinner feed the confirm button, which inserts the event, updates the animal, clears the sync
 * flag and goes back.
 */
package com.prilara.mobiporcu.ui.rsms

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
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.EvtClass
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import java.util.Calendar

class SevrageFragment : Fragment() {

    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler
    lateinit var listLieux: ArrayList<LieuClass>
    lateinit var listLieuxNoms: ArrayList<String>
    lateinit var selectedLieu: LieuClass

    /**
     * Builds a dd/MM/yyyy string, adding 1 because Calendar.MONTH is zero-based. For example, day
     * 5 with MONTH 2 gives "05/03/" followed by the year.
     */
    internal fun formatterDate (date : Calendar):String{
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        val formattedDayOfMonth = String.format("%02d", day);
        val formattedMonth = String.format("%02d", month + 1);
        return "${formattedDayOfMonth}/${formattedMonth}/$year"
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val lView : View = inflater.inflate(R.layout.fragment_sevrage, container, false)
        // The cast throws if the "animal" argument is missing or of another type. The navigation
        // caller must always supply it.
        animal = arguments?.get("animal") as AnimalClass
        // The handler opened here is shared with onViewCreated and the click listeners below.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, lView, myDb)
        return lView
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun initCalendar(myCalendarView: View) {
        // The date, year, month and dayOfMonth values are captured and changed by the three button
        // listeners, which share them as one running date state.
        val date = Calendar.getInstance()
        // The starting instant, time of day included, is used as the upper bound for the forward
        // button.
        val today = date.time
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var dayOfMonth = date.get(Calendar.DAY_OF_MONTH)

        val etDate : TextView = myCalendarView.findViewById(R.id.txt_date_calendar)
        etDate.text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Calendar is lenient by default, so a day of 0 or less rolls into the previous
                // month. For example, day 1 minus 1 gives set(year, month, 0), which is the last
                // day of the month before.
                dayOfMonth -= 1
                date.set(year, month, dayOfMonth)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                val etDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
                etDate.text = formatterDate(date)
            }})

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                dayOfMonth +=1
                date.set(year, month, dayOfMonth)
                // set(year, month, day) keeps the hour, minute and millisecond fields. Stepping
                // back to the starting day therefore makes date.time equal today, and the forward
                // button hides, so the date never passes today.
                if (date.time >= today)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                val etDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
                etDate.text = formatterDate(date)
            }})
        // Below API O, the picker button is hidden and only the day-step buttons can change the
        // date.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }

        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val myDialog = AlertDialog.Builder(context!!)
                val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
                // maxDate set to now stops future dates from being picked in the dialog.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = (System.currentTimeMillis())
                // A tap only stores the picked fields in the shared variables. The shown date
                // changes only when Valider is pressed.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->
                    year = lYear
                    month = lMonth
                    dayOfMonth = lDayOfMonth
                }
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider") { dialog, _ ->
                    date.set(year, month, dayOfMonth)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                    val etDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
                    etDate.text = formatterDate(date)
                    dialog.dismiss()
                }
                    .setNegativeButton("Annuler") { dialog, _ ->
                        year = date.get(Calendar.YEAR); month = date.get(Calendar.MONTH); dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
                        dialog.cancel()
                    }
                val customDialog = myDialog.create()
                customDialog.show()
            }})
    }

    /**
     * This relies on myDb and animal having been set in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set title
        val title = "Mobiporcu - Sevrage"
        requireView().findViewById<TextView>(R.id.appBarTitle).text = title
        MobiPorcu.setOptionsMenu(context!!,
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_sevrageFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null)

        val myCalendarView : View = requireView().findViewById(R.id.calendar_sevrage)
        initCalendar(myCalendarView)

        // Check lastEvtMiseBas is present
        val lastMiseBas: EvtClass = myDb.getLastEvtDateMiseBas(animal.NID!!)
        val lastIdentification : EvtClass = myDb.getLastEvtIdentification(animal.NID!!)
        // The screen goes on only when dernier_evt_repro is 9 and a last birth date exists.
        // Otherwise it shows a message and pops back.
        if (animal.Dernier_evt_repro != 9 || lastMiseBas.Date_evt == null)
        {
            Toast.makeText(context, "Aucune mise bas détectée !", Toast.LENGTH_LONG).show()
            findNavController().popBackStack()
        }
        else if (lastIdentification.Date_evt == null || lastIdentification.Date_evt_ts!! < lastMiseBas.Date_evt_ts!!)
        {
            Toast.makeText(context, "Identifiez les porcelets !", Toast.LENGTH_LONG).show()
            findNavController().popBackStack()
        }
        else {

            // Init Spinner
            listLieux = myDb.listAllLieux()
            // Each place's name is added in list order, so index i here matches listLieux[i] in
            // the selection handler.
            listLieuxNoms = ArrayList()
            for (lieu in listLieux) {
                listLieuxNoms.add(lieu.Nom!!)
            }
            // This placeholder has ID -1. It stays the selection until the spinner reports an
            // item, and in that case -1 is passed as the place of the event.
            selectedLieu = LieuClass()
            selectedLieu.ID_Lieu = -1

            val spinnerLieux = requireView().findViewById<Spinner>(R.id.lieux_spinner)
            spinnerLieux.adapter = ArrayAdapter(context!!, R.layout.spinner_item, listLieuxNoms)
            spinnerLieux.onItemSelectedListener =
                object : AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The spinner position is used directly as an index into listLieux.
                        selectedLieu = listLieux[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

            val btnValider = requireView().findViewById<Button>(R.id.btn_valider)
            btnValider.setOnClickListener(object : View.OnClickListener {
                @RequiresApi(Build.VERSION_CODES.O)
                override fun onClick(v: View?) {
                    // Get date
                    val myCalendarView = requireView().findViewById<View>(R.id.calendar_sevrage)
                    val etDate: TextView = myCalendarView.findViewById(R.id.txt_date_calendar)
                    // The date is read back from the shown text in dd/MM/yyyy form, not from the
                    // Calendar object.
                    val mDateSevrage = etDate.text.toString()

                    // The event is stored with type code 2, the chosen place, an empty comment and
                    // to_update set to 1.
                    myDb.insertEvt(
                        animal.NID!!,
                        animal.EID!!,
                        2,
                        mDateSevrage,
                        null, 0,
                        id_lieu = selectedLieu.ID_Lieu,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0,
                        0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0,
                        commentaire = "",
                        to_update = 1
                    )
                    // Every field of the animal is written back from the in-memory copy, with only
                    // repro changed to 3. The fields with !! throw if they are null. The unnamed
                    // null fills the positional parameter that comes after statut.
                    myDb.updateAnimal(
                        animal.NID!!,
                        animal.EID!!,
                        animal.WkID!!,
                        animal.Sexe!!,
                        animal.Type!!,
                        animal.DN!!,
                        nid_pere = animal.NID_Pere,
                        nid_mere = animal.NID_Mere,
                        nid_mere_adoptive = animal.NID_Mere_Adoptive,
                        id_lieu = animal.ID_Lieu,
                        famille = animal.Famille!!,
                        dernier_evt_repro = 3,
                        statut = animal.Statut,
                        null,
                        parente = animal.Parente!!,
                        vente = animal.Vente,
                        mort = animal.Mort,
                        to_update = 1
                    )
                    // Setting this flag marks that local changes exist before leaving the screen.
                    MobiPorcu.mSynchro = false
                    findNavController().popBackStack()
                }
            })
        }
    }

}
