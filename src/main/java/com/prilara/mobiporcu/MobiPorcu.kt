/*
 * Sets up the app process: on start it registers the notification channel and starts Sentry crash
 * reporting with a filter, then keeps process-wide state in the companion object. Screens share
 * that state: Bluetooth adapter, socket, device and connection flag, the synchro flag, the current
 * user and fixed French reference lists. Two function-valued properties hold the shared screen
 * logic. setOptionsMenu sets the toolbar icons from the connection and synchro flags and wires
 * their clicks. setHeaderFiche fills an animal header view from an AnimalClass and the place list
 * read through DatabaseHandler.
 */
package com.prilara.mobiporcu

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.squareup.picasso.Picasso
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds no instance state; everything other screens read lives in the companion object, so it
 * lasts as long as the process.
 */
class MobiPorcu : Application() {

    /**
     * The channel is registered before Sentry starts, so it exists no matter how Sentry's setup
     * ends.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        // Debug-level events are dropped before being sent
        SentryAndroid.init(this) { options ->
            options.setBeforeSend { event, hint ->
                println(hint)
                // Returning null from the before-send callback drops the event; with the constant
                // on the left, an event whose level is null is still sent.
                if(SentryLevel.DEBUG == event.getLevel())
                    null
                else
                    event
            }
        }
    }
    /**
     * Notification channels exist only from Android O (API 26); on older devices nothing is
     * registered and notifications need no channel.
     */
    private fun createNotificationChannel()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Mobiporcu Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            // Registering a channel whose ID already exists does not duplicate it, so calling this
            // on every start is harmless.
            manager.createNotificationChannel(channel)
        }
    }

    companion object {

        /**
         * Notifications posted to this channel must use this same ID; changing it creates a
         * separate channel on the device.
         */
        val CHANNEL_ID = "mbprcChannel"
        var mIsListening = true
        var dbVersion: Int = 1
        var mUser = User()
        /**
         * Read by setOptionsMenu: when false, the synchro icon shows the off state and a tap
         * starts initialisationSynchro.
         */
        var mSynchro = true
        /**
         * The Bluetooth fields are shared by all screens through this companion, so whatever sets
         * them is seen everywhere in the process.
         */
        var mBluetoothAdapter:BluetoothAdapter? = null
        var mBluetoothSocket: BluetoothSocket? = null
        /**
         * setOptionsMenu reads only this flag, not the socket, to pick the connected or
         * disconnected icon.
         */
        var mIsConnected: Boolean = false
        var mDevice: BluetoothDevice? = null


        /**
         * A mutable list held in a var, so a change made on one screen shows on every other
         * screen.
         */
        var typeEvt: ArrayList<String> = arrayListOf(
            "Mort",
            "Saillie",
            "Sevrage",
            "Lot",
            "Bon de livraison",
            "Vente",
            "Sanitaire",
            "Prise de sang",
            "Mise Bas",
            "Bouclage",
            "Rebouclage",
            "Alimentation",
            "Pesée",
            "Perte",
            "Adoption",
            "Agrément",
            "Reproduction",
            "Identification",
            "Sélection",
            "Castration",
            "Liste",
            "Stérilisation",
            "Dummy",
            "Changement sexe",
            "Avortement",
            "Vide",
            "Déselection",
            "Echographie",
            "Déchargement",
            "Finition",
            "Reconversion",
            "Participation saillie",
            "Disponible"
        )

        var aliments: ArrayList<String> = arrayListOf(
            "Orge",
            "Blé",
            "Maïs",
            "Triticale",
            "Pois",
            "Féverole",
            "CMV",
            "Autre"
        )

        /**
         * Each entry pairs a short agreement code with the expert's display name.
         */
        var expertsAgrement: ArrayList<ExpertClass> = arrayListOf(ExpertClass("2BARR","Claire Dumont"),ExpertClass("2BARD","Lucie Martin"),
        ExpertClass("2BAHX","Hugo Bernard"),ExpertClass("2BAOK","Louis Moreau"), ExpertClass("2BAOC","Nicolas Fabre"),ExpertClass("2AAEP","Julien Roux"),
        ExpertClass("2AAEV","Olivier Girard"),ExpertClass("2AAMW","Thomas Blanc"), ExpertClass("2AAPF","Henri Garnier"),ExpertClass("2AAQD","Luc Faure"),
        ExpertClass("2AANF","Yves Mercier"),ExpertClass("2BAES","Denis Lambert"))

        /**
         * Entries are not in id order (2, 1, 3, …), so finding a medicament by its id needs a
         * search, not a list index.
         */
        var medicaments: ArrayList<MedicamentClass> = arrayListOf(MedicamentClass(2,"Vermifuge"),MedicamentClass(1,"Antibiotique"),
            MedicamentClass(3,"Vaccin"),MedicamentClass(4,"Homéopathie"),MedicamentClass(5,"Divers"))

        /**
         * Callers pass any icons they lack as null. Every step sits in one try, so an exception
         * stops the rest of the setup and is only logged under "Error Fiche".
         */
        var setOptionsMenu: (Context, ImageView?, ImageView?, ImageView?, ImageView?, NavController, Int, DatabaseHandler, Activity, ((String) -> Unit)?) -> Unit = { context: Context, img_bt: ImageView?, img_synchro: ImageView?, img_search:ImageView?, img_home: ImageView?, nav:NavController, actionId:Int, myDb: DatabaseHandler, activity: Activity, receiveBtMsg: ((msg: String) -> Unit)? ->
            try
            {
                if (!mIsConnected) {
                    img_bt?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bt_disconnected))
                }
                else
                    img_bt?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_bt_connected))
                if(mSynchro)
                    img_synchro?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchro_on))
                else {
                    // The click listener is attached only in the off state; when synchro is on,
                    // this code attaches none.
                    img_synchro?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_synchro_off))
                    img_synchro?.setOnClickListener {
                        // The Bluetooth and synchro icons are handed over so initialisationSynchro
                        // can change them; the Bluetooth icon is required here even though it is
                        // nullable above.
                        initialisationSynchro(context, myDb,activity,receiveBtMsg,img_bt!!, img_synchro)
                    }
                }

                img_search?.setOnClickListener{
                    // Passing -1 as actionId makes the search icon do nothing when tapped.
                    if(actionId != -1)
                        nav.navigate(actionId)
                }

                img_home?.setOnClickListener{
                    // Finishing the current activity after starting MainActivity keeps it off the
                    // back stack, so Back does not return to it.
                    activity.startActivity(Intent(context,MainActivity::class.java))
                    activity.finish()
                }
            }
            catch (e: Exception){
                Log.e("Error Fiche", e.message)
            }
        }

        /**
         * Fills the shared header layout; myView must contain every id used below, because most
         * lookups assume the view is present.
         */
        var setHeaderFiche = fun(animal:AnimalClass, myView: View, myDb: DatabaseHandler) {

            myView.findViewById<TextView>(R.id.txtNID).text = animal.NID
            myView.findViewById<TextView>(R.id.txtWKID).text = animal.WkID
            myView.findViewById<TextView>(R.id.txtSexe).text = animal.Sexe.toString()
            myView.findViewById<TextView>(R.id.txtDate).text = animal.DN.toString()

            // The tag icon is hidden when there is no EID; nothing here makes it visible again.
            if(animal.EID == null || animal.EID!!.isEmpty())
                myView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE

            // A positive ID_Lieu is matched by a linear scan of every place loaded from the
            // database on each call. If none matches, the place text is left as it was and stays
            // visible.
            if(animal.ID_Lieu > 0) {
                val listLieux = myDb.listAllLieux()

                val lieuxIndex = listLieux.indexOfFirst {
                    it.ID_Lieu == animal.ID_Lieu
                }
                if (lieuxIndex != -1)
                    myView.findViewById<TextView>(R.id.txtLieu).text = listLieux[lieuxIndex].Nom
            }
            else
                myView.findViewById<TextView>(R.id.txtLieu).visibility = View.INVISIBLE

            if(animal.Famille != null && animal.Famille != "") {
                // Only "F" gives the "FAM: " prefix; any other sexe value, null included, gets
                // "LIG: ".
                if (animal.Sexe == "F")
                    myView.findViewById<TextView>(R.id.txtFamille).text =
                        "FAM: " + animal.Famille
                else
                    myView.findViewById<TextView>(R.id.txtFamille).text =
                        "LIG: " + animal.Famille
            }
            else
                myView.findViewById<TextView>(R.id.txtFamille).visibility = View.INVISIBLE

            // A parente of exactly 2.0 is shown as unknown. Any other value is concatenated as
            // text, e.g. 0.125 gives "Consanguinité: 0.125".
            if (animal.Parente == 2.0)
                myView.findViewById<TextView>(R.id.txtParente).text = "Consanguinité inconnue"
            else
                myView.findViewById<TextView>(R.id.txtParente).text = "Consanguinité: " + animal.Parente

            // DN must be in day/month/year form, e.g. "15/03/2021".
            val parser = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

            var output = try { parser.parse(animal.DN) } catch (e: Exception) { null }

            // The Calendar uses the default time zone and locale, and the week number below
            // follows that locale's first-day-of-week rules, so the same date can give a different
            // week on differently set devices.
            val c = Calendar.getInstance()
            if (output != null) c.time = output

            // Week of year of the birth date
            val numWeek:Any =
            if (output != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                // Below Android N the week label shows "NA" instead of a number.
                // So does a birth date that can't be read.
                c[Calendar.WEEK_OF_YEAR]
            else
                "NA"

            // Each status sets the label and background together. Any status outside 0–4 leaves
            // both as they were.
            when(animal.Statut) {
                0 -> {
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).visibility = View.GONE
                    myView.findViewById<View>(R.id.headerFicheAnimal).setBackgroundColor(ContextCompat.getColor(myView.context, R.color.white))
                }
                1 -> {
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).visibility = View.VISIBLE
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).text = "Date de sevrage atteint"
                    myView.findViewById<View>(R.id.headerFicheAnimal).setBackgroundColor(ContextCompat.getColor(myView.context, R.color.lightGreen))
                }
                2-> {
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).visibility = View.VISIBLE
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).text = "Blue"
                    myView.findViewById<View>(R.id.headerFicheAnimal).setBackgroundColor(ContextCompat.getColor(myView.context, R.color.lightBlue))
                }
                3 -> {
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).visibility = View.VISIBLE
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).text = "Yellow"
                    myView.findViewById<View>(R.id.headerFicheAnimal).setBackgroundColor(ContextCompat.getColor(myView.context, R.color.lightYellow))
                }
                4 -> {
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).visibility = View.VISIBLE
                    myView.findViewById<View>(R.id.headerFicheAnimal).findViewById<TextView>(R.id.labelColor).text = "Red"
                    myView.findViewById<View>(R.id.headerFicheAnimal).setBackgroundColor(ContextCompat.getColor(myView.context, R.color.lightRed))
                }
            }

            // The type letter picks the picture. Only C, H, P and O also show the birth week; V, X
            // and T leave the week views untouched. An unknown letter loads no image at all.
            when(animal.Type) {
                "C" -> {
                    Picasso.get().load(R.drawable.pig_c).into(myView.findViewById<ImageView>(R.id.img_animal))
                    myView.findViewById<TextView>(R.id.txtSemaine)?.text = numWeek.toString()
                    myView.findViewById<TextView>(R.id.lblSemaine).visibility = View.VISIBLE
                }
                "V" -> {
                    Picasso.get().load(R.drawable.pig_v).into(myView.findViewById<ImageView>(R.id.img_animal))
                }
                "H" -> {
                    Picasso.get().load(R.drawable.pig_h).into(myView.findViewById<ImageView>(R.id.img_animal))
                    myView.findViewById<TextView>(R.id.txtSemaine)?.text = numWeek.toString()
                    myView.findViewById<TextView>(R.id.lblSemaine).visibility = View.VISIBLE
                }
                "P" -> {
                    Picasso.get().load(R.drawable.pig_p).into(myView.findViewById<ImageView>(R.id.img_animal))
                    myView.findViewById<TextView>(R.id.txtSemaine)?.text = numWeek.toString()
                    myView.findViewById<TextView>(R.id.lblSemaine).visibility = View.VISIBLE
                }
                "O" -> {
                    Picasso.get().load(R.drawable.pig_o).into(myView.findViewById<ImageView>(R.id.img_animal))
                    myView.findViewById<TextView>(R.id.txtSemaine)?.text = numWeek.toString()
                    myView.findViewById<TextView>(R.id.lblSemaine).visibility = View.VISIBLE
                }
                "X" -> {
                    Picasso.get().load(R.drawable.pig_x).into(myView.findViewById<ImageView>(R.id.img_animal))
                }
                "T" -> {
                    Picasso.get().load(R.drawable.pig_t).into(myView.findViewById<ImageView>(R.id.img_animal))
                }
            }
        }
    }
}
