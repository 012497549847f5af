/*
 * Handles the result of an animal lookup for the weighing screen. A found animal whose wkID is not
 * yet listed is appended to the fragment's shared list. The count label and the adapter are then
 * refreshed, and a PeseeScrollRunnable is posted on the recycler after 300 ms. A BluetoothService is
 * created either way, with PeseeBtCallback when an animal was given and PeseeBtErrorCallback when
 * it was null.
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

class PeseeReceiveRunnable(val fragment: PeseeFragment, private val animalInfo: AnimalClass?) : Runnable {
    override fun run() {
        if (animalInfo != null) {
            // Only add the animal if no entry with the same wkID is listed yet
            var listed: AnimalClass? = null
            for (a in fragment.listAnimals.list) {
                if (a.WkID == animalInfo.WkID) {
                    listed = a
                    break
                }
            }
            if (listed == null) {
                fragment.listAnimals.list.add(animalInfo)
                // Singular only when the size is exactly 1, so 3 animals gives "3 animaux".
                fragment.view!!.findViewById<TextView>(R.id.txt_nb_animaux).text = "${fragment.listAnimals.list.size} ${if (fragment.listAnimals.list.size == 1) "animal" else "animaux"}"
                val recycler = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerPesee)
                recycler.postDelayed(PeseeScrollRunnable(this), 300)
                // The new item's position is size - 1 because add appended it to the end.
                fragment.myAdapter.notifyItemInserted(fragment.listAnimals.list.size - 1)
            }
            // Runs even when the animal was a duplicate and was not added.
            BluetoothService(fragment.context!!, PeseeBtCallback(fragment), fragment.view!!.findViewById<ImageView>(R.id.img_bt)).createService()
        } else {
            Toast.makeText(fragment.context, "Erreur: Animal non trouvé", Toast.LENGTH_LONG).show()
            Log.i("CREATE", "Pesee erreur")
            BluetoothService(fragment.context!!, PeseeBtErrorCallback(fragment), fragment.view!!.findViewById<ImageView>(R.id.img_bt)).createService()
        }
    }
}
