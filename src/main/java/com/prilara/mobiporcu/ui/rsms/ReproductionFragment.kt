/*
 * Shows the reproduction screen for one animal: it lists the boars related to it with their
 * inbreeding coefficient, lets the user pick one, and records a reproduction event dated today.
 * onCreateView reads the animal argument, opens DatabaseHandler, fills the header and creates
 * listItems. onViewCreated then builds the list and the validate listener, so it relies on those
 * fields already being set. Row clicks in AdapterReproduction write selectedVerrat and
 * selectedTaux. The validate button reads both to choose between an alert and a direct save, then
 * insert or update the event and go back.
 */
package com.prilara.mobiporcu.ui.rsms

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.ParenteClass
import com.prilara.mobiporcu.R
import java.util.ArrayList
import java.util.Calendar

class ReproductionFragment : Fragment() {

    lateinit var animal:AnimalClass
    lateinit var listParente:ArrayList<ParenteClass>
    lateinit var myDb:DatabaseHandler
    lateinit var myAdapter : RecyclerView.Adapter<AdapterReproduction.MyViewHolder>
    /**
     * NID of the boar picked in the list; null means no row is selected, and it is also what gets
     * saved as nid_verrat.
     */
    var selectedVerrat : String? = null
    /**
     * Raw rate of the picked boar in thousandths, as read from ParenteClass.Taux. It starts at 0
     * and is set to -1 when the selection is cleared; either value stays below the 115 alert
     * threshold.
     */
    var selectedTaux: Int = 0
    /**
     * Holders collected by onBindViewHolder, used to clear every row's highlight when another boar
     * is picked. A holder is added again each time it is rebound, so the same one can appear more
     * than once.
     */
    lateinit var listItems : ArrayList<AdapterReproduction.MyViewHolder>

    // Méthode qui formate une date
    private fun formatterDate(date: Calendar): String {
        // Builds a dd/MM/yyyy string. For example, day 5 with Calendar.MONTH 2 gives "05/03/"
        // followed by the year.
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val dayOfmonth = date.get(Calendar.DAY_OF_MONTH)
        val formattedDayOfMonth =  String.format("%02d", dayOfmonth)
        val formattedMonth =  String.format("%02d", month+1) // mois commence a 0
        return  "$formattedDayOfMonth/$formattedMonth/$year"
    }

    /**
     * Must run before onViewCreated, which uses animal and myDb. The cast fails with an exception
     * if the "animal" argument is missing or of another type.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val myView = inflater.inflate(R.layout.fragment_reproduction, container, false)

        // recupere l'animal
        animal = arguments?.get("animal") as AnimalClass

        // instancie la database
        myDb = DatabaseHandler(requireContext(),MobiPorcu.dbVersion)

        // recupere les donnees header
        MobiPorcu.setHeaderFiche(animal,myView,myDb)

        // instancie la liste des item du recyclerview
        listItems = ArrayList()
        // At this point listItems is empty; it only fills once the RecyclerView binds rows.
        return myView
    }

    /**
     * The reproduction date is always today; the validate listener later reads it back from this
     * TextView, not from a Calendar.
     */
    fun initCalendar(){
        // recupere la date du jour
        val date = Calendar.getInstance() // now
        // affiche la date
        val txtDateCalendar : TextView = requireView().findViewById(R.id.txt_date_calendar)
        txtDateCalendar.text = formatterDate(date)
    }

