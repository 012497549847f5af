/*
 * Records a sale of a group of animals: the user picks a date and a 24-hour time, fills in buyer,
 * name, driver, registration, total weight and a truck checkbox, then either opens the lot list to
 * choose animals or validates. The form is round-tripped through the lot list screen as a Bundle:
 * the list button packs every field into arguments, and when this fragment is shown again
 * onViewCreated restores each key into its view. The fields myDb, listAnimals and camionCheckVal
 * are shared between onViewCreated and the click and text listeners. myDb is opened in
 * onCreateView, listAnimals is set in onViewCreated before any watcher reads it, and
 * camionCheckVal mirrors the checkbox. Validation writes one event per animal, updates and deletes
 * each animal, then pops back.
 */
package com.prilara.mobiporcu.ui.mouvements

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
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

class VenteFragment : Fragment() {

    /**
     * Created in onCreateView, so it exists before onViewCreated passes it to the options menu and
     * before the validate handler uses it.
     */
    lateinit var myDb: DatabaseHandler
    /**
     * Assigned in onViewCreated, either from the "listAnimals" argument or as an empty
     * ListAnimalClass. The text watchers and both buttons read it, so it must be set before they
     * are attached.
     */
    lateinit var listAnimals: ListAnimalClass
    /**
     * Mirrors the truck checkbox. It is restored from the "checkCamion" argument and stored as 1
     * or 0 when the sale is validated.
     */
    var camionCheckVal = false

