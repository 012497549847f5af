/*
 * Records a blood-sampling event for every animal kept at one chosen place. onCreateView opens the
 * database handler, then onViewCreated wires the app bar menu, the date stepper from initCalendar
 * and a spinner of places. Choosing a place reloads the animals at that place and shows how many
 * there are, and an animal passed in the arguments preselects its place. The validate button
 * writes one event per loaded animal with the displayed date and comment, clears
 * MobiPorcu.mSynchro and pops back.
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
import java.util.Calendar

class PriseSangFragment : Fragment() {
    /**
     * Created in onCreateView; onViewCreated's menu setup, place list and validate handler all use
     * it, so the view must not be set up before it exists.
     */
    lateinit var myDb : DatabaseHandler
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Place names in the same order as listLieux, so a spinner position indexes both lists.
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Both are reassigned on every spinner selection. The animals list starts empty, so with no
     * place selected the validate handler records nothing and never reads selectedLieu.
     */
    lateinit var selectedLieu: LieuClass
    var listAnimals = ArrayList<AnimalClass>()
    /**
     * Passed as-is into every inserted event.
     */
    var selectedMedicament : Int = 0

    internal fun formatterDate(date:Calendar): String
    {
        // Calendar.MONTH is zero-based, so month index 2 with day 5 prints as "05/03/" followed by
        // the four-digit year.
        return String.format("%02d", date.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_prise_sang, container, false)

        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        return root
    }

    fun initCalendar(myCalendarView: View){
        // date is the one Calendar mutated by the arrows and the dialog, while today is a fixed
        // snapshot used as the upper bound.
        val date = Calendar.getInstance()
        val today = date.time
        // These fields are shared by all the listeners below. The arrows change only day and rely
        // on Calendar's default lenient mode to roll over: from day 1, btn_less sets day 0, which
        // normalises to the last day of the previous month.
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var day = date.get(Calendar.DAY_OF_MONTH)

        val dateCalendar = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        dateCalendar.text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener{
            day -= 1
            date.set(year, month, day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener{
            day += 1
            date.set(year, month, day)
            // date keeps the snapshot's time of day, so stepping back to the starting day makes
            // date.time equal today and hides the forward arrow, which keeps the date from passing
            // today.
            if(date.time >= today){
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }

            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }

        // Below API 26 the picker button is hidden, leaving only the arrows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE


        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener{
            val myDialog: AlertDialog.Builder = AlertDialog.Builder(context!!)
            val myDialogView: View = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            // maxDate stops the picker from offering days after now.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            // Only a tapped day updates the shared fields; if none is tapped, Valider reapplies
            // the current year, month and day.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener{ _, lYear, lMonth, lDay ->
                year = lYear
                month = lMonth
                day = lDay
            }
            myDialog.setView(myDialogView)

            myDialog.setPositiveButton("Valider"){
                    dialog, _ ->
                date.set(year, month, day)
                // The text is reached through the fragment's calendar view, the same view passed
                // in as myCalendarView.
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }

            myDialog.setNegativeButton("Annuler"){
                    dialog, _ ->
                // A day tapped before cancelling is dropped: the arrows go on from the shown date.
                year = date.get(Calendar.YEAR)
                month = date.get(Calendar.MONTH)
                day = date.get(Calendar.DAY_OF_MONTH)
                dialog.cancel()
            }

            val customDialog = myDialog.create()
            customDialog.show()
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Prise de sang"
        // Uses myDb and the app bar views, so it depends on onCreateView having run.
        MobiPorcu.setOptionsMenu(context!!,
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_priseSangFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null
        )

        val myCalendar = requireView().findViewById<View>(R.id.calendar)
        initCalendar(myCalendar)

        // récupération des lieux pour le spinner
        listLieux = myDb.listAllLieux()
        // Built from listLieux; nom!! throws if a place has no name.
        listLieuxNoms = ArrayList<String>()
        for (myLieu in listLieux){
            listLieuxNoms.add(myLieu.Nom!!)
        }

        requireView().findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // voir ce qu'il faut mettre
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position maps straight into listLieux because the adapter lists listLieuxNoms in
                // the same order.
                selectedLieu = listLieux[position]
                listAnimals = myDb.listAnimalFromLieu(selectedLieu.ID_Lieu)
                requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = "${listAnimals.size} animaux"
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }
        }

        val adapter = ArrayAdapter(
            context!!,
            R.layout.spinner_item,
            listLieuxNoms
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Once the adapter is set, the Spinner reports its initial selection after layout
        // (position 0 when the list is not empty), so the first place's animals load without user
        // action.
        requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter = adapter

        val args = this.arguments //récupération de l'animal
        if (args?.get("animal") != null){
            val myAnimal = args?.get("animal") as AnimalClass
            val lieuId = myAnimal.ID_Lieu
            // indexOfFirst yields -1 when no place has the animal's ID_Lieu.
            val lieuIndex = listLieux.indexOfFirst{ x -> x.ID_Lieu == lieuId }
            requireView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(lieuIndex)
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener{
            // The date is stored as the displayed text, in formatterDate's dd/MM/yyyy form.
            val datePriseSang = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()
            // One insert per animal at the selected place; listAnimals.size is repeated in each
            // row, and the fixed numeric and null arguments are passed unchanged.
            for (myAnimal in listAnimals) {
                myDb.insertEvt(
                    myAnimal.NID!!,
                    myAnimal.EID,
                    7,
                    datePriseSang,
                    null,
                    0,
                    selectedLieu.ID_Lieu,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    listAnimals.size,
                    selectedMedicament,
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
                    null,
                    null,
                    0,
                    commentaire,
                    1,
                    null
                )
            }
            // Cleared only after every insert has been issued, just before returning to the
            // previous screen.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }
}
