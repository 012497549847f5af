/*
 * Records a treatment for every animal at one location. The user picks a location and a medication
 * from two spinners and a date from a day stepper or a calendar dialog, then confirms. The
 * location spinner's listener loads that location's animals into listAnimals. The confirm button
 * writes one event per animal through DatabaseHandler and then returns to the previous screen. The
 * date travels as the displayed dd/MM/yyyy text, and myDb must be created in onCreateView before
 * onViewCreated uses it.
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

class SanitaireFragment : Fragment() {

    /**
     * Created in onCreateView with MobiPorcu.dbVersion; used by the location listener and by the
     * confirm button.
     */
    lateinit var myDb: DatabaseHandler
    /**
     * Set only by the location spinner's onItemSelected; its ID_Lieu is written into every
     * inserted event.
     */
    lateinit var selectedLieu: LieuClass
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Empty until a location is reported, so with no location the confirm button records nothing.
     */
    var listAnimals = ArrayList<AnimalClass>()
    /**
     * Holds the location names in the same order as listLieux, so one spinner position indexes
     * both lists.
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Holds the chosen medication's id, not its spinner position; stays 0 until the medication
     * spinner reports a selection.
     */
    var selectedMedicament: Int = 0

    /**
     * Builds the two-digit day/month text shown in the date field. For example, day 5 with
     * Calendar.MONTH 2 gives "05/03/" followed by the year.
     */
    fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        // Formatage pour afficher la date au format Jour/Mois/Année
        val formattedDay = String.format("%02d", day)
        val formattedMonth = String.format("%02d", month + 1) // Ajouter 1 au mois pour la conversion en format 1-12

        return "$formattedDay/$formattedMonth/$year"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The database handler is opened here rather than in onViewCreated, because the options
        // menu and spinners set up there already need it.
        val view = inflater.inflate(R.layout.fragment_sanitaire, container, false)
        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        return view
    }

    /**
     * Sets up the included date widget. The minus and plus buttons and the calendar dialog share
     * one Calendar and the captured year, month and dayOfMonth, so a date picked in the dialog
     * becomes the base for the next step.
     */
    fun initCalendar(myCalendarView: View) {
        val date = Calendar.getInstance()
        // Keeps the launch instant, time of day included; the plus button compares against it to
        // stop at today.
        val today = date.time // On fixe la date du jour
        // Définir les composants de la date
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH)
        var dayOfMonth = date.get(Calendar.DAY_OF_MONTH)

        val txtDate = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)

        // On formatte la date pour l'affichage
        txtDate.text = formatterDate(date)

        // Bouton - : on recule d'un jour et on réaffiche le bouton +
        myCalendarView.findViewById<Button>(R.id.btn_less)
            .setOnClickListener {
                // Mettre à jour la date avec les composants
                date.set(year, month, --dayOfMonth)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text =
                    formatterDate(date)
            }

        // Bouton + : on avance d'un jour, et si la date atteint celle du jour, on masque le bouton +
        myCalendarView.findViewById<Button>(R.id.btn_more)
            .setOnClickListener {
                // Mettre à jour la date avec les composants
                date.set(year, month, ++dayOfMonth)
                if (date.time >= today) {
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                }
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text =
                    formatterDate(date)
            }

        // Si Android < O, on masque le bouton "Calendrier"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }

        // Gestion du bouton "Calendrier"
        myCalendarView.findViewById<Button>(R.id.btn_calendar)
            .setOnClickListener {
                val myDialog = AlertDialog.Builder(requireContext())
                val myDialogView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.dialog_calendar, null)
                // Future days can't be picked in the dialog, which matches the plus button
                // stopping at today.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate =
                    System.currentTimeMillis()
                // On capte la sélection d'une date dans le calendrier
                myDialogView.findViewById<CalendarView>(R.id.calendarView)
                    .setOnDateChangeListener { _, lYear, lMonth, lDayOfMonth ->

                        year = lYear
                        month = lMonth
                        dayOfMonth = lDayOfMonth
                    }
                myDialog.setView(myDialogView)
                    .setPositiveButton("Valider") { dialog, which ->
                        // Mettre à jour la date avec les composants
                        date.set(year, month, dayOfMonth)
                        // This is the same view that was passed to initCalendar, looked up again
                        // from the fragment's root view.
                        val myView = requireView().findViewById<View>(R.id.calendar)
                        myView.findViewById<TextView>(R.id.txt_date_calendar).text =
                            formatterDate(date)
                        myView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                        dialog.dismiss()
                    }
                    .setNegativeButton("Annuler") { d, which ->
                        // A day tapped before cancelling is dropped: the steps go on from the shown date.
                        year = date.get(Calendar.YEAR)
                        month = date.get(Calendar.MONTH)
                        dayOfMonth = date.get(Calendar.DAY_OF_MONTH)
                        d.cancel()
                    }
                val customDialog = myDialog.create()
                customDialog.show()
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Changer le titre de la barre d'applications
        requireView().findViewById<TextView>(R.id.appBarTitle).text =
            "Mobiporcu - Sanitaire"

        // Gestion du menu d'option
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_sanitaireFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            null
        )

        // Initialise le calendrier
        val myCalendarView = requireView().findViewById<View>(R.id.calendar)
        // The calendar must be ready before the confirm button can read its text.
        initCalendar(myCalendarView)

        // Récup de la liste des lieux pour le spinner
        listLieux = myDb.listAllLieux()
        listLieuxNoms = ArrayList()
        for (lieu in listLieux) {
            listLieuxNoms.add(lieu.Nom!!)
        }
        // Et récup de la liste des animaux du lieu sélectionné
        class LieuxListener: AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position maps straight into listLieux because the adapter was built from
                // listLieuxNoms in the same order.
                selectedLieu = listLieux[position]
                // Reloads the animals each time the selection changes, and refreshes the count
                // label shown to the user.
                listAnimals = myDb.listAnimalFromLieu(selectedLieu.ID_Lieu)
                requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = listAnimals.size.toString() + " animaux"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The listener is attached before the adapter. When the spinner applies its first
        // selection, position 0 is reported and the animals of the first location are loaded.
        requireView().findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = LieuxListener()

        //Création d'un adapter pour le spinner
        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_item, listLieuxNoms
        )
        //Spécification du design pour l'apparition des items
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        //Link de l'adapter au spinner
        requireView().findViewById<Spinner>(R.id.lieux_spinner).adapter = adapter

        // Reads an AnimalClass passed in the navigation arguments.
        val mAnimal = arguments?.get("animal")
        if (mAnimal != null) {
            val animal = mAnimal as AnimalClass
            // On va cherche l'index du lieu de l'animal sélectionné
            val index = listLieux.indexOfFirst { it.ID_Lieu == animal.ID_Lieu }

            // et on le place comme sélection par défaut dans le spinner
            requireView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(index)
        }

        class MedicamentsListener: AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // MobiPorcu.medicaments is used both for the adapter labels and for this lookup,
                // so the spinner position matches the list index.
                selectedMedicament = MobiPorcu.medicaments[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }
        }

        // Création de l'adapter à partir des noms des médicaments
        requireView().findViewById<Spinner>(R.id.medicaments_spinner).onItemSelectedListener = MedicamentsListener()
        val adapterMedicament = ArrayAdapter(
            requireContext(),
            R.layout.spinner_item,
            MobiPorcu.medicaments.map { it.medicament})
        // Specify better design when list drops down
        adapterMedicament.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        //Link adapter to spinner
        requireView().findViewById<Spinner>(R.id.medicaments_spinner).adapter = adapterMedicament

        // Et le bouton "Valider" pour gérer la valeur
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // The event date is the displayed dd/MM/yyyy text, not the Calendar object, so it is
            // written in exactly the format formatterDate produced.
            val date = requireView().findViewById<View>(R.id.calendar)
                .findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()

            // Writes one event per animal of the selected location. Each event carries the fixed
            // code 6, the location id, the herd count listAnimals.size, the medication id and the
            // comment. If the location has no animals, nothing is inserted, but the screen still
            // closes.
            for (animal in listAnimals) {
                myDb.insertEvt(
                    animal.NID!!,
                    animal.EID,
                    6,
                    date_evt = date,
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
            // The shared flag is cleared after all inserts finish and before the fragment is
            // popped from the back stack.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }
}
