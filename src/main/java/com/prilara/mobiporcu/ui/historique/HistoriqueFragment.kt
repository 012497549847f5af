/*
 * Entry screen of the history. It loads grouped events through the database handler, lists them
 * with HistoriqueAdapter and lets a tap open the detail screen through the
 * historiqueDetailFragment action. With no events it shows a short toast and pops itself off the
 * back stack instead of building the list. onViewCreated sets the title and wires the toolbar
 * icons, reusing the handler created in onCreateView.
 */
package com.prilara.mobiporcu.ui.historique

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.HistoriqueGroupItem
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class HistoriqueFragment : Fragment() {

    private lateinit var myDb: DatabaseHandler

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_historique, container, false)
        val context = requireContext()

        // This is kept in the field so that onViewCreated can pass the same handler to
        // setOptionsMenu.
        myDb = DatabaseHandler(context, MobiPorcu.dbVersion)

        val items: ArrayList<HistoriqueGroupItem> = myDb.getEventsGrouped()
        if (items.isEmpty()) {
            Toast.makeText(context, "Aucun événement enregistré", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            // The root view is still returned after popping, so onViewCreated still runs on it and
            // sets the title and menu on a list that has no adapter.
            return root
        }

        val adapter = HistoriqueAdapter(
            context,
            items,
            findNavController(),
            R.id.action_historiqueFragment_to_historiqueDetailFragment
        )
        root.findViewById<RecyclerView>(R.id.recyclerHistorique).layoutManager =
            LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.recyclerHistorique).adapter = adapter

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Historique"

        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_historiqueFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            null
        )
    }
}