    /**
     * Builds the menu, the date, the related-boar list and the validate listener; the adapter and
     * the listener share the fragment's selection fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // modifie le titre de l'actbar
        val appBarTitle : TextView = requireView().findViewById(R.id.appBarTitle)
        appBarTitle.text = "Mobiporcu - Reproduction"

        // recupere le context
        val cont = requireContext()

        // Wires the header icons through MobiPorcu, giving it the navigation action used by the
        // search icon.
        MobiPorcu.setOptionsMenu(cont, requireView().findViewById(R.id.img_bt), requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_reproductionFragment_to_gallerySearchFragment,myDb, requireActivity(), null)

        // affiche le calendrier sur la date du jour
        initCalendar()

        // recupere la liste des verrats apparentes a l'animal
        listParente = myDb.listAllVerratParente(animal.NID!!)

        // structure le recycler view
        val myLayoutManager =
            LinearLayoutManager(cont)
        // Each findViewById call here looks up the same RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.recyclerReproduction).layoutManager =
            myLayoutManager

        // cree l'adapteur et le passe au layout
        myAdapter = AdapterReproduction(
            listParente,
            cont
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerReproduction).adapter = myAdapter

        // ecouteur du bouton valider
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // recupere la date dans le textview
            val datReproduction = requireView().findViewById<TextView>(R.id.txt_date_calendar).text.toString()
            // 115 is the same limit the list uses for orange: a rate of 150 shows as 0.150 in
            // orange, and validating it opens this alert first. A rate of 115 or less saves
            // directly.
            if (selectedTaux > 115)
            {
                // The event is only written if the user presses OK; Annuler closes the dialog and
                // nothing is saved.
                val builder = AlertDialog.Builder(cont)
                builder.setTitle("Alerte")
                builder.setMessage("Le taux de reproduction n'est pas recommandé")

                builder.setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, _ ->
                        if (myDb.checkEvtReproduction(animal.NID!!, 16, datReproduction) == null)
                            // Event code 16 is looked up for this animal on this date. If none
                            // exists it is inserted, otherwise the existing one is updated, so
                            // validating twice on the same day keeps a single event.
                            myDb.insertEvt(
                                animal.NID!!,
                                animal.EID!!,
                                16,
                                datReproduction,
                                null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                nid_verrat = selectedVerrat,
                                null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0,
                                0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0, "", 1
                            )
                        else
                            myDb.updateEvt(
                                animal.NID!!,
                                animal.EID!!,
                                16,
                                datReproduction,
                                nid_verrat = selectedVerrat,
                                commentaire = "",
                                to_update = 1
                            )
                        // Clearing mSynchro marks that local data has changed since the last
                        // synchro, then the screen returns to the previous fragment.
                        MobiPorcu.mSynchro = false
                        findNavController().popBackStack()
                        dialog.dismiss()
                    })
                builder.setNegativeButton("Annuler",
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                    })
                val alert = builder.create()
                alert.show()
            }
            else
            {
                // Same insert-or-update path as the OK button, used when the rate is within the
                // limit.
                if (myDb.checkEvtReproduction(animal.NID!!, 16, datReproduction) == null)
                    myDb.insertEvt(
                        animal.NID!!,
                        animal.EID!!,
                        16,
                        datReproduction,
                        null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        nid_verrat = selectedVerrat,
                        null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0,
                        0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0, "", 1
                    )
                else
                    myDb.updateEvt(
                        animal.NID!!,
                        animal.EID!!,
                        16,
                        datReproduction,
                        nid_verrat = selectedVerrat,
                        commentaire = "",
                        to_update = 1
                    )
                MobiPorcu.mSynchro = false
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Lists the ParenteClass rows and handles selection. Only one boar can be selected at a time,
     * and the selection is stored in the outer fragment's fields.
     */
    inner class AdapterReproduction(
        private val items: ArrayList<ParenteClass>,
        val context: Context
    ) :
        RecyclerView.Adapter<AdapterReproduction.MyViewHolder>() {

        inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

            /**
             * pos is not used; colour and click handling come only from data.
             */
            fun setData(data: ParenteClass, pos: Int){

                // ajout la valeur dans le textview
                itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text = data.WkID_Verrat
                // taux is stored in thousandths. For example, 250 becomes 0.250, shown with three
                // decimals and coloured red because it is above 0.2.
                val valCoeff = (data.Taux.toFloat()/1000)
                itemView.findViewById<TextView>(R.id.txtCoeff).text = String.format("%.3f",valCoeff)
                // A recycled row takes the highlight of the boar it now shows, not of its last one.
                itemView.background = if (data.NID_Verrat == selectedVerrat) ContextCompat.getDrawable(context, R.drawable.btn_mobiporc_white) else null

                // selectionne le couleur selon le coeff de consanguinite
                if (valCoeff > 0.2)
                {
                    itemView.findViewById<TextView>(R.id.txtCoeff).setTextColor(ContextCompat.getColor(
                        context, R.color.colorRed))
                }
                else if (valCoeff <= 0.2 && valCoeff > 0.115)
                {
                    itemView.findViewById<TextView>(R.id.txtCoeff).setTextColor(ContextCompat.getColor(
                        context, R.color.colorOrange))
                }
                else
                {
                    itemView.findViewById<TextView>(R.id.txtCoeff).setTextColor(ContextCompat.getColor(
                        context, R.color.colorPrimaryDark))
                }

                // ecouteur
                itemView.setOnClickListener {
                    // A click has three cases: nothing selected, so select this row and enable
                    // validate; another row selected, so move the highlight and selection here;
                    // this row selected, so clear it and disable validate.
                    if (selectedVerrat == null) // si aucun element selectionner
                    {
                        // Throws if the row has no NID_Verrat.
                        selectedVerrat = data.NID_Verrat!!
                        selectedTaux = data.Taux

                        // Changer la couleur de l'item selectionne
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            // From API 16 (JELLY_BEAN) the highlight uses a drawable; older
                            // versions use a grey colour.
                            itemView.background= ContextCompat.getDrawable(context, R.drawable.btn_mobiporc_white);
                        else
                            itemView.setBackgroundColor(ContextCompat.getColor(
                                context, R.color.colorGreySelected))

                        // active le bouton
                        requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                        requireView().findViewById<Button>(R.id.btn_valider).isEnabled =true
                    }
                    else if (selectedVerrat != data.NID_Verrat!!) // si l'element ne fait pas parti de celui selectionne
                    {
                        // reinitialise les lignes
                        for (item in listItems)
                        {
                            // Clears every collected row, including this one, before this row is
                            // highlighted again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                item.itemView.background = null;
                            else
                                item.itemView.setBackgroundColor(ContextCompat.getColor(
                                    context, R.color.white))
                        }

                        // Changer la couleur
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            itemView.background= ContextCompat.getDrawable(context, R.drawable.btn_mobiporc_white);
                        else
                            itemView.setBackgroundColor(ContextCompat.getColor(
                                context, R.color.colorGreySelected))

                        // recupere le verrat et le taux
                        selectedVerrat = data.NID_Verrat!!
                        selectedTaux = data.Taux

                    }
                    else // si l'element a enlever fait parti de celui selectionne
                    {
                        // vide la variable de saves
                        selectedVerrat = null
                        // -1 keeps the rate under the alert threshold until another row is picked.
                        selectedTaux = -1

                        // reinitialise la ligne selectionne degrise le bouton
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            itemView.background = null;
                        else
                            itemView.setBackgroundColor(ContextCompat.getColor(
                                context, R.color.white))
                        // Validate stays disabled until a row is selected again.
                        requireView().findViewById<Button>(R.id.btn_valider).isClickable = false
                        requireView().findViewById<Button>(R.id.btn_valider).isEnabled =false
                    }
                }
            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_reproduction,parent,false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = items[position]
            holder.setData(data,position)
            // Records the holder so a later selection can reset its background.
            listItems.add(holder)
        }
        override fun getItemCount(): Int {
            return items.size
        }
    }
}
