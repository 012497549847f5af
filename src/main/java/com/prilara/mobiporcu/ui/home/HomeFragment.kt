/*
 * Runs the home menu, which sends the user to the other screens and reacts to Bluetooth messages.
 * When the view is built it opens the database, calls initialisationSynchro with the receiveBtMsg
 * callback and the two status icons, and binds each card to a navigation action. Once connected, a
 * BluetoothService delivers each incoming string to receiveBtMsg, which looks it up as an animal.
 * The shared flag MobiPorcu.mIsListening is cleared before every navigation away and set whenever
 * a new service is started.
 */
package com.prilara.mobiporcu.ui.home

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.prilara.mobiporcu.getDevice
import com.prilara.mobiporcu.initialisationSynchro
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

class HomeFragment : Fragment() {
    /**
     * Assigned in onCreateView and read in onViewCreated, so it is set before the menu setup uses
     * it.
     */
    private lateinit var myDb: DatabaseHandler

    /**
     * Callback passed to BluetoothService, initialisationSynchro, setOptionsMenu and getDevice. It
     * uses its own local DatabaseHandler, which shadows the field. The raw message is the key for
     * getAnimal.
     */
    fun receiveBtMsg(data: String) {
        requireActivity().runOnUiThread {
            val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
            val animalInfo = myDb.getAnimal(data)

            Log.i("Home", data)
            Log.i("Home", animalInfo.toString())

            // A null result means no animal matched the message.
            if (animalInfo != null) {
                val myBundle = bundleOf("animal" to animalInfo)
                // Listening is switched off before leaving, as with every other exit from this screen.
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                    R.id.ficheAnimalFragment,
                    myBundle
                )
            } else {
                // Unknown tag: keep listening for the next Bluetooth message
                MobiPorcu.mIsListening = true
                Log.i("CREATE", "Home Erreur")
                // Each miss starts a fresh service with this same callback. Repeated unmatched
                // messages therefore keep the screen listening instead of stopping.
                BluetoothService(
                    requireContext(),
                    this::receiveBtMsg,
                    requireView().findViewById(R.id.img_bt)
                ).createService()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_home, container, false)

        // The field must be set here because onViewCreated passes it to setOptionsMenu.
        myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        initialisationSynchro(
            requireContext(),
            myDb,
            requireActivity(),
            this::receiveBtMsg,
            root.findViewById(R.id.img_bt),
            root.findViewById(R.id.img_synchro)
        )

        val familleAnimalesCard = root.findViewById<CardView>(R.id.cardView)
        familleAnimalesCard.setOnClickListener {

            MobiPorcu.mIsListening = false
            // The controller comes from the container given to onCreateView, so container must be
            // non-null when a card is clicked.
            container!!.findNavController().navigate(R.id.action_nav_home_to_chooseTypeFragment)
        }
        val gestionCard = root.findViewById<CardView>(R.id.cardView2)
        gestionCard.setOnClickListener {

            MobiPorcu.mIsListening = false
            container!!.findNavController().navigate(R.id.action_nav_home_to_gestionFragment)
        }
        val mouvementCard = root.findViewById<CardView>(R.id.cardView3)
        mouvementCard.setOnClickListener {

            MobiPorcu.mIsListening = false
            container!!.findNavController().navigate(R.id.action_nav_home_to_mouvementsFragment)
        }
        val listWaitingCard = root.findViewById<CardView>(R.id.cardView4)
        // Opens a dialog whose three buttons all lead to listWaiting. They differ only in the
        // "request" value they pass (2, 1 or 8). Each button navigates first and then dismisses
        // the dialog.
        listWaitingCard.setOnClickListener {
            MobiPorcu.mIsListening = false
            val mDialogView =
                LayoutInflater.from(requireContext()).inflate(R.layout.dialog_waiting, null)
            val mBuilder = AlertDialog.Builder(requireContext())
                .setView(mDialogView)
            val mAlertDialog = mBuilder.create()

            mDialogView.findViewById<Button>(R.id.btn_waiting_saillie).setOnClickListener {
                val myBundle = bundleOf("request" to 2)
                container!!.findNavController()
                    .navigate(R.id.action_nav_home_to_listWaiting, myBundle)
                mAlertDialog.dismiss()
            }
            mDialogView.findViewById<Button>(R.id.btn_waiting_mise_bas).setOnClickListener {
                val myBundle = bundleOf("request" to 1)
                container!!.findNavController()
                    .navigate(R.id.action_nav_home_to_listWaiting, myBundle)
                mAlertDialog.dismiss()
            }
            mDialogView.findViewById<Button>(R.id.btn_waiting_sevrage).setOnClickListener {
                val myBundle = bundleOf("request" to 8)
                container!!.findNavController()
                    .navigate(R.id.action_nav_home_to_listWaiting, myBundle)
                mAlertDialog.dismiss()
            }
            mAlertDialog.show()
        }
        val connectBTCard = root.findViewById<CardView>(R.id.cardView5)
        connectBTCard.setOnClickListener {
            // Lets the user retry the connection by hand, running the same routine as
            // onViewCreated.
            initialisationBluetooth()
        }
        val historiqueCard = root.findViewById<CardView>(R.id.cardView6)
        historiqueCard.setOnClickListener {

            MobiPorcu.mIsListening = false
            container!!.findNavController().navigate(R.id.action_nav_home_to_historiqueFragment)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Menu"
        // Hands the menu icons, the search action, the database and the callback to the shared
        // menu setup.
        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_nav_home_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            this::receiveBtMsg
        )
        // The flag is checked again after the attempt. A service starts below only if mIsConnected
        // is already true at that point.
        if (!MobiPorcu.mIsConnected)
            initialisationBluetooth()
        Log.i("Home", "Created")
        if (MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = true
            BluetoothService(
                requireContext(),
                this::receiveBtMsg,
                requireView().findViewById<ImageView>(R.id.img_bt)
            ).createService()
        }
    }

