/*
 * Screen for assigning an electronic identifier to the animal passed in the fragment arguments. It
 * covers both a first identifier and a replacement. onCreateView loads the animal and database
 * handler and leaves validation disabled. onViewCreated chooses the event code and title, wires
 * the menu and the validate click, and starts Bluetooth listening when MobiPorcu reports a
 * connection. Each scan reaches receiveBtMsg, which refuses identifiers already known to the
 * database and otherwise shows the value and enables validation. Validating writes an event,
 * stores the new identifier on the animal, clears the shared MobiPorcu flags, stops Bluetooth and
 * pops back.
 */
package com.prilara.mobiporcu.ui.bouclage

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar

class BouclageFragment : Fragment() {

    /**
     * These fields are assigned in onCreateView, so onViewCreated and receiveBtMsg rely on that
     * call having run first.
     */
    lateinit var myDb: DatabaseHandler
    lateinit var animal: AnimalClass
    lateinit var myView: View

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_bouclage, container, false)

        // The animal must be present in the arguments; if the key is missing the cast to the
        // non-null type fails and the screen cannot open.
        animal = arguments?.get("animal") as AnimalClass
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        // Set page header
        MobiPorcu.setHeaderFiche(animal, myView, myDb)

        // The button stays disabled and unclickable until receiveBtMsg displays a non-empty
        // identifier that is not already used.
        myView.findViewById<Button>(R.id.btn_valider).isClickable = false
        myView.findViewById<Button>(R.id.btn_valider).isEnabled = false

        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // // ////////////////////
        // GESTION DU MENU
        // // ////////////////////

        // Set fragment title according to whether the animal already has an EID
        var idEvt = 9
        // An animal with a null or empty EID gets event code 9 and the first title; any existing
        // EID switches to code 10 and the replacement title.
        if ((animal.EID == null) || (animal.EID?.length == 0)) {
            requireView().findViewById<TextView>(R.id.appBarTitle).text =
                "Mobiporcu - Bouclage"
        } else {
            idEvt = 10
            requireView().findViewById<TextView>(R.id.appBarTitle).text =
                "Mobiporcu - Rebouclage"

        }

        // receiveBtMsg is passed as the Bluetooth callback, so scans started from the menu land in
        // the same handler as those from this screen.
        MobiPorcu.setOptionsMenu(
            context!!,
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_bouclageFragment_to_gallerySearchFragment,
            myDb,
            activity!!,
            ::receiveBtMsg
        )

        // Variables declaration
        // The date is formatted once when the view is created, so every validation from this
        // screen carries that day's date.
        val dateNow = formatterDate(Calendar.getInstance())

        // Clic sur le bouton Valider
        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {

            // The event stores the scanned value from txt_eid next to the animal's current EID,
            // if any, together with the comment field text; animal.NID is
            // dereferenced with !!.
            myDb.insertEvt(
                animal.NID!!,
                requireView().findViewById<TextView>(R.id.txt_eid).text.toString(),
                idEvt,
                dateNow,
                animal.EID,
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
                requireView().findViewById<TextInputLayout>(R.id.commentaire_txt).editText?.text.toString(),
                1
            )

            // All stored attributes are passed back unchanged except the identifier, which is
            // replaced by the text shown in txt_eid.
            myDb.updateAnimal(
                animal.NID!!,
                requireView().findViewById<TextView>(R.id.txt_eid).text.toString(),
                animal.WkID!!,
                animal.Sexe!!,
                animal.Type!!,
                animal.DN!!,
                animal.NID_Pere,
                animal.NID_Mere,
                animal.NID_Mere_Adoptive,
                animal.ID_Lieu,
                animal.Famille!!,
                animal.Dernier_evt_repro,
                animal.Statut,
                animal.Date_next,
                animal.Parente!!,
                animal.Vente,
                animal.Mort,
                1
            )

            // Both flags are cleared before purgeBt so that the shared state no longer reports
            // synchronisation or listening when the service is torn down.
            MobiPorcu.mSynchro = false
            MobiPorcu.mIsListening = false

            // Stop le service
            BluetoothService(
                context!!,
                ::receiveBtMsg,
                requireView().findViewById(R.id.img_bt)
            ).purgeBt()

            findNavController().popBackStack()
        }

        // Create Bluetooth service
        if (MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = false
            MobiPorcu.mIsListening = true
            // A fresh BluetoothService instance is built around this fragment's callback and
            // img_bt view each time the screen is shown.
            BluetoothService(
                context!!, ::receiveBtMsg,
                requireView().findViewById(R.id.img_bt)
            ).createService()
        }
    }

    // Callback du bouton bt
    fun receiveBtMsg(data: String) {
        Log.i("Home", data)
        // On vérifie si l'animal scanné existe déjà dans la base
        val animalInfo = myDb.getAnimal(data)

        activity!!.runOnUiThread {

            // L'animal existe déjà dans la BDD, on affiche l'erreur et on recrée le service bluetooth
            if (animalInfo != null) {
                // A known identifier is shown as an error in red; the button's enabled state is
                // set off, so the message can't be stored as the new identifier.
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = false
                requireView().findViewById<TextView>(R.id.txt_eid).setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        android.R.color.holo_red_dark
                    )
                )
                requireView().findViewById<TextView>(R.id.txt_eid).text = "Erreur : Identifiant déjà utilisé"
                Log.i("CREATE","Bouclage erreur")
                // The service is created again so that the next scan can still be received after a
                // rejected one.
                BluetoothService(context!!, ::receiveBtMsg, requireView().findViewById(R.id.img_bt)).createService()
            // L'animal n'existe pas encore, on affiche normalement l'EID
            } else {
                requireView().findViewById<TextView>(R.id.txt_eid).setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.colorPrimaryDark
                    )
                )
                requireView().findViewById<TextView>(R.id.txt_eid).text = data
                // Validation is enabled only when the displayed text is non-empty, so an empty
                // scan leaves the button disabled.
                if ((requireView().findViewById<TextView>(R.id.txt_eid).text != null) &&
                    (requireView().findViewById<TextView>(R.id.txt_eid).text.length != 0)
                ) {
                    requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
                }
            }
        }
    }

    // /////////////////////////////////////////
    // Fonction de formattage de la date
    // /////////////////////////////////////////

    private fun formatterDate(date: Calendar): String {
        val annee: Int = date.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the +1 below; for example, day 5 and MONTH 2 give
        // "05/03/" followed by the four-digit year.
        val mois: Int = date.get(Calendar.MONTH)
        val jour: Int = date.get(Calendar.DAY_OF_MONTH)

        // %02d pads day and month to two digits, giving a fixed dd/MM/yyyy shape.
        val jourS = String.format("%02d", jour)
        val moisS = String.format("%02d", mois + 1)

        return "$jourS/$moisS/$annee"

    }
}
