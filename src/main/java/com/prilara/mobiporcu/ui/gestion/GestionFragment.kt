/*
 * Serves as a management hub screen: it inflates a layout whose six buttons each navigate, through
 * the Navigation component, to their own screen by a dedicated action. Once the view exists, it
 * titles the shared app bar and passes the bar's four icons, the nav controller, the
 * gallery-search action and a new DatabaseHandler to MobiPorcu.setOptionsMenu.
 */
package com.prilara.mobiporcu.ui.gestion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class GestionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val views = inflater.inflate(R.layout.fragment_gestion, container, false)

        // findNavController runs inside each click lambda, so the controller is looked up at click
        // time, when the fragment sits in its navigation host.
        views.findViewById<Button>(R.id.btn_alimentation).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_alimentationFragment)
        }
        views.findViewById<Button>(R.id.btn_sanitaire).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_sanitaireFragment)
        }
        views.findViewById<Button>(R.id.btn_pesee).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_peseeFragment)
        }
        views.findViewById<Button>(R.id.btn_prise_sang).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_priseSangFragment)
        }
        views.findViewById<Button>(R.id.btn_sterilisation).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_sterilisationFragment)
        }
        views.findViewById<Button>(R.id.btn_finition).setOnClickListener {
            findNavController().navigate(R.id.action_gestionFragment_to_finitionFragment)
        }
        return views
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The app bar views are looked up in this fragment's own inflated layout, so
        // fragment_gestion must contain appBarTitle and the four icon ids.
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Gestion"

        // The !! calls throw if the fragment is detached, which cannot happen during
        // onViewCreated.
        val db = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        MobiPorcu.setOptionsMenu(
            context!!,
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_gestionFragment_to_gallerySearchFragment,
            db,
            activity!!,
            null
        )
    }

}
