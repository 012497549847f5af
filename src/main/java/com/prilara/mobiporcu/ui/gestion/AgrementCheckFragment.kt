/*
 * Gates entry to the agrément screen by checking an EID against the current user's comma-separated
 * list of allowed EIDs. The EID is either read over Bluetooth or typed by hand. On a match, the
 * animal received in the arguments is forwarded, and listening stops before navigating.
 * onCreateView must run first, since it sets the myDb and animal fields used later.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class AgrementCheckFragment : Fragment() {

    private lateinit var myDb: DatabaseHandler

    private lateinit var animal: AnimalClass
    /**
     * Used as the Bluetooth read callback. The work is posted to the UI thread because it touches
     * views, toasts and navigation.
     */
    fun receiveBtMsg(data: String) {
        requireActivity().runOnUiThread{

            // Matching is exact per entry. For example, "123,456" split gives ["123","456"], so
            // "456" matches but " 456" does not.
            val eidAgrementArray = MobiPorcu.mUser.EID_agrement!!.split(',')
            if (eidAgrementArray.contains(data)) {
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(R.id.action_agrementCheckFragment_to_agrementFragment, myBundle)
            }
            else {
                MobiPorcu.mIsListening = true
                // After a wrong scan, a new service is created so the next read still reaches this
                // callback and updates this view's Bluetooth icon.
                BluetoothService(context!!, this::receiveBtMsg, view!!.findViewById<ImageView>(R.id.img_bt)).createService()
                Toast.makeText(context, "Mauvais EID", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override  fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_agrement_check, container, false)
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        // The caller must pass "animal", because both navigation paths read the lateinit field.
        if(arguments?.containsKey("animal")!!){
            animal = arguments?.get("animal") as AnimalClass
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Agrément"
        MobiPorcu.setOptionsMenu(context!!, this.view!!.findViewById<ImageView>(R.id.img_bt), this.view!!.findViewById<ImageView>(R.id.img_synchro), this.view!!.findViewById<ImageView>(R.id.img_search), this.view!!.findViewById<ImageView>(R.id.img_home), findNavController(), R.id.action_agrementCheckFragment_to_gallerySearchFragment, myDb, activity!!, this::receiveBtMsg)

        // Bluetooth listening starts only when a device is already connected; otherwise only
        // manual entry works.
        if (MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = true
            BluetoothService(context!!, this::receiveBtMsg, this.view!!.findViewById<ImageView>(R.id.img_bt)).createService()
        }

        this.view!!.findViewById<Button>(R.id.btn_valider).setOnClickListener {
            val eidAgrementArray = MobiPorcu.mUser.EID_agrement!!.split(',')
            // The typed text uses the same exact match as a scanned EID, with no trimming.
            if (eidAgrementArray.contains(this.view!!.findViewById<EditText>(R.id.editTextEidAgrement).text.toString())) {
                // On passe l'argument animal au fragement de destination
                val myBundle = bundleOf("animal" to animal)
                MobiPorcu.mIsListening = false
                findNavController().navigate(R.id.action_agrementCheckFragment_to_agrementFragment, myBundle)
            }
            else {
                // A wrong typed EID only shows a toast, because the Bluetooth service already
                // started is left running.
                Toast.makeText(context, "Mauvais EID", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