    /**
     * Builds dd/MM/yyyy with zero padding. Calendar.MONTH is zero-based, hence month+1. For
     * example, day 5 with MONTH 2 gives "05/03/" followed by the four-digit year.
     */
    internal fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        return String.format("%02d",day)+"/"+ String.format("%02d",month+1)+"/"+year
    }
    /**
     * 24-hour HH:mm with zero padding. For example, hour 9 and minute 7 give "09:07".
     */
    internal fun formatterHour(date: Calendar): String {
        val hour = date.get(Calendar.HOUR_OF_DAY)
        val min = date.get(Calendar.MINUTE)
        return String.format("%02d",hour)+":"+ String.format("%02d",min)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.fragment_vente, container, false)
        // Opened with the application's shared schema version.
        myDb= DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        return view
    }

    /**
     * Drives a date stepper. The year, month and day locals are captured and mutated by the
     * listeners, and date is rebuilt from them on every change. Calendar is lenient by default, so
     * a day outside the month rolls over. For example, stepping back from day 1 of MONTH 2 sets
     * day 0, which normalises to the last day of MONTH 1.
     */
    fun initCalendar(myCalendarView: View){
        val date=Calendar.getInstance()
        // Captured once, including the time of day. This is the upper limit for forward stepping.
        val today=date.time
        var year=date.get(Calendar.YEAR)
        var month=date.get(Calendar.MONTH)
        var day=date.get(Calendar.DAY_OF_MONTH)
        // A date brought back from the lot list, as dd/MM/yyyy, replaces today, so the step buttons
        // go on from it.
        arguments?.getString("dateRepas")?.split("/")?.let {
            year=it[2].toInt(); month=it[1].toInt()-1; day=it[0].toInt()
            date.set(year,month,day)
            myCalendarView.findViewById<Button>(R.id.btn_more).visibility=if(date.time.compareTo(today)>=0) View.INVISIBLE else View.VISIBLE
        }

        myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)

        myCalendarView.findViewById<Button>(R.id.btn_less).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Moving backwards always leaves the date in the past, so the forward button is
                // shown again.
                day--
                date.set(year,month,day)
                myCalendarView.findViewById<Button>(R.id.btn_more).visibility=View.VISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        myCalendarView.findViewById<Button>(R.id.btn_more).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                day++
                date.set(year,month,day)
                // date keeps the time of day from getInstance, so returning to the starting day
                // gives a time equal to today and hides the forward button. This stops stepping
                // past today.
                if(date.time.compareTo(today)>=0)
                    myCalendarView.findViewById<Button>(R.id.btn_more).visibility=View.INVISIBLE
                myCalendarView.findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
            }
        })

        // Below API level 26 the calendar dialog button is hidden, leaving only the stepper. The
        // listener is still attached.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            myCalendarView.findViewById<Button>(R.id.btn_calendar).visibility=View.INVISIBLE
        myCalendarView.findViewById<Button>(R.id.btn_calendar).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {

                val myDialog = AlertDialog.Builder(requireContext())
                val myDialogView=LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar,null)

                // Prevents choosing a future day in the dialog, matching the stepper's limit.
                myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate=System.currentTimeMillis()
                myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener(object : CalendarView.OnDateChangeListener{
                    // Writes the chosen day into the captured locals at once. date and the label
                    // only change when Valider is pressed, and a cancel puts back the shown date.
                    override fun onSelectedDayChange(calendarView: CalendarView, Lyear: Int, Lmonth: Int, LdayOfMonth: Int){
                        year=Lyear
                        month=Lmonth
                        day=LdayOfMonth
                    }
                })
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Applying the chosen values to date also makes later presses of the step
                        // buttons continue from the picked day.
                        date.set(year,month,day)
                        requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text = formatterDate(date)
                        myCalendarView.findViewById<Button>(R.id.btn_more).visibility=if(date.time.compareTo(today)>=0) View.INVISIBLE else View.VISIBLE
                        dialog!!.dismiss()
                    }
                })
                    .setNegativeButton("Annuler", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.cancel()
                        }
                    })
                    .setOnCancelListener { year=date.get(Calendar.YEAR); month=date.get(Calendar.MONTH); day=date.get(Calendar.DAY_OF_MONTH) }
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    /**
     * Time selector that keeps today's year, month and day and lets only hour and minute change,
     * through a TimePicker dialog opened by tapping the time text.
     */
    fun initHour(myHourView: View){
        val date=Calendar.getInstance()
        val year=date.get(Calendar.YEAR)
        val month=date.get(Calendar.MONTH)
        val day=date.get(Calendar.DAY_OF_MONTH)
        var hour=date.get(Calendar.HOUR_OF_DAY)
        var min=date.get(Calendar.MINUTE)
        myHourView.findViewById<TextView>(R.id.textTime).text=formatterHour(date)

        myHourView.findViewById<TextView>(R.id.textTime).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val myDialog = AlertDialog.Builder(requireContext())
                val myDialogView= LayoutInflater.from(requireContext()).inflate(R.layout.dialog_hour,null)
                // 24-hour mode matches the HH:mm format produced by formatterHour.
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setIs24HourView(true)
                myDialogView.findViewById<TimePicker>(R.id.timePickerHour).setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener{
                    override fun onTimeChanged(timePicker: TimePicker?, Lhour: Int, Lmin: Int) {
                        // Stored in the captured locals on every change. They only reach date and
                        // the label on Valider.
                        hour=Lhour
                        min=Lmin
                    }
                })
                myDialog.setView(myDialogView)
                myDialog.setPositiveButton("Valider", object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Rebuilds date from today's fixed day plus the chosen hour and minute.
                        date.set(year,month,day,hour,min)
                        myHourView.findViewById<TextView>(R.id.textTime).text = formatterHour(date)
                        dialog!!.dismiss()
                    }
                })
                    .setNegativeButton("Annuler", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog!!.cancel()
                        }
                    })
                val customDialog = myDialog.create()
                customDialog.show()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Vente"
        // Passes the header icons, the navigation controller, the action to the search screen, the
        // open database and the activity to the shared menu setup. myDb must already be set here.
        MobiPorcu.setOptionsMenu(requireContext(),requireView().findViewById<ImageView>(R.id.img_bt),requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),R.id.action_venteFragment_to_gallerySearchFragment,myDb,requireActivity(),null)

        // Both initialisers write today's date and time into the labels. They must run before the
        // argument restore below, which overwrites those labels.
        initCalendar(requireView().findViewById<View>(R.id.calendar))
        initHour(requireView().findViewById<View>(R.id.hourComp))

        requireView().findViewById<CheckBox>(R.id.checkCamion).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Keeps the shared flag in step with every user toggle, and with programmatic
                // toggles from the restore below.
                camionCheckVal=isChecked
            }
        })

        // Each argument key restores one field. The keys match those built by the list button
        // handler. Setting text here happens before the watchers are attached, so it does not
        // trigger them.
        if(arguments!=null)
            if(requireArguments().containsKey("acheteur"))
                requireView().findViewById<EditText>(R.id.edit_acheteur).setText(requireArguments().getString("acheteur"))
        if(arguments!=null)
            if(requireArguments().containsKey("nom"))
                requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.setText(requireArguments().getString("nom"))
        if(arguments!=null)
            if(requireArguments().containsKey("chauffeur"))
                requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.setText(requireArguments().getString("chauffeur"))
        if(arguments!=null)
            if(requireArguments().containsKey("poids_total"))
                requireView().findViewById<EditText>(R.id.editPoidsTotal).setText(requireArguments().getString("poids_total"))

        if(arguments!=null)
            if(requireArguments().containsKey("dateRepas"))
                // initCalendar has already taken this date for the step buttons.
                requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text=requireArguments().getString("dateRepas")
        if(arguments!=null)
            if(requireArguments().containsKey("hourRepas"))
                requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text=requireArguments().getString("hourRepas")

        if(arguments!=null)
            if(requireArguments().containsKey("immat"))
                requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.setText(requireArguments().getString("immat"))
        if(arguments!=null)
            if(requireArguments().containsKey("checkCamion")){
                // Setting isChecked fires the listener only when the state changes. The next line
                // assigns the flag directly, so it is correct either way.
                requireView().findViewById<CheckBox>(R.id.checkCamion).isChecked=requireArguments().getBoolean("checkCamion")
                camionCheckVal=requireArguments().getBoolean("checkCamion")
            }

        if(arguments!=null && requireArguments().containsKey("listAnimals")){
            // The list comes back from the bundle and is cast to ListAnimalClass, and the button
            // shows its size, for example "3 Animaux Sélectionnés".
            listAnimals=requireArguments().get("listAnimals") as ListAnimalClass
            requireView().findViewById<Button>(R.id.btn_liste).text=listAnimals.list.size.toString()+" Animaux Sélectionnés"
            // Repeats the watchers' enabling rule once, because the restored texts were set before
            // any watcher existed.
            if(listAnimals.list.size>0 && requireView().findViewById<EditText>(R.id.edit_acheteur).text.length==5)
                if(!requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.isNullOrEmpty()){
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled=true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable=true
                }
        }
        else listAnimals= ListAnimalClass()

        // Enabling rule: at least one animal, buyer text of exactly 5 characters, and a non-empty
        // registration. For example, "1234" disables the button, while "12345" with registration
        // "AB" and 3 animals enables it.
        requireView().findViewById<EditText>(R.id.edit_acheteur).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable?) {
                if(listAnimals.list.size>0 && requireView().findViewById<EditText>(R.id.edit_acheteur).text.length==5
                    && !requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.isNullOrEmpty()){
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled=true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable=true
                }
                else {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled=false
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable=false
                }
            }
        })

        // Same rule on the registration field, so editing either field re-evaluates the button.
        requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable?) {
                if(listAnimals.list.size>0 && requireView().findViewById<EditText>(R.id.edit_acheteur).text.length==5
                    && !requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.isNullOrEmpty()){
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled=true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable=true
                }
                else {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled=false
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable=false
                }
            }
        })

        requireView().findViewById<Button>(R.id.btn_liste).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Collects the whole form, including the displayed date and time strings, so it
                // can be restored when the list screen navigates back.
                val mDate=requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                val mHour=requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
                val immat=requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()

                val acheteur=requireView().findViewById<EditText>(R.id.edit_acheteur).text.toString()
                val nom=requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
                val chauffeur=requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()
                val poids_total=requireView().findViewById<EditText>(R.id.editPoidsTotal).text.toString()
                // "action" carries the navigation action that leads back to this fragment, and
                // "label_frag" identifies the caller to the list screen.
                val myBundle=bundleOf("acheteur" to acheteur,"nom" to nom,"chauffeur" to chauffeur,
                    "poids_total" to poids_total,"action" to R.id.action_lotListeFragment_to_venteFragment,
                    "checkCamion" to camionCheckVal,"dateRepas" to mDate,"hourRepas" to mHour,"immat" to immat,
                    "listAnimals" to listAnimals,"label_frag" to "Vente")

                findNavController().navigate(R.id.action_venteFragment_to_lotListeFragment,myBundle)
            }
        })

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // The picked date and time are stored as strings in the event, exactly as
                // displayed.
                val mDateDernierRepas=requireView().findViewById<View>(R.id.calendar).findViewById<TextView>(R.id.txt_date_calendar).text.toString()
                val mHourDernierRepas=requireView().findViewById<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
                val immat=requireView().findViewById<TextInputLayout>(R.id.edit_immat).editText?.text.toString()

                // The event itself is stamped with the current day in dd/MM/yyyy format,
                // independent of the picked date.
                val mDate=formatterDate(Calendar.getInstance())
                val camion_int=if(camionCheckVal)1 else 0
                val acheteur=requireView().findViewById<EditText>(R.id.edit_acheteur).text.toString()
                val nom=requireView().findViewById<TextInputLayout>(R.id.edit_nom).editText?.text.toString()
                val chauffeur=requireView().findViewById<TextInputLayout>(R.id.edit_chauffeur).editText?.text.toString()
                // Empty or non-digit weight text becomes 0, otherwise it is parsed as an Int. For
                // example, "450" gives 450 and "45.5" gives 0. The same total is written for every
                // animal.
                val poids_total= if(!requireView().findViewById<EditText>(R.id.editPoidsTotal).text.isNullOrEmpty()) {
                    if(TextUtils.isDigitsOnly(requireView().findViewById<EditText>(R.id.editPoidsTotal).text))
                        requireView().findViewById<EditText>(R.id.editPoidsTotal).text.toString().toInt()
                    else 0
                    }else 0

                // For each selected animal, an event is inserted, the animal is updated and it is
                // then deleted by its NID. The !! calls require non-null identifiers and fields,
                // and a null throws inside the loop after earlier animals were already processed.
                // An empty list writes nothing, but the button cannot be enabled in that state.
                for (animal in listAnimals.list) {
                    myDb.insertEvt(animal.getNID()!!,animal.getEID()!!,5,mDate,null,0,0,0,0,0,0,0,
                        0,0,0,poids_total,0,
                        0,null,null,immat,mDateDernierRepas, mHourDernierRepas,
                        camion_int,acheteur,nom,chauffeur,null,null,null,null,
                        0,0,null,0,0,0,
                        0,null,0,0,0,
                        0,0,0,0,0,0,0,
                        0,0,0,0,
                        null,null,null,0,"",1)

                    // Rewrites the animal with its current fields, with -1 in the position after
                    // the adoptive mother's NID.
                    myDb.updateAnimal(animal.getNID()!!,animal.getEID()!!,animal.getWkID()!!,animal.getSexe()!!,animal.getType()!!,animal.getDN()!!,
                        animal.getNID_Pere(),animal.getNID_Mere(),animal.getNID_Mere_Adoptive()
                        ,-1,animal.getFamille()!!,animal.getDernier_evt_repro(),animal.getStatut(),
                        animal.getDate_next(),animal.getParente()!!,animal.getVente(),animal.getMort(),1)

                    myDb.deleteAnimal(animal.getNID()!!)
                }
                // Cleared once the database has been written. Popping the back stack then returns
                // to the screen that opened this fragment.
                MobiPorcu.mSynchro = false
                findNavController().popBackStack()
            }
        })
    }
}
