/*
 * Records an adoption: the animal passed in the fragment arguments receives a piglet picked by a
 * Bluetooth read, by a wkID search or from a list when several animals match. Every selection path
 * sets porcelet, shows its wkID and enables btn_valider. Validation reads the date row and the
 * comment, inserts an event, rewrites the piglet's record, stops Bluetooth and returns to the
 * previous screen. myDb is opened in onCreateView and used by every later handler, so
 * onViewCreated and the listeners depend on it having run first.
 */
package com.prilara.mobiporcu.ui.gestion

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.animal_dialog.view.*
import kotlinx.android.synthetic.main.animal_list_dialog.view.*
import kotlinx.android.synthetic.main.fragment_adoption.view.*
import kotlinx.android.synthetic.main.item_info_nbgr.view.*

import java.util.Calendar

class AdoptionFragment : Fragment() {
    lateinit var myDb: DatabaseHandler
    /**
     * The adopting animal, taken from the "animal" argument; its header is displayed and its
     * values are written onto the chosen piglet at validation.
     */
    lateinit var animal : AnimalClass
    /**
     * Set only by the three selection paths (Bluetooth read, single search match, list row click);
     * reading it before one of them runs throws, since it is lateinit.
     */
    lateinit var porcelet : AnimalClass
    lateinit var myView : View


