/*
 * Drives the piglet identification step after a sow's latest farrowing. It loads the last service,
 * the last farrowing and the sow's boars from DatabaseHandler, then shows the service boar with
 * its line and a colour-coded rate, and lists the piglets from that farrowing. A counter holds the
 * expected weaned count. While that count differs from the number already identified, the main
 * button calls nextScreen, which opens one of two identification screens; once the two match,
 * validateScreen records the event and leaves. The click handlers read fields that onViewCreated
 * sets only in its valid-farrowing branch, so they are attached only in that branch.
 */
package com.prilara.mobiporcu.ui.rsms

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import java.util.Calendar

/**
 * The fragment instance keeps its fields while its view is destroyed and rebuilt on return from
 * the back stack. This is how wentToIdentifieScreen and nbSelected carry over from nextScreen to the
 * next onViewCreated.
 */
class IdentificationFragment : Fragment() {

    lateinit var animal: AnimalClass
    lateinit var myDb: DatabaseHandler
    lateinit var selectedVerratNid: String
    lateinit var mDateMiseBas: String
    /**
     * Set by nextScreen only when no piglet was identified yet and never reset here. When the view
     * is rebuilt it restores the saved counter and blocks the back button.
     */
    var wentToIdentifieScreen = false
    var nbIdentifie: Int = 0
    /**
     * Counter value saved by nextScreen, starting at 5. When the view is built, it is compared
     * with nbIdentifie to choose between Suivant and Valider.
     */
    var nbSelected: Int = 5

    /**
     * Builds a dd/MM/yyyy string. Calendar.MONTH counts from zero, hence the +1: MONTH 2 with day
     * 5 gives 05/03/ followed by the year.
     */
    private fun formatterDate(date: Calendar): String {
        val year = date.get(Calendar.YEAR)
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)

        val strDay = String.format("%02d", day)
        val strMonth = String.format("%02d", month + 1)

