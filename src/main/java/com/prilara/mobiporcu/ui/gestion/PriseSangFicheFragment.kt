/*
 * Records a blood-sampling event for the one animal passed in the fragment arguments under
 * "animal". onCreateView inflates the layout and opens the DatabaseHandler, which must happen
 * first because onViewCreated reads myDb straight away. onViewCreated then fills the title, the
 * menu, the animal header and the place label, and sets up the date widget through initCalendar.
 * In initCalendar, one Calendar and its year, month and day variables are shared by the step
 * buttons and the calendar dialog. On validation the date is read back from the widget's text, one
 * event is inserted per animal in listAnimals, the MobiPorcu.mSynchro flag is cleared and the
 * previous screen is restored.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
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
import java.util.Calendar

class PriseSangFicheFragment : Fragment() {
    /**
     * Assigned in onCreateView, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myDb: DatabaseHandler //Connexion bdd
    /**
     * Holds only the animal from the arguments; its size is also written into each inserted event.
     */
    lateinit var listAnimals: ArrayList<AnimalClass>
    lateinit var listLieux: ArrayList<LieuClass>
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Stays null when no place matches the animal's ID_Lieu; the event is then written with place
     * id 0.
     */
    var selectedLieu: LieuClass? = null

    /**
     * Builds the text in day/month/year form. For example, day 5 with month index 2 gives "05/03"
     * followed by the four-digit year.
     */
    fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH) // les mois commencent à partir de 0
        val day = date.get(Calendar.DAY_OF_MONTH)

        // Format de la date + 1car commence par 0
        val formatterDay = String.format("%02d", day) //affiche en 2 chiffres
        val formatterMonth = String.format("%02d", month + 1) //affiche en 2 chiffres et ajoute 1 au mois car commence par 0

        return "$formatterDay/$formatterMonth/$year"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.fragment_prise_sang_fiche, container, false)

        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion) //BDD
                return root
    }

    /**
     * Starts on today's date. The buttons move one day at a time by changing the captured day
     * variable and calling set again with the same year and month. Because Calendar is lenient, a
     * day of 0 or a day past the month's end rolls into the next or previous month. For example,
     * day 1 minus one gives 0, which resolves to the last day of the previous month.
     */
    fun initCalendar(myCalendarView: View) {
        val date = Calendar.getInstance() //Gere les dates
        // Captured once, including the time of day, so later comparisons are exact.
        val today = date.time
        var year = date.get(Calendar.YEAR)
        var month = date.get(Calendar.MONTH) // les mois commencent à partir de 0
        var day = date.get(Calendar.DAY_OF_MONTH)
        val date_calendar = myCalendarView.findViewById<TextView>(R.id.txt_date_calendar)
        date_calendar.text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object: View.OnClickListener { //Bouton pour aller 1 jour en arrière
            override fun onClick(p0: View) {

                // Any day remains reachable going back, so the forward button is shown again after
                // every backward step.
                date.set(year, month, --day)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE //remets le bouton visible
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object: View.OnClickListener { //Bouton pour aller 1 jour en avant
            override fun onClick(p0: View) {
                // set keeps the hour, minute and second fields from getInstance. Stepping back to
                // the start day therefore gives a time equal to today, and the forward button is
                // hidden, which stops the date going into the future.
                date.set(year, month, ++day)
                if (date.time >= today) {
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
                }
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

// enleve le calendar pour version < 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //Si la version est inférieure à 26
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }

        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object: View.OnClickListener { //Bouton calendrier ouvre une popup
            override fun onClick(p0: View) {
                val myDialog = AlertDialog.Builder(requireContext()) //Création de la boite de dialogue
                val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null) //Indique à quoi ressemble la boite de dialogue !
                // Using the current time as maxDate stops the picker from going past today.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis() //Date maximale du calendrier : aujourd'hui

                // Only the shared variables change here. The Calendar and the displayed text
                // change only when the date is validated.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener{
                        calendarView: CalendarView, yearDatePickerDialog: Int, monthDatePickerDialog: Int, dayDatePickerDialog: Int ->
                    year = yearDatePickerDialog
                    month = monthDatePickerDialog
                    day = dayDatePickerDialog
                }

// lui donner sa vue d'origine
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object: DialogInterface.OnClickListener { //bouton de validation de la date dans le calendrier va changer le texte
                    override fun onClick(p0: DialogInterface, p1: Int) {
                        // Applies the picked day. If the user never touched the picker, the
                        // variables still hold the last stepped values.
                        date.set(year, month, day)
                        requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date) //Va créer une date avec les variables year,month, day
                        myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                        p0.dismiss() //Ferme la fenêtre
                    }
                }).setNegativeButton("Annuler", object: DialogInterface.OnClickListener { //Bouton annuler
                    override fun onClick(p0: DialogInterface, p1: Int) {
                        // A day tapped before cancelling is dropped: the steps go on from the shown date.
                        year = date.get(Calendar.YEAR)
                        month = date.get(Calendar.MONTH)
                        day = date.get(Calendar.DAY_OF_MONTH)
                        p0.cancel() //ferme la fenêtre
                    }
                })
                // The builder only describes the dialog; create builds it and show displays it.
                val customDialog = myDialog.create() //Affiche la boite de dialogue
                customDialog.show()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Mettre le bon titre à l'app
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Prise de sang"

        // Wires the menu icons to the nav controller and the action to the search screen, and
        // passes in the open database.
        MobiPorcu.setOptionsMenu (
            requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt), //gère le bouton BT
                requireView().findViewById<ImageView>(R.id.img_synchro), //Ajoute au menu le bouton synchro
            requireView().findViewById<ImageView>(R.id.img_search), //ajoute au menu le bouton loupe et l'associe avec fragment_gallery_search
                requireView().findViewById<ImageView>(R.id.img_home), //ajoute au menu le bouton maison
            findNavController(),
            R.id.action_priseSangFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            null
        )

        // The included calendar layout holds the date text and the buttons used by initCalendar.
        val myCalendarView = requireView().findViewById<View>(R.id.calendar)
        initCalendar(myCalendarView)

        // Récupérer la liste des lieux
        listLieux = myDb.listAllLieux()

        /* Création de la liste des animaux */
        listAnimals = ArrayList<AnimalClass>()

        /* Récupération de l'animal affiché dans la fiche */
        val animal = arguments?.get("animal") as AnimalClass
        // Fills the header area of the view from this animal and the database.
        MobiPorcu.setHeaderFiche(animal, requireView(), myDb)

        listAnimals.add(animal)

        // Site de prise de sang
        val idxLieu = listLieux.indexOfFirst {it.ID_Lieu == animal.ID_Lieu}
        if (idxLieu != -1) {
            selectedLieu = listLieux[idxLieu]
            requireView().findViewById<TextView>(R.id.txt_lieux).text = "Lieu : ${selectedLieu?.Nom}"
        } else {
            requireView().findViewById<TextView>(R.id.txt_lieux).text = "Lieu : non défini"
        }

        // Bouton de validation
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {

            // Récupération de la date
            val mDatePriseSang = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // Récupération du commentaire
            val commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()
            // The lambda parameter shadows the outer animal. With one entry in the list, exactly
            // one event is inserted.
            listAnimals.forEach { animal ->
                if (selectedLieu != null) {
                    // Event code 7 with the shown date and the selected place id. The !! throws if
                    // the animal's NID is null.
                    myDb.insertEvt(
                        animal.NID!!, animal.EID, 7, mDatePriseSang,
                        null, 0, selectedLieu?.ID_Lieu!!,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0, listAnimals.size,
                        0, null, null,
                        null, null, null, 0, null, null,
                        null, null, null, null, null,
                        0, 0, null, 0, 0, 0, 0, null,
                        0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0,
                        null, null, null, 0, commentaire, 1
                    )
                } else {
                    // Same insert, except that the place id is 0 because no place was found for
                    // the animal.
                    myDb.insertEvt(
                        animal.NID!!, animal.EID, 7, mDatePriseSang,
                        null, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0, listAnimals.size,
                        0, null, null,
                        null, null, null, 0, null, null,
                        null, null, null, null, null,
                        0, 0, null, 0, 0, 0, 0, null,
                        0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0,
                        null, null, null, 0, commentaire, 1
                    )
                }
            }

            // Cleared after every validation, whatever the number of inserts.
            MobiPorcu.mSynchro=false

            // Chargement de la page précédente
            findNavController().popBackStack()
        }
    }
}
