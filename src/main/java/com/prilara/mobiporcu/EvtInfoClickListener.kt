/*
 * Shows a pop-up describing one event from an animal's event list when its row is tapped. The
 * click handler inflates a dialog layout with three label/value rows, fills them according to the
 * event type code, and hides rows that type does not use. Lookups go through the holder's adapter:
 * its context, its boar list for mating events, its location list, and its host fragment for
 * navigation. Only type 2 reveals an update button, which navigates to the mating screen with the
 * animal and event. The dialog is created before it is filled and shown only at the very end.
 */
package com.prilara.mobiporcu

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

/**
 * Listener bound to one row: the holder reaches the adapter's context, lookup arrays and fragment,
 * and evt is the event whose details the dialog will display.
 */
class EvtInfoClickListener (private val holder: FicheAnimalFragment.EvtsAdapter.MyViewHolder, private val evt: EvtClass) : View.OnClickListener {
    /**
     * The clicked view is ignored; every click builds a new dialog from scratch, so visibility
     * changes made for one event never carry over to the next.
     */
    override fun onClick(view: View?) {
        // Inflated with no parent because the AlertDialog hosts the view; all later findViewById
        // calls search this freshly inflated tree.
        val mDialogView = LayoutInflater.from(holder.adapter.context).inflate(R.layout.dialog_info_evt, null)
        val builder = AlertDialog.Builder(holder.adapter.context)

        builder.setView(mDialogView)

        // The only built-in button just closes the dialog; it makes no changes to the event.
        builder.setPositiveButton("Fermer") { dialogInterface, _ -> dialogInterface.dismiss() }

        // The dialog is created before the rows are filled so the update button's listener in type
        // 2 can capture it and dismiss it after navigating.
        val dialog =  builder.create()

        // Each type code picks which fields fill the three rows; 5 and 6 share a layout, as do 10
        // and 11, and any code not listed, such as 16, falls through to the else branch.
        when (evt.ID_Type_evt) {
            1 -> {
                // Type 1 only fills the first row, with the comment in place of the date; rows two
                // and three keep whatever the layout defines.
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Commentaire
            }
            2 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt
                // Finds the first entry in the adapter's boar list whose NID_Verrat equals the
                // event's, giving the boar used for this mating.
                val index =
                    holder.adapter.arrayOfParente.indexOfFirst { it.NID_Verrat == evt.NID_Verrat }
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Verrat: \n" +
                            "Taux: "
                if (index != -1) {
                    val verratRepro = holder.adapter.arrayOfParente[index]
                    // The stored rate is an integer in thousandths, so dividing by 1000 as a float
                    // gives the decimal value; for example, taux 1250 becomes 1.25.
                    val floatCoeff = verratRepro.Taux.toFloat() / 1000

                    // The label row holds two lines, so the value is the boar's WkID_Verrat and the
                    // rate on the next line; %.3f turns 1.25 into 1.250, using the device locale's
                    // decimal separator, so a French locale shows 1,250.
                    mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                        "${verratRepro.WkID_Verrat}\n" +
                                String.format("%.3f", floatCoeff)
                } else {
                    mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                        "Non défini"
                }

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Historique de saillie: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    evt.Histo_saillie

                // Only this branch makes the update button visible, so editing is offered for this
                // event type alone.
                val btnUpdate = mDialogView.findViewById<Button>(R.id.btn_update)
                btnUpdate.visibility = View.VISIBLE
                btnUpdate.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // bundleOf packs the current animal and this event under the keys "animal"
                        // and "evt"; it accepts only Bundle-compatible value types, so both must
                        // stay Parcelable or Serializable or this call throws.
                        val myBundle = bundleOf("animal" to holder.adapter.fragment.animal, "evt" to evt)
                        // The shared MobiPorcu flag is cleared before leaving this screen, and the
                        // navigation follows immediately after.
                        MobiPorcu.mIsListening = false
                        // Navigation goes through the host fragment's NavController using the
                        // action toward the mating screen; the dialog is dismissed only after
                        // navigate returns.
                        holder.adapter.fragment.findNavController()
                            .navigate(R.id.action_ficheAnimalFragment_to_saillieFragment, myBundle)
                        dialog.dismiss()
                    }
                })
            }
            3 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Type 3 sets only the value of the second row, the weaned count followed by the
                // word sevrés; the third row is hidden.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Nb_sevres} sevrés"

                // GONE removes the views from layout, so the dialog shrinks to the rows actually
                // used instead of leaving blank space.
                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            4 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt
                // Looks up the destination location by ID_Lieu; indexOfFirst returns -1 when no
                // location matches, which the value line turns into Pas défini.
                val index = holder.adapter.arrayOfLieux.indexOfFirst { it.ID_Lieu == evt.ID_Lieu }
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Vers "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    if (index != -1) "${holder.adapter.arrayOfLieux[index].Nom}" else "Pas défini"
                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            5, 6 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Five label lines line up one-to-one with the five value lines below by newline
                // position, so adding or reordering a field means editing both strings together.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Nom: \n" +
                            "Chauffeur: \n" +
                            "Agrément: \n" +
                            "Immat: \n" +
                            " Camion vide :"
                // Each transport field is placed with a string template, so whatever type
                // Camion_vide has is shown through its string form.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Trs_nom}\n" +
                            "${evt.Trs_chauffeur}\n" +
                            "${evt.Trs_agrement}\n" +
                            "${evt.Immat}\n" +
                            "${evt.Camion_vide}"
                // The third row shows the last meal's date and time joined by a space.
                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Dernier repas: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Date_repas} ${evt.Heure_repas}"
            }
            12 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Lieu: \n"
                // The location index is computed here but used only later, when the value line is
                // rebuilt at the start of the values section.
                val index = holder.adapter.arrayOfLieux.indexOfFirst { it.ID_Lieu == evt.ID_Lieu }
                // Libellés puis valeurs : aliment du commerce, sinon chaque aliment distribué
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    if (evt.Aliment_commerce != "") {
                        "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Aliment commerce: "
                    } else {
                        // Inside this block each nonzero quantity appends its food name to the
                        // label directly, and the block's last expression reads the text back, so
                        // the outer assignment rewrites the same value. With no commercial feed
                        // and only Al1 and Al3 set, the label becomes "Lieu: \n Orge: \n Maïs:
                        // \n".
                        if (evt.Al1 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Orge: \n"

                        if (evt.Al2 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Blé: \n"

                        if (evt.Al3 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Maïs: \n"

                        if (evt.Al4 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Triticale: \n"

                        if (evt.Al5 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Pois: \n"

                        if (evt.Al6 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Févérole: \n"

                        if (evt.Al7 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} CMV: \n"

                        if (evt.Al8 != 0) mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Autre: \n"

                        mDialogView.findViewById<TextView>(R.id.label_info_evt2).text
                    }
                // Appended after the food labels so weight is always the last label line; for the
                // example above the label ends "Maïs: \n Poids: \n".
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "${mDialogView.findViewById<TextView>(R.id.label_info_evt2).text} Poids: \n"
                // Overwrites the value row with the location name first, replacing any layout
                // text, so the appended feed values that follow start from a known value.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    if (index != -1) "${holder.adapter.arrayOfLieux[index].Nom}" else "Pas défini"
                // With commercial feed set, its name goes on a new line followed by a colon;
                // otherwise the nonzero quantities Al1 to Al8 are appended, each preceded by a
                // space and followed by a newline, in the same order as their labels.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    if (evt.Aliment_commerce != "") {
                        "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text}\n" +
                                "${evt.Aliment_commerce}: "
                    } else {
                        if (evt.Al1 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al1}\n"

                        if (evt.Al2 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al2}\n"

                        if (evt.Al3 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al3}\n"

                        if (evt.Al4 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al4}\n"

                        if (evt.Al5 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al5}\n"

                        if (evt.Al6 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al6}\n"

                        if (evt.Al7 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al7}\n"

                        if (evt.Al8 != 0) mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                            "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Al8}\n"

                        mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text
                    }
                // Weight is appended last in both cases, matching the Poids label added after the
                // feed labels.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text} ${evt.Poids}\n"

                // The third row carries the free-text comment for this type.
                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            7 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Lieu: \n" +
                            "Médicament: \n"
                // Same location lookup as other types; the value row starts with the location name
                // or Pas défini before the medicine line is added.
                val index = holder.adapter.arrayOfLieux.indexOfFirst { it.ID_Lieu == evt.ID_Lieu }
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    if (index != -1) "${holder.adapter.arrayOfLieux[index].Nom}" else "Pas défini"
                // The medicine name is found in the shared MobiPorcu.medicaments list by matching
                // id; when none matches, the safe call yields null, which the template renders as
                // the text null.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text}\n" +
                            "${MobiPorcu.medicaments.find { it.id == evt.Medicament }?.medicament}"
                // The third row gives the number of animals involved in this treatment.
                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Animaux: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Nb_animaux}"
            }
            8 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Lieu: "
                // Type 8 shows only the location in the second row, falling back to Pas défini
                // when the ID_Lieu has no matching entry.
                val index = holder.adapter.arrayOfLieux.indexOfFirst { it.ID_Lieu == evt.ID_Lieu }
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    if (index != -1) "${holder.adapter.arrayOfLieux[index].Nom}" else "Pas défini"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            9 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Two label lines pair with the live count and the dead count, which are joined by
                // a newline in the same order.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Vivants: \n" +
                            "Morts: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Nb_animaux}\n" +
                            "${evt.Nb_morts}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            10, 11 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // The old and new electronic IDs are placed in one value string separated by a
                // space.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Ancien EID: \n" +
                            "EID: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.EID_Old} ${evt.EID}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            13 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Type 13 shows only the weight as the second row's value and the comment in the
                // third row.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Poids: \n"
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Poids}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            14 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Commentaire}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            15 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Type 15 shows the adopted piglet's NID followed by the comment in the third row.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "NID du porcelet: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.NID_Porcelet_adopte}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).text =
                    "${evt.Commentaire}"
            }
            17 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Verrat: \n" +
                            "Taux: "
                // As in the type 2 branch, this lookup checks for -1 and shows Non défini when
                // the boar is absent from the adapter's list.
                val indexEvtVerrat = holder.adapter.arrayOfParente.indexOfFirst { it.NID_Verrat == evt.NID_Verrat }
                if (indexEvtVerrat != -1) {
                    val verratRepro = holder.adapter.arrayOfParente[indexEvtVerrat]
                    // Same thousandths conversion as for mating events: taux 875 gives 0.875,
                    // formatted to three decimals.
                    val floatCoeff = verratRepro.Taux.toFloat() / 1000
                    mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                        "${verratRepro.WkID_Verrat}\n" +
                                String.format("%.3f", floatCoeff)
                } else {
                    mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                        "Non défini"
                }

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            18 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Type 18 shows only the number of identified animals; the third row is hidden.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Identifiés: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Nb_animaux}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            // Types 19 and 21 use the same display, the comment in the second row with the third
            // hidden.
            19 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Commentaire}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            // Type 20 shows only the animal count in the second row.
            20 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Animaux: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Nb_animaux}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            21 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Commentaire}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            22 -> {
                mDialogView.findViewById<TextView>(R.id.label_info_evt).text =
                    "Date de l'événement: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    evt.Date_evt + " " + evt.Heure_evt

                // Type 22 hides both extra rows, so the dialog shows only the date and time.
                mDialogView.findViewById<TextView>(R.id.label_info_evt2).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).visibility = View.GONE

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }
            else -> {
                // The fallback writes the label text and the date into the value view of the first
                // row, leaving the first label as the layout defines it, then shows the comment in
                // the second row.
                mDialogView.findViewById<TextView>(R.id.txt_info_evt).text =
                    "Date de l'événement: " + evt.Date_evt + " " + evt.Heure_evt

                mDialogView.findViewById<TextView>(R.id.label_info_evt2).text =
                    "Commentaire: "
                mDialogView.findViewById<TextView>(R.id.txt_info_evt2).text =
                    "${evt.Commentaire}"

                mDialogView.findViewById<TextView>(R.id.label_info_evt3).visibility = View.GONE
                mDialogView.findViewById<TextView>(R.id.txt_info_evt3).visibility = View.GONE
            }

        }
        // Shown only after every branch has finished filling and hiding views, so the user never
        // sees a partly filled dialog.
        dialog.show()

    }
}