        return "$strDay/$strMonth/$year"
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_identification, container, false)
        // The "animal" argument must be present and be an AnimalClass, otherwise the cast throws.
        animal = arguments?.get("animal") as AnimalClass
        // This handler is opened once per view and is reused by every later query, insert and
        // delete in the fragment.
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        MobiPorcu.setHeaderFiche(animal, view, myDb)
        return view
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // titre de la page
        val coeffVerrat: Float

        val appBarTitle: TextView = requireView().findViewById(R.id.appBarTitle)
        appBarTitle.text = "Mobiporcu - Identification"
        // Logos annexes
        val btBtn: ImageView = requireView().findViewById(R.id.img_bt)
        val synchroBtn: ImageView = requireView().findViewById(R.id.img_synchro)
        val searchBtn: ImageView = requireView().findViewById(R.id.img_search)
        val homeBtn: ImageView = requireView().findViewById(R.id.img_home)
        MobiPorcu.setOptionsMenu(
            context!!,
            btBtn,
            synchroBtn,
            searchBtn,
            homeBtn,
            findNavController(),
            R.id.action_identificationFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            null
        )
        // on récupère la saillie
        var detailSaillie = myDb.getLastEvtSaillie(animal.NID!!)
        // on récupère la mise-bas
        val detailMiseBas = myDb.getLastEvtDateMiseBas(animal.NID!!)
        // on récupère les verrats
        val listVerrats = myDb.listAllVerratParente(animal.NID!!)
        // on commence les tests d'intégrité : mise-bas validée
        val lastEvtMB = myDb.getLastEvtDateMiseBas(animal.NID!!)
        // The screen is built only when the last reproduction code is 9 and a farrowing date
        // exists. Otherwise the else branch shows a toast and goes back.
        if (animal.Dernier_evt_repro == 9 && lastEvtMB.Date_evt != null) {
            // A service dated after the farrowing belongs to the next cycle, so the previous
            // service (offset 1) is used instead. Both timestamps must be non-null.
            if (detailSaillie.second.Date_evt_ts!! > lastEvtMB.Date_evt_ts!!) {
                // on doit récupérer l'évènement de saillie moins 1, le plus récent
                detailSaillie = myDb.getLastEvtSaillie(animal.NID!!, 1)
            }
            // The service boar is looked up by NID in the sow's boar list. A result of -1 means
            // the service's boar is not listed.
            val indexOfFirst = listVerrats.indexOfFirst { it.NID_Verrat == detailSaillie.second.NID_Verrat }
            if (indexOfFirst == -1) {
                // on informe qu'on ne retrouve pas le verrat dans les saillies
                Toast.makeText(
                    context,
                    "Saillie non détectée ! Contactez un administrateur",
                    Toast.LENGTH_LONG
                ).show()
                findNavController().popBackStack()
                // The return matters: without it the rest of the method would run with
                // selectedVerratNid and mDateMiseBas unassigned.
                return
            }
            // on retient le verrat de la saillie
            selectedVerratNid = listVerrats[indexOfFirst].NID_Verrat!!
            // Appends the boar's wkID to the label text that comes from the layout.
            requireView().findViewById<TextView>(R.id.txt_verrat).text =
                requireView().findViewById<TextView>(R.id.txt_verrat).text.toString() + " " + listVerrats[indexOfFirst].WkID_Verrat
            // On ajoute la race du verrat si elle existe
            val verrat: AnimalClass = myDb.getAnimalNid(listVerrats[indexOfFirst].NID_Verrat!!)!!
            if (verrat.Famille != null && verrat.Famille != "") {
                requireView().findViewById<TextView>(R.id.lignee_verrat).text =
                    requireView().findViewById<TextView>(R.id.lignee_verrat).text.toString() + " " + verrat.Famille
            } else {
                // Without a famille the whole label is cleared, including its layout prefix.
                requireView().findViewById<TextView>(R.id.lignee_verrat).text =
                    ""
            }
            // taux is stored in thousandths. For example, 250 gives 0.250 (red), 150 gives 0.150
            // (orange), and 100 gives 0.100 (primary dark).
            coeffVerrat = listVerrats[indexOfFirst].Taux.toFloat() / 1000
            requireView().findViewById<TextView>(R.id.repro_verrat).text =
                String.format("%.3f", coeffVerrat)
            if (coeffVerrat > 0.200) {
                requireView().findViewById<TextView>(R.id.repro_verrat)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorRed))
            } else if (coeffVerrat <= 0.200 && coeffVerrat > 0.115) {
                requireView().findViewById<TextView>(R.id.repro_verrat)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorOrange))
            } else {
                requireView().findViewById<TextView>(R.id.repro_verrat)
                    .setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            }
            // on récupère le nombre d'animaux identifiés
            nbIdentifie = myDb.getNbrIdentifie(animal.NID!!, detailMiseBas.Date_evt!!)
            // Kept in a field because the adapter callback and nextScreen both need the farrowing
            // date later.
            mDateMiseBas = detailMiseBas.Date_evt!!
            requireView().findViewById<TextView>(R.id.txt_nb_identifie).text =
                "$nbIdentifie animaux identifié(s)"
            // On return from an identification screen, puts back the counter value that nextScreen
            // saved.
            if (wentToIdentifieScreen) {
                requireView().findViewById<EditText>(R.id.txt_nb_selected).setText(nbSelected.toString())
            }
            // The main button's label and action must always follow the comparison between the
            // counter and the identified count. The counter listeners below re-apply the same
            // rule.
            if (nbSelected != nbIdentifie) {
                if (wentToIdentifieScreen) {
                    val onBackPressedCallback = object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            Toast.makeText(
                                this@IdentificationFragment.context,
                                "Impossible de revenir en arrière\nsans avoir effectué toutes les identifications",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    // The callback is tied to this fragment's lifecycle, so it stops blocking the
                    // back button when the fragment is destroyed. It is added again on each view
                    // creation while the condition holds.
                    requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
                }
                requireView().findViewById<Button>(R.id.btn_valider).text = "Suivant"
                requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                    nextScreen()
                }
            } else {
                requireView().findViewById<Button>(R.id.btn_valider).text = "Valider"
                requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                    validateScreen()
                }
            }

            // on instancie la liste des porcelets ----------
            val recyclerView = view.findViewById<RecyclerView>(R.id.rv_porcelets)
            // On créé le tableau :
            val listPorcelets = myDb.listPorceletsLastMiseBas(animal.NID!!, mDateMiseBas)

            // The adapter gets its own copy of listPorcelets, so removals through the adapter leave
            // listPorcelets unchanged. The callback runs for a piglet action. For a piglet with an NID
            // it records a tag and deletes the animal, and in every case it then refreshes the
            // count and switches the button to Suivant.
            val adapter = PorceletAdapter(mutableListOf<AnimalClass>().apply { addAll(listPorcelets) }) { porcelet, _ ->
                if (porcelet.NID != null) {
                    // on insère la boucle de l'animal en question
                    // numéro de plaque : millésime * 1000 + rang de la série de 25 boucles
                    val numMillesime = (animal.NID!!.substring(9, 11).toInt()) * 1000
                    // The plate number is taken from the sow's NID. Characters 9–10 times 1000,
                    // plus the 25-tag series rank from characters 11–15. For example, "23" and
                    // "00051" give 23000 + 1 + 50/25 = 23003.
                    val numPlaque = numMillesime +
                            (1 + (((animal.NID!!.substring(11, 16).toInt()) - 1) / 25))
                    // The tag is inserted before the animal is deleted, while the porcelet NID is
                    // still valid in the database.
                    myDb.insertBoucle(porcelet.NID!!, numPlaque)
                    // et on supprime l'animal ...
                    myDb.deleteAnimal(porcelet.NID!!)
                }
                // on actualise le nombre de porcelets identifiés...
                nbIdentifie = myDb.getNbrIdentifie(animal.NID!!, mDateMiseBas)
                requireView().findViewById<TextView>(R.id.txt_nb_identifie).text =
                    "$nbIdentifie animaux identifié(s)"
                // After any piglet action the button goes to Suivant, whatever the counter shows.
                // Valider comes back only through the counter buttons.
                requireView().findViewById<Button>(R.id.btn_valider).text =
                    "Suivant"
                requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                    nextScreen()
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            // listener pour swip
            val simpleCallback = object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                // Drag flags are 0 and onMove returns false, so rows can only be swiped, never
                // reordered.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                // A swipe in either direction removes the row from the adapter only. Nothing is
                // written to the database here.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.adapterPosition
                    adapter.removeAt(position)
                }
            }
            val itemTouchHelper = ItemTouchHelper(simpleCallback)
            itemTouchHelper.attachToRecyclerView(recyclerView)

            // listener compteur
            requireView().findViewById<View>(R.id.nb_sevres)
                .findViewById<Button>(R.id.btn_nb_less).setOnClickListener {
                    // The counter is read back from the EditText on each click, so a value typed
                    // by hand is used as the starting point; an empty or non-numeric one counts as 0.
                    var nbSaveSevres = requireView().findViewById<EditText>(R.id.txt_nb_selected).text
                        .toString().toIntOrNull() ?: 0
                    // The counter never goes below 1. The more button below caps it at 99.
                    if (nbSaveSevres > 1) {
                        nbSaveSevres--
                    }
                    requireView().findViewById<EditText>(R.id.txt_nb_selected)
                        .setText(nbSaveSevres.toString())
                    // Re-applies the Suivant/Valider rule to the new counter value.
                    if (nbSaveSevres != nbIdentifie) {
                        requireView().findViewById<Button>(R.id.btn_valider).text =
                            "Suivant"
                        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                            nextScreen()
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.btn_valider).text =
                            "Valider"
                        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                            validateScreen()
                        }
                    }
                }
            requireView().findViewById<View>(R.id.nb_sevres)
                .findViewById<Button>(R.id.btn_nb_more).setOnClickListener {
                    var nbSaveSevres = requireView().findViewById<EditText>(R.id.txt_nb_selected).text
                        .toString().toIntOrNull() ?: 0
                    // The upper limit is 99, mirroring the lower limit of 1 on the less button.
                    if (nbSaveSevres < 99) {
                        nbSaveSevres++
                    }
                    requireView().findViewById<EditText>(R.id.txt_nb_selected)
                        .setText(nbSaveSevres.toString())
                    // Same Suivant/Valider rule as the less button, applied after the increment.
                    if (nbSaveSevres != nbIdentifie) {
                        requireView().findViewById<Button>(R.id.btn_valider).text =
                            "Suivant"
                        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                            nextScreen()
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.btn_valider).text =
                            "Valider"
                        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
                            validateScreen()
                        }
                    }
                }
        } else {
            // on informe qu'on ne retrouve pas la mise-bas
            Toast.makeText(
                context,
                "Aucune mise bas détectée !",
                Toast.LENGTH_LONG
            ).show()
            findNavController().popBackStack()
        }
    }

    /**
     * Reached only when the counter equals the identified count. It records event type 17 for the
     * sow, with today's date and nbIdentifie as the count and synchro set to 1, then leaves the
     * screen.
     */
    fun validateScreen() {
        // on valide car le nombre d'animaux identifié est égal au nombre d'animaux sevrés
        val date = Calendar.getInstance()
        val dateString: String = formatterDate(date)
        // The date comes from formatterDate, so it is stored as dd/MM/yyyy.
        myDb.insertEvt(
            animal.NID!!,
            animal.EID!!,
            17,
            dateString,
            null,
            nbIdentifie,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0,
            0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0,
            commentaire = "",
            to_update = 1
        )
        findNavController().popBackStack()
    }

    /**
     * Saves the counter into nbSelected before leaving, so the rebuilt view can restore it. It
     * then asks which identification screen to open.
     */
    fun nextScreen() {
        // on atterrit sur l'interface d'identification
        val nbSaveSevres = requireView().findViewById<View>(R.id.nb_sevres)
            .findViewById<EditText>(R.id.txt_nb_selected).text
            .toString().toIntOrNull() ?: 0
        nbSelected = nbSaveSevres
        // Both dialog choices send the same bundle: the sow, the service boar's NID, the farrowing
        // date, the expected count and the identified count.
        val myBundle = bundleOf(
            "animal" to animal,
            "pere" to selectedVerratNid,
            "dateMiseBas" to mDateMiseBas,
            "nbSaveSevres" to nbSaveSevres,
            "nbSevres" to nbIdentifie
        )
        // Only a first visit with nothing identified arms the restore and back-blocking behaviour
        // for when the view is rebuilt.
        if (nbIdentifie == 0) {
            wentToIdentifieScreen = true
        }
        // dialogue alerte pour identifier avec ou sans électronique
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("Identification")
        builder.setMessage("Comment voulez-vous identifier les porcelets ?")
        // Both choices navigate with the same bundle and differ only in the destination action.
        builder.setPositiveButton("Avec électronique",
            DialogInterface.OnClickListener { dialog, which ->
                findNavController().navigate(
                    R.id.action_identificationFragment_to_identifieFragment,
                    myBundle
                )
                dialog.dismiss()
            }).setNegativeButton("Sans électronique") { dialog, _ ->
            findNavController().navigate(
                R.id.action_identificationFragment_to_identifieNoBtFragment,
                myBundle
            )
            dialog.dismiss()
        }
        // The dialog cannot be cancelled, so the user must pick one of the two identification
        // modes.
        builder.setCancelable(false)
        val alert = builder.create()

        // Show the alert
        alert.show()
    }
}
