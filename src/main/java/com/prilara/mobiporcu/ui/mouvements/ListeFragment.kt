/*
 * Lets the user pick a date and a set of animals, then records one event per selected animal for
 * that date. onCreateView opens the database before onViewCreated needs it. initCalendar wires the
 * date widget through a shared Calendar and the day counters yy, mm and dd. The date label's text
 * and listAnimals travel in the navigation bundle, so both survive the round trip to the lot list
 * screen. btn_valider reads the label text as the event date.
 */
package com.prilara.mobiporcu.ui.mouvements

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
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class ListeFragment : Fragment() {

    /**
     * Opened in onCreateView and used later by the options menu and the validation loop.
     */
    lateinit var myDb: DatabaseHandler

    /**
     * Comes from the "listAnimals" argument when present, otherwise starts empty, so it is always
     * set before any click handler reads it.
     */
    lateinit var listAnimals: ListAnimalClass

    /**
     * Calendar.MONTH is zero-based, hence the +1; day 5 of MONTH 0 formats as "05/01/" followed by
     * the four-digit year.
     */
    internal fun formatterDate(date: Calendar) : String {
        val yy = date.get(Calendar.YEAR)
        val mm = date.get(Calendar.MONTH)
        val dd = date.get(Calendar.DAY_OF_MONTH)
        val d2 = String.format("%02d", dd)
        val m2 = String.format("%02d",(mm + 1))
        return "$d2/$m2/$yy"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_liste, container, false)

        myDb = DatabaseHandler(requireContext(),MobiPorcu.dbVersion)

        return view
    }

    /**
     * yy, mm and dd stay fixed as a base while dd alone is stepped; Calendar is lenient by
     * default, so out-of-range days roll over, e.g. day 0 of a month becomes the last day of the
     * previous one.
     */
    fun initCalendar(myCalendarView : View){
        val date = Calendar.getInstance()
        val today = date.time
        var yy = date.get(Calendar.YEAR)
        var mm = date.get(Calendar.MONTH)
        var dd = date.get(Calendar.DAY_OF_MONTH)
        // A date brought back from the lot list, as dd/MM/yyyy, replaces today, so the steps go on
        // from it.
        arguments?.getString("dateListe")?.split("/")?.let {
            yy = it[2].toInt(); mm = it[1].toInt() - 1; dd = it[0].toInt()
            date.set(yy, mm, dd)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
        }
        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener {
            date.set(yy, mm, --dd)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.VISIBLE
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }
        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener {
            date.set(yy, mm, ++dd)
            // date keeps the time of day from getInstance, the same instant as today, so stepping
            // back onto the starting day compares equal and hides the forward button.
            if (date.time >= today){
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = View.INVISIBLE
            }
            myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
        }

        // Below Android O the picker button is hidden, leaving only the one-day steps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility = View.INVISIBLE
        }
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener {

            val myDialog : AlertDialog.Builder = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null)

            // Future days cannot be chosen, matching the forward button disappearing at today.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()

            // The counters change only if the user touches the calendar; otherwise Valider
            // reapplies the previous yy, mm and dd. A cancel puts back the shown date.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { _, year, month, dayOfMonth ->
                yy = year
                mm = month
                dd = dayOfMonth
            }
            myDialog.setView(myDialogView)
            myDialog.setPositiveButton("Valider") { dialog, _ ->
                date.set(yy, mm, dd)
                // Later stepping with btn_less or btn_more starts from the picked day, since the
                // counters were replaced.
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility = if (date.time >= today) View.INVISIBLE else View.VISIBLE
                dialog.dismiss()
            }.setNegativeButton("Annuler") {
                dialog, _ -> dialog.cancel() }
                .setOnCancelListener { yy = date.get(Calendar.YEAR); mm = date.get(Calendar.MONTH); dd = date.get(Calendar.DAY_OF_MONTH) }

            val customDialog = myDialog.create()

            customDialog.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Liste"

    	// Hooks up the app bar icons, with the search action id as the destination for the search
    	// icon.
    	MobiPorcu.setOptionsMenu(requireContext(), requireView().findViewById<ImageView>(R.id.img_bt),
                requireView().findViewById<ImageView>(R.id.img_synchro),
                requireView().findViewById<ImageView>(R.id.img_search),
                requireView().findViewById<ImageView>(R.id.img_home),
                findNavController(),
                R.id.action_listeFragment_to_gallerySearchFragment,
                myDb,
                requireActivity(),
                null)

        initCalendar(requireView().findViewById<View>(R.id.calendar))

        // Restores the label from the round trip (initCalendar has already taken the date for the
        // steps); only this text, not the date Calendar, is read when validating.
        if ((arguments != null) && (requireArguments().containsKey("dateListe"))) {
            requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = arguments?.getString("dateListe")
        }



        if ((arguments != null) && (requireArguments().containsKey("listAnimals"))) {

            listAnimals = arguments?.get("listAnimals") as ListAnimalClass
            requireView().findViewById<Button>(R.id.btn_liste).text = "${listAnimals.list.size} Animaux Sélectionnés"

            // Validation is only switched on here, when at least one animal came back in the list.
            if (listAnimals.list.size > 0){
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
        }else{
            listAnimals = ListAnimalClass()
        }

        requireView().findViewById<Button>(R.id.btn_liste).setOnClickListener {
            val mDate = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // Sends the current label, the list and the action id pointing back here, so the lot
            // screen can return them under the keys read above.
            val myBundle = bundleOf("action" to R.id.action_lotListeFragment_to_listeFragment,
                    "dateListe" to mDate, "listAnimals" to listAnimals, "label_frag" to "Liste")
            findNavController().navigate(R.id.action_listeFragment_to_lotListeFragment, myBundle)
        }
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener { _ ->
            val mDateListe = requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // Records a "liste" event (type 20) for every selected animal
            for (animal in listAnimals.list) {
                // Fails with an exception if an animal lacks nid or eid. Each event gets the
                // comment field text and to_update = 1.
                myDb.insertEvt(animal.NID!!, animal.EID!!, 20, mDateListe,
                        commentaire = requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                        to_update = 1
                )
            }
            // Set after all inserts, then the screen pops back.
            MobiPorcu.mSynchro = false
            findNavController().popBackStack()
        }
    }
}
