package com.prilara.mobiporcu.ui.gestion

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

/**
 * Shows the animal whose tag the reader read on the weighing screen. "Ajouter" adds it to the
 * weighing list through PeseeReceiveRunnable, which also listens again; "Annuler" only listens
 * again. A tag that matched no animal goes straight to PeseeReceiveRunnable, which reports it.
 */
class AnimalDialog(private val myDb: DatabaseHandler, private val fragment: PeseeFragment) {

    fun showAnimalDialog(view: View, animal: AnimalClass?) {
        if (animal == null) {
            PeseeReceiveRunnable(fragment, null).run()
            return
        }
        val dialogView = LayoutInflater.from(view.context).inflate(R.layout.header_fiche, null)
        MobiPorcu.setHeaderFiche(animal, dialogView, myDb)
        AlertDialog.Builder(view.context)
            .setTitle("Animal lu")
            .setView(dialogView)
            .setPositiveButton("Ajouter") { _, _ -> PeseeReceiveRunnable(fragment, animal).run() }
            .setNegativeButton("Annuler") { _, _ ->
                BluetoothService(view.context, PeseeBtCallback(fragment), view.findViewById<ImageView>(R.id.img_bt)).createService()
            }
            .show()
    }
}
