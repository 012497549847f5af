/*
 * Shows a menu screen whose five buttons each navigate along their own action from this
 * destination to another screen. onCreateView inflates the layout and wires the buttons.
 * onViewCreated then sets the header title and passes four things to MobiPorcu.setOptionsMenu: the
 * shared header icons, the nav controller, a newly opened database handler and this screen's
 * search action.
 */
package com.prilara.mobiporcu.ui.mouvements

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class MouvementsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_mouvements, container, false)
        val btn_lot= root.findViewById<Button>(R.id.btn_lot)
        btn_lot.setOnClickListener {
            findNavController().navigate(R.id.action_mouvementsFragment_to_lotFragment)
        }

        val btn_abattoir= root.findViewById<Button>(R.id.btn_abattoir)
        btn_abattoir.setOnClickListener {
            findNavController().navigate(R.id.action_mouvementsFragment_to_abattoirFragment)
        }

        val btn_vente= root.findViewById<Button>(R.id.btn_vente)
        btn_vente.setOnClickListener {
            findNavController().navigate(R.id.action_mouvementsFragment_to_venteFragment)
        }

        val btn_dechargement= root.findViewById<Button>(R.id.btn_dechargement)
        btn_dechargement.setOnClickListener {
            findNavController().navigate(R.id.action_mouvementsFragment_to_dechargementFragment)
        }

        val btn_liste= root.findViewById<Button>(R.id.btn_liste)
        btn_liste.setOnClickListener {
            findNavController().navigate(R.id.action_mouvementsFragment_to_listeFragment)
        }

        return root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarTitle = requireView().findViewById<TextView>(R.id.appBarTitle)
        appBarTitle.text = "Mobiporcu - Mouvements"

        val myDb = DatabaseHandler(context!!,MobiPorcu.dbVersion)
        // Gives the shared search icon this screen's own gallery search action, so navigation
        // starts from the correct destination.
        MobiPorcu.setOptionsMenu(context!!, requireView().findViewById(R.id.img_bt),requireView().findViewById(R.id.img_synchro),requireView().findViewById(R.id.img_search), requireView().findViewById(R.id.img_home), findNavController(), R.id.action_mouvementsFragment_to_gallerySearchFragment, myDb, activity!!, null)

    }

}
