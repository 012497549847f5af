/*
 * Records a finishing event (code 29) for a selection of animals on a chosen date. The date starts
 * at today and can be moved a day at a time or picked in a dialog, but never past today. The list
 * button carries the list and the shown date to the list screen, which returns them as arguments.
 * Validating writes one event per animal through DatabaseHandler and pops back. myDb is created in
 * onCreateView before onViewCreated uses it.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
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
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class FinitionFragment : Fragment() {
    lateinit var myDb: DatabaseHandler
    lateinit var listAnimals: ListAnimalClass
    lateinit var listLieux: ArrayList<LieuClass>
    var selectedLieu: LieuClass? = null

    /**
     * Calendar.MONTH is zero-based, hence the +1; day 5 with month index 2 gives "05/03/<year>".
     */
    fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val dayStr = String.format("%02d", day)
        val monthStr = String.format("%02d", month+1)
        return "$dayStr/$monthStr/$year"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_finition, container, false)
        // Must exist before onViewCreated, which passes it to setOptionsMenu and uses it on
        // validation.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        return root
    }

    fun initCalendar(myCalendarView: View) {
        val date = Calendar.getInstance()
        // The current instant is the upper bound for the forward button.
        val  maxDate = date.time
        // A date brought back from the list screen is where the steps and the picker go on from.
        arguments?.getString("dateFinition")?.split("/")?.let { date.set(it[2].toInt(), it[1].toInt() - 1, it[0].toInt()) }

        // These vars are shared by the button and dialog closures below, so each step continues
        // from the last chosen date.
        var year = date.get(Calendar.YEAR) // On récupère l'année en cours
        var month = date.get(Calendar.MONTH) // On récupère le mois en cours
        var day = date.get(Calendar.DAY_OF_MONTH) // On récupère le jour en cours
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < maxDate) View.VISIBLE else View.INVISIBLE

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            // Only day changes while year and month stay fixed, and the lenient Calendar rolls the
            // overflow; day 0 with month index 2 gives the last day of month index 1.
            day --
            date.set(year, month, day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            day ++
            date.set(year, month, day)
            // set() keeps the time of day captured at creation, so returning to today yields
            // exactly maxDate and hides the forward button.
            if (date.getTime() >= maxDate) {
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }

        // Below API 26 the dialog picker is hidden, leaving only the day buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }

        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {
            val myDialog = AlertDialog.Builder(context!!)
            val myDialogView = LayoutInflater.from(context!!).inflate(R.layout.dialog_calendar, null)
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _: CalendarView, newYear: Int, newMonth: Int, newDay: Int ->
                year = newYear
                // The picker reports a zero-based month, the same convention date.set expects.
                month = newMonth
                day = newDay
            }

            myDialog.setView(myDialogView)
            // The picked date is applied to the shared Calendar only here, so later day steps
            // start from it.
            myDialog.setPositiveButton("Valider") { dialog, _ ->
                date.set(year, month, day)
                view!!.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text =
                    formatterDate(
                        date
                    )
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time < maxDate) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }
                .setNegativeButton("Annuler") { dialog, _ ->
                    // A day tapped before cancelling is dropped: the steps go on from the shown date.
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
        view.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Finition"
        MobiPorcu.setOptionsMenu(
            context!!,
            view.findViewById(R.id.img_bt),
            view.findViewById(R.id.img_synchro),
            view.findViewById(R.id.img_search),
            view.findViewById(R.id.img_home),
            findNavController(),
            R.id.action_finitionFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null
        )

        // Initialise le calendrier
        initCalendar(view.findViewById(R.id.calendar))

        // Runs after initCalendar, which already starts from a date returned by the list screen.
        if (arguments != null) {
            if (arguments!!.containsKey("dateFinition")) {
                view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = arguments!!.getString("dateFinition")
            }
        }

        // Validation stays disabled unless a non-empty list came back.
        if (arguments?.containsKey("listAnimals") == true) {
            listAnimals = arguments!!["listAnimals"] as ListAnimalClass
            view.findViewById<Button>(R.id.btn_liste).text = "${listAnimals.list.size} Animaux Sélectionnés"
            // Active le bouton Valider
            if (listAnimals.list.size > 0) {
                view.findViewById<Button>(R.id.btn_valider).isEnabled = true
                view.findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        } else {
            // An empty list, so the list button and validation still have a value to use.
            listAnimals = ListAnimalClass()
        }

        // Listener Liste d'animaux
        view.findViewById<Button>(R.id.btn_liste).setOnClickListener {
            // Récupère la date de finition et la stocke dans un bundle
            val mDateFinition = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // The action id lets the list screen navigate back here, and the date is sent along so
            // it survives the round trip.
            val myBundle = bundleOf(
                "listAnimals" to listAnimals,
                "action" to R.id.action_lotListeFragment_to_FinitionFragment,
                "dateFinition" to mDateFinition,
                "label_frag" to "Finition"
            )
            // Navigue vers la liste d'animaux
            findNavController().navigate(
                R.id.action_finitionFragment_to_lotListeFragment,
                myBundle
            )
        }

        // Valide les données
        view.findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // Récupère la date de finition
            val mDateFinition = view.findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // The comment is shared by every event written below.
            val commentaire = view.findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString()

            // Pour chaque animal de la liste, create an evt
            listAnimals.list.forEach {
                // One event is written per animal, each dated with the shown text; NID must not be
                // null.
                myDb.insertEvt(it.NID!!,
                    it.EID,
                    29, // Event de finition,
                    mDateFinition,
                    id_lieu =  selectedLieu?.ID_Lieu?: 0,
                    nb_animaux = listAnimals.list.size,
                    commentaire =  commentaire,
                    to_update = 1
                )
            }
            // Cleared after inserting, alongside the to_update = 1 set on each event.
            MobiPorcu.mSynchro = false
            // Retour à l'écran d'appel
            findNavController().popBackStack()
        }
    }

}
