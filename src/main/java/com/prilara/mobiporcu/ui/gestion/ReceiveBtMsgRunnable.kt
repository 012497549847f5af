/*
 * Handles one animal result from Bluetooth on the sterilisation screen. A new animal, matched by
 * wkID, is appended to the fragment's list, and the count label and adapter are updated. A new
 * BluetoothService is then created either way, with the normal callback if an animal was given and
 * the error callback after a toast if it was null.
 */
package com.prilara.mobiporcu.ui.gestion

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.R

class ReceiveBtMsgRunnable(
    val fragment: SterilisationFragment,
    private val animalInfo: AnimalClass?
) : Runnable {
    override fun run() {
        if (animalInfo != null) {
            // Vérifier si l'animal existe déjà dans la liste
            val existingAnimal = fragment.listAnimals.list.find { it.WkID == animalInfo.WkID }
            if (existingAnimal == null) {
                // L'animal n'existe pas encore, l'ajouter
                fragment.listAnimals.list.add(animalInfo)

                // Update nb animaux
                val nbAnimaux = fragment.requireView().findViewById<TextView>(R.id.txt_nb_animaux)
                nbAnimaux.text =
                    "${fragment.listAnimals.list.size}" + if (fragment.listAnimals.list.size == 1) " animal" else " animaux"

                // Ajout de l'animal croisé dans la rv
                val recycler =
                    fragment.requireView().findViewById<RecyclerView>(R.id.recyclerSterilisation)
                // Posts a SterilisationScrollRunnable wrapping this runnable on the RecyclerView,
                // 300 ms later.
                recycler.postDelayed(SterilisationScrollRunnable(this), 300)
                val myAdapter = fragment.myAdapter
                myAdapter.notifyItemInserted(fragment.listAnimals.list.size - 1)
            }

            BluetoothService(
                fragment.context!!,
                ReceiveBtMsgCallback(fragment),
                fragment.requireView().findViewById<ImageView>(R.id.img_bt)
            ).createService()
        } else {
            Toast.makeText(
                fragment.context,
                "Erreur: Animal non trouvé",
                Toast.LENGTH_LONG
            ).show()
            Log.i("CREATE", "Sterilisation erreur")

            BluetoothService(
                fragment.context!!,
                ReceiveBtMsgErrorCallback(fragment),
                fragment.requireView().findViewById<ImageView>(R.id.img_bt)
            ).createService()
        }
    }
}