    /**
     * Callback handed to BluetoothService and to the options menu; the received text is used as
     * the key for myDb.getAnimal.
     */
    fun receiveBtMsg(data: String) {
        Log.i("Home", data)
        // The lookup runs on the thread that delivered the message; only the view updates below
        // are posted to the UI thread, where views may be touched.
        val animalInfo = myDb.getAnimal(data)
        // Mise à jour de l'IHM sous le controle du thread propre de l'activité
        requireActivity().runOnUiThread(Runnable {
            when(animalInfo)
            {
                // No matching animal: the error is shown in red, validation waits for another
                // piglet, and a fresh BluetoothService is started so the next read reaches this
                // method again.
                null ->  {
                    requireView().txt_wkid.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark))
                    requireView().txt_wkid.text = "Erreur : Porcelet non présent"
                    requireView().btn_valider.isEnabled = false
                    requireView().btn_valider.isClickable = false
                    Log.i("CREATE","Adoption erreur")
                    // Restart listening
                    BluetoothService(requireContext(), ::receiveBtMsg, requireView().img_bt).createService()
                }
                else ->
                {
                    porcelet = animalInfo
                    requireView().txt_wkid.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
                    requireView().txt_wkid.text = porcelet.WkID
                    // Same rule as the other selection paths: validation is enabled only when the
                    // piglet has a non-empty wkID, so a record with a null or blank wkID leaves
                    // the button disabled.
                    if (requireView().txt_wkid.text.isNullOrEmpty()== false) {
                        requireView().btn_valider.isEnabled = true
                        requireView().btn_valider.isClickable = true
                    }
                }
            }
        })
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_adoption, container, false)
        // The fragment needs an "animal" argument; the cast throws if it is absent or of another
        // type.
        animal = arguments?.get("animal") as AnimalClass
        // Ouverture de la base de données
        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, myView, myDb)
        // Bouton de validation désactivé tant qu'aucun porcelet n'est sélectionné
        myView.btn_valider.isClickable = false
        // Keeping it disabled until a selection guarantees porcelet is initialized before the
        // validation handler reads it.
        myView.btn_valider.isEnabled = false
        return myView
    }

    /**
     * Builds a dd/MM/yyyy string by hand; Calendar.MONTH is zero-based, hence the +1.
     */
    private fun formatterDate(date: Calendar): String{

        var dateString: String?
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val dayFormatter = String.format("%02d", day)
        // Example: day 5 with Calendar.MONTH 2 gives "05" and "03", so the text reads 05/03/
        // followed by the four-digit year.
        val monthFormatter = String.format("%02d", month +1)

        dateString = "$dayFormatter/$monthFormatter/$year"

        return dateString
    }

    /**
     * Drives the date row of the included calendar layout: it starts at today, steps one day at a
     * time with the minus and plus buttons or jumps via a picker dialog, and writes the result
     * into txt_date_calendar, which the validation handler later reads as the event date.
     */
    fun initCalendar(myCalendarView: View){
        //Initialise la variable qui contient la date
        val date = Calendar.getInstance()
        // Captured once with the current time of day; date.set below keeps those time fields, so
        // stepping back to today makes date.time equal to today and hides btn_more.
        val today = date.time
        //Initialise des variables qui receverons les dates de madification du calendrier
        var year: Int = date.get(Calendar.YEAR)
        // year and month change only through the picker; the step buttons move day alone and rely
        // on Calendar's default lenient mode to roll over, e.g. day 1 minus one gives day 0, which
        // resolves to the last day of the previous month.
        var month: Int = date.get(Calendar.MONTH)
        var day: Int = date.get(Calendar.DAY_OF_MONTH)

        //Assigne la date du jour au champ texte de l'interface
        myCalendarView.txt_date_calendar.text = formatterDate(date)


        //bouton qui décrémente de un jour
        myCalendarView.btn_less.setOnClickListener { view ->
            day--
            date.set(year, month, day)
            // Any step back leaves the date before today, so moving forward is allowed again.
            myCalendarView.btn_more.visibility = View.VISIBLE
            myCalendarView.txt_date_calendar.text = formatterDate(date)
        }

        //bouton qui incrémente de un jour jusqu'à la date d'aujuord'hui
        myCalendarView.btn_more.setOnClickListener { view ->
            day++
            date.set(year, month, day)
            // Stops the user from stepping past the current day, as the picker does with maxDate.
            if(date.time >= today){
                myCalendarView.btn_more.visibility = View.INVISIBLE
            }
            myCalendarView.txt_date_calendar.text = formatterDate(date)
        }

        //Pour les versions inférieures à la version 26 on rend invisible le bouton
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // The picker button is hidden below API 26 (Android O); the step buttons stay usable
            // there.
            myCalendarView.btn_calendar.visibility = View.INVISIBLE
        }

        //affiche le dialog pour ouvrir le calendrier avec une limitation à la date du jour
        myCalendarView.btn_calendar.setOnClickListener { view ->
            val myDialog = AlertDialog.Builder(requireContext())
            val myDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_calendar, null)
            myDialogView.findViewById<CalendarView>(R.id.calendarView).maxDate = System.currentTimeMillis()
            // Only a change of selection updates the captured values; validating without touching
            // the picker reapplies the current year, month and day.
            myDialogView.findViewById<CalendarView>(R.id.calendarView).setOnDateChangeListener { view, dateYear, dateMonth, dateDay ->

                year = dateYear
                month = dateMonth
                day = dateDay

            }

            myDialog.setView(myDialogView)
            // The picked values go into the shared date, so the step buttons continue from the
            // chosen day.
            myDialog.setPositiveButton("Valider") { dialog, which ->

                date.set(year, month, day)
                requireView().calendar.txt_date_calendar.text = formatterDate(date)
                myCalendarView.btn_more.visibility = if (date.time < today) View.VISIBLE else View.INVISIBLE
                dialog.dismiss()
            }.setNegativeButton("Annuler"){ dialog, which ->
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

    /**
     * Looks up animals by the wkID typed in the dialog and branches on how many records match.
     */
    private fun dialogAddAnimal() {
        //AlertDialog
        val mDialogView = LayoutInflater.from(context).inflate(R.layout.animal_dialog, null)
        //AlertDialogBuilder
        val mBuilder = AlertDialog.Builder(requireContext())
            .setView(mDialogView)
            .setTitle("Ajout d'un animal")
            .setPositiveButton("Valider") { dialogInterface, i ->
                val animalList = myDb.getAnimalByWkID(mDialogView.editWkid.text.toString())
                // No match: only a toast is shown and the current selection is left unchanged.
                if(animalList.size == 0){
                    Toast.makeText(context, "Erreur: Animal non trouvé", Toast.LENGTH_LONG).show()
                }
                else if (animalList.size > 1){
                    // Several animals share this wkID, so a second dialog lists them; the dialog
                    // is handed to the adapter so a row click can close it.
                    val newDialogView = LayoutInflater.from(context).inflate(R.layout.animal_list_dialog, null)
                    val newBuilder = AlertDialog.Builder(requireContext())
                        .setView(newDialogView)
                        .setTitle("Ajout d'un animal")
                    val newDialog = newBuilder.create()
                    val listAdapter = ListAnimalAdapter(requireContext(), animalList, newDialog)
                    newDialogView.recyclerListDialog.layoutManager = LinearLayoutManager(requireContext())
                    newDialogView.recyclerListDialog.adapter = listAdapter
                    newDialog.show()
                }
                else{
                    // Exactly one match is selected directly, without a list.
                    porcelet = animalList[0]
                    requireView().txt_wkid.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
                    requireView().txt_wkid.text = porcelet.WkID
                    if (requireView().txt_wkid.text.isNullOrEmpty()== false) {
                        requireView().btn_valider.isEnabled = true
                        requireView().btn_valider.isClickable = true
                    }
                }
            }

        //show dialog
        val mAlertDialog = mBuilder.create()
        mAlertDialog.show()

    }

    /**
     * Inner class so a row click can assign the fragment's porcelet and reach its views.
     */
    inner class ListAnimalAdapter constructor(private val context: Context, private var arrayOfData : ArrayList<AnimalClass>, private val newDialog: AlertDialog): RecyclerView.Adapter<ListAnimalAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_info_nbgr, parent,false)
            return MyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return arrayOfData.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
            fun setText(data : AnimalClass){
                // Each type letter maps to its own pig drawable loaded with Picasso; any other
                // letter loads no image.
                when (data.Type) {
                    "C" -> Picasso.get()
                        .load(R.drawable.pig_c)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "H" -> Picasso.get()
                        .load(R.drawable.pig_h)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "T"->Picasso.get()
                        .load(R.drawable.pig_t)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "V"->Picasso.get()
                        .load(R.drawable.pig_v)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "X"-> Picasso.get()
                        .load(R.drawable.pig_x)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "O"->Picasso.get()
                        .load(R.drawable.pig_o)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "P"->Picasso.get()
                        .load(R.drawable.pig_p)
                        .into(itemView.findViewById<ImageView>(R.id.img_animal))
                }

                itemView.txtNID.text = data.NID
                itemView.txtWKID.text = data.WkID
                itemView.txtDate.text = data.DN.toString()
                // The img_boucle icon is shown only when the animal has a non-empty eid.
                if ( data.EID.isNullOrEmpty()) {
                    itemView.img_boucle.visibility = View.GONE
                }
                else {
                    itemView.img_boucle.visibility = View.VISIBLE
                }

                //Pour cliquer sur chaque item dans la cardview
                itemView.cardViewAnimal.setOnClickListener { view ->
                    porcelet = data
                    // Same selection steps as the search and Bluetooth paths, followed by closing
                    // the list dialog.
                    requireView().txt_wkid.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    requireView().txt_wkid.text = porcelet.WkID
                    if (requireView().txt_wkid.text.isNullOrEmpty()== false) {
                        requireView().btn_valider.isEnabled = true
                        requireView().btn_valider.isClickable = true
                    }
                    newDialog.dismiss()
                }
                // Rows whose mort equals 1 get the grisMort background.
                if(data.Mort == 1) {
                    itemView.cardViewAnimal.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grisMort))
                }
            }

            }

        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Gestion évènements de la bar de menu
        requireView().appBarTitle.text = "Mobiporcu - Adoption"
        // Wires the header icons; receiveBtMsg is passed so Bluetooth reads started from the menu
        // are delivered to this fragment.
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().img_bt,
            requireView().img_synchro,
            requireView().img_search,
            requireView().img_home,
            findNavController(),
            R.id.action_adoptionFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            ::receiveBtMsg
        )
        val calendar = requireView().calendar
        initCalendar(calendar)

        // Event type identifier, passed as the third argument of insertEvt.
        val idEvt = 14

        requireView().search_button.setOnClickListener{
            dialogAddAnimal()
        }

        requireView().btn_valider.setOnClickListener {
            val dateEvt = requireView().calendar.txt_date_calendar.text.toString()
            // Records the event on the adopting animal: its nid and eid, the type above, the date
            // text from the calendar row, porcelet.NID in its slot and the comment text; every
            // other positional slot gets 0 or null.
            myDb.insertEvt(animal.NID!!, animal.EID!!,idEvt,dateEvt,null,0,0,0,0,0,0,0,0,0,0,0,0,0,null,porcelet.NID!!,null,null,null,0,null,null,null,null,null,null,null,0,0, null, 0,0,0,0,null,0,0,0,0,0,0,0,0,0,0,0,0,0,0,null,null,null,0,requireView().commentaire_txt.editText?.text.toString(), 1 )
            // The piglet keeps its own nid, eid, wkID, sexe, type, dn and parent ids, while
            // animal.NID and the location, famille, reproduction, status, next date, parente,
            // vente and mort values come from the adopting animal. Each !! throws if that field is
            // null.
            myDb.updateAnimal(porcelet.NID!!, porcelet.EID!!, porcelet.WkID!!, porcelet.Sexe!!, porcelet.Type!!, porcelet.DN!!, porcelet.NID_Pere, porcelet.NID_Mere, animal.NID,
                animal.ID_Lieu, animal.Famille!!, animal.Dernier_evt_repro, animal.Statut, animal.Date_next, animal.Parente!!, animal.Vente, animal.Mort, 1)

            // Sync and listening flags are cleared and the Bluetooth service purged before
            // returning to the previous screen.
            MobiPorcu.mSynchro = false
            MobiPorcu.mIsListening = false
            BluetoothService(requireContext(), ::receiveBtMsg, requireView().img_bt).purgeBt()
                findNavController().popBackStack()
        }

        // Redémarrage automatique de la lecture BT
        if (MobiPorcu.mIsConnected){
            // Reading restarts only when a Bluetooth connection already exists; the new service is
            // bound to receiveBtMsg and the img_bt icon.
            MobiPorcu.mIsListening = false
            MobiPorcu.mIsListening = true
            Log.i("CREATE","Adoption")
            BluetoothService(requireContext(), ::receiveBtMsg, requireView().img_bt).createService()
        }
    }
}