    /**
     * Stores the default adapter in MobiPorcu and turns Bluetooth on if it is off. It then passes
     * the user's Mac_baton address to getDevice along with the callback and the Bluetooth icon. If
     * the device has no adapter, only a toast is shown.
     */
    private fun initialisationBluetooth() {
        MobiPorcu.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (MobiPorcu.mBluetoothAdapter == null) {
            Toast.makeText(requireContext(), "Cet appareil ne supporte pas le bluetooth", Toast.LENGTH_SHORT).show()
        } else {
            if (!MobiPorcu.mBluetoothAdapter!!.isEnabled) {
                MobiPorcu.mBluetoothAdapter!!.enable()
            }
            if (!MobiPorcu.mUser.Mac_baton.isNullOrEmpty()) {
                getDevice(
                    MobiPorcu.mUser.Mac_baton!!,
                    requireContext(),
                    this::receiveBtMsg,
                    requireView().findViewById(R.id.img_bt)
                )
            } else {
                // If no address is linked, the user is told and the case is reported to Sentry.
                Toast.makeText(requireContext(), "Ce compte n'est pas lié à un bâton", Toast.LENGTH_SHORT).show()
                // A breadcrumb added before the capture is sent along with that captured event.
                val breadcrumb = Breadcrumb().apply {
                    category = "baton"
                    message = "mUserBaton " + MobiPorcu.mUser.Mac_baton
                    level = SentryLevel.INFO
                }
                Sentry.addBreadcrumb(breadcrumb)
                try {
                    // The exception is created only to be logged and captured. Its message is
                    // always set, so the !! below cannot throw.
                    throw Exception("MobiPorcu.mUser.Mac_baton null")
                } catch (e: Exception) {
                    Log.e("Error", e.message!!)
                    Sentry.captureException(e)
                }
            }
        }
    }
}
