/*
 * LotListeFragment's dialog and Bluetooth listeners. AddAnimalToLotTask changes the fragment's
 * listAnimals.list, then notifies its adapter, refreshes the count text and turns the validate
 * button on once the list holds an animal, as dialogAddLieu does.
 */
package com.prilara.mobiporcu.ui.mouvements

import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import kotlin.jvm.internal.Ref

/**
 * Runs on the UI thread with the animal found for a reading (null when none matched). After a
 * reading the service is started again, since each BluetoothService delivers one reading only.
 */
class AddAnimalToLotTask(private val fragment: LotListeFragment, private val animalInfo: AnimalClass?, private val fromReader: Boolean = true) : Runnable {
    override fun run() {
        if (animalInfo != null) {
            fragment.listAnimals.list.add(animalInfo)
            fragment.requireView().findViewById<TextView>(R.id.txt_nb_animaux).text = "${fragment.listAnimals.list.size}${if (fragment.listAnimals.list.size == 1) " animal" else " animaux"}"
            fragment.myAdapter.notifyDataSetChanged()
            fragment.requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
            fragment.requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
        } else {
            Toast.makeText(fragment.requireContext(), "Erreur: Animal non trouvé", Toast.LENGTH_LONG).show()
        }
        if (fromReader && MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = true
            BluetoothService(fragment.requireContext(), fragment::receiveBtMsg, fragment.requireView().findViewById<ImageView>(R.id.img_bt)).createService()
        }
    }
}

/**
 * "Valider" of the manual dialog: the EID typed in edt_eid is looked up as a reading would be.
 */
class AddAnimalDialogListener(private val fragment: LotListeFragment, private val dialogView: View) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val eid = dialogView.findViewById<TextView>(R.id.edt_eid).text.toString()
        AddAnimalToLotTask(fragment, fragment.myDb.getAnimal(eid), false).run()
        dialog.dismiss()
    }
}

/**
 * Keeps the place dialog's spinner position in selectionPos for its "Valider" button.
 */
class AddLieuSpinnerListener(private val selectionPos: Ref.IntRef) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectionPos.element = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

/**
 * "Annuler" of the place dialog: closes it and leaves the list as it is.
 */
object AddLieuCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
