/*
 * Records a sanitary (medication) event for the animal passed in the "animal" argument, then goes
 * back to the previous screen. The database handler is opened in onCreateView so that
 * onViewCreated can use it to build the menu, list places and insert the event. initCalendar wires
 * a date label to previous-day and next-day buttons and, from API 26, to a calendar dialog. All
 * three controls share one Calendar and its year, month and day fields. On validation the date is
 * read back from the label's text, so that label holds the chosen date.
 */
package com.prilara.mobiporcu.ui.gestion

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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import android.content.DialogInterface
import java.util.ArrayList
import java.util.Calendar

class SanitaireFicheFragment : Fragment() {
    lateinit var myDb: DatabaseHandler
    var selectedLieu: LieuClass? = null
    lateinit var listLieux:ArrayList<LieuClass>
    lateinit var listAnimals: ArrayList<AnimalClass>
    /**
     * Id taken from MobiPorcu.medicaments; it stays 0 until the spinner reports a selection.
     */
    var selectedMedicament: Int = 0
    /**
     * Builds dd/MM/yyyy with zero padding; Calendar months are zero-based, hence the +1, so
     * DAY_OF_MONTH 5 and MONTH 2 give "05/03/" followed by the year.
     */
    fun formatterDate(date: Calendar):String{
        val mDateSanitaire = String.format("%02d",date.get(Calendar.DAY_OF_MONTH))+"/"+
                String.format("%02d",(date.get(Calendar.MONTH)+1))+"/"+
                date.get(Calendar.YEAR)
        return mDateSanitaire
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_sanitaire_fiche, container, false)
            // Must exist before onViewCreated, which passes it to the menu setup and reads places
            // from it.
            myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)

        return view
    }

    fun initCalendar(myCalendarView: View){

        //SET THE DATE

        val date = Calendar.getInstance()
        // Snapshot of the opening moment, used as the upper limit for the next-day button.
        val today = date.time

        // These locals are captured and changed by the listeners below, so the buttons and the
        // dialog all step from the same values.
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var day = date.get(Calendar.DAY_OF_MONTH)


        //On affiche la date
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // Only day changes; Calendar is lenient by default, so day 0 rolls back to the last
            // day of the previous month while year and month stay as stored.
            date.set(year,month,--day)
            // Stepping back always leaves a later day available, so the next-day button is shown
            // again.
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility=View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)



        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {

            date.set(year,month,++day)
            // set leaves the time-of-day fields untouched, so on returning to the opening day
            // date.time equals today and the button hides, which blocks future days.
            if(date.time >= today)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility=View.INVISIBLE

            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        //On cache le bouton sous l'API 26
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE

        //Ouverture d'une dialogbox avec un calendrier
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener{
            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar,null)
            // Days after the current moment cannot be picked in the dialog.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate= System.currentTimeMillis()
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener{
                view, lYear, lMonth, lDay ->

                year = lYear
                month = lMonth
                day = lDay

            }

            myDialog.setView(myDialogView)


            myDialog.setPositiveButton("Valider", DialogInterface.OnClickListener { dialog, which ->
                date.set(year,month,day)

                // Looks the calendar view up again from the fragment root; it is the same view
                // that onViewCreated passes to initCalendar.
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }).setNegativeButton("Annuler", DialogInterface.OnClickListener { dialog, which ->
                // A day tapped before cancelling is dropped: the steps go on from the shown date.
                year = date.get(Calendar.YEAR)
                month = date.get(Calendar.MONTH)
                day = date.get(Calendar.DAY_OF_MONTH)
                dialog.cancel()
            }).create().show()
        }

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text ="Mobiporcu - Sanitaire"
        // Sets up the shared toolbar icons with this screen's navigation action to the gallery
        // search and the open database.
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_sanitaireFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            null
        )
        var myCalendarView:View =requireView().findViewById<View>(R.id.calendar)
        initCalendar(myCalendarView)
        listLieux = myDb.listAllLieux()
        listAnimals= arrayListOf()

        // The "animal" argument is required: this non-null cast throws if it is missing or of
        // another type.
        val animal = arguments?.get("animal") as AnimalClass
        MobiPorcu.setHeaderFiche(animal,view,myDb)
        // One event is written per animal in this list, and here it only ever holds the animal
        // from the arguments.
        listAnimals.add(animal)

        // If no place matches the animal's place id, the label is hidden and the event is stored
        // with place 0.
        selectedLieu = listLieux.find{it.ID_Lieu == animal.ID_Lieu}
        if(selectedLieu != null) {
            requireView().findViewById<TextView>(R.id.txt_lieux).text = "Lieu : ${selectedLieu?.Nom}"
        }else {
            selectedLieu = null
            requireView().findViewById<TextView>(R.id.txt_lieux).visibility = View.INVISIBLE
        }
        val spinnerMedicamentsListe: Spinner = requireView().findViewById(R.id.medicaments_spinner)
        spinnerMedicamentsListe.onItemSelectedListener = object : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // position indexes MobiPorcu.medicaments directly because the adapter below is
                // built from that list in the same order.
                selectedMedicament = MobiPorcu.medicaments[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")

            }


            override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {

            }

        }

        var arrayAdapterMedicament = ArrayAdapter(requireContext(), R.layout.spinner_item,MobiPorcu.medicaments.map{it.medicament})

        arrayAdapterMedicament?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerMedicamentsListe.adapter = arrayAdapterMedicament


        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                val myCalendarView = requireView().findViewById<View>(R.id.calendar)
                // The stored date is whatever text the buttons or the dialog last wrote to the
                // label.
                val mDateSanitaire = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text.toString()

                    val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()

                listAnimals.forEach {
                    // Inserts event type 6 with the place id, the number of animals and the
                    // medication id; NID must be non-null or !! throws.
                    myDb.insertEvt(it.NID!!, it.EID, 6, mDateSanitaire, null, 0,
                        selectedLieu?.ID_Lieu ?: 0, 0,0,0,0,0,0,0,0,0,
                        listAnimals.size, selectedMedicament,
                        null,null,null,null,null,0,
                        null,null,null,null,null,null,null,0,0,
                        null,0,0,0,0,null,
                        0,0,0,0,0,0,0,0,0,0,0,0,0,0,
                        null,null,null,0,commentaire,1)
                }
                MobiPorcu.mSynchro=false

                // Popping the back stack returns to the screen that opened this form.
                findNavController().popBackStack()
            }
    }
}
