/*
 * Loads the animals waiting for one request type from DatabaseHandler and lists them with
 * GalleryWaitingAnimalAdapter, reusing the gallery layout. onCreateView reads the "request"
 * argument, opens the database and fills the list. onViewCreated then sets the title and wires the
 * shared options menu with the same database handle, so myDb must already be set when
 * onViewCreated runs. An empty result shows a toast and pops the back stack.
 */
package com.prilara.mobiporcu.ui.waiting

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.prilara.mobiporcu.ui.gallery.GalleryWaitingAnimalAdapter

import java.util.ArrayList

class listWaiting : Fragment() {
    var listofData = ArrayList<AnimalClass>()
    lateinit var myDb: DatabaseHandler

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_gallery, container, false)
        // The cast throws if the "request" argument is missing or is not an Int, because a null
        // result cannot be cast to Int.
        val requestTypeEvt = arguments?.get("request") as Int
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)
        refreshData(root, requestTypeEvt)
        return root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Animaux"
        MobiPorcu.setOptionsMenu(context!!,
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_listWaiting_to_gallerySearchFragment,
            myDb,
            activity!!,
            null
        )

    }
    private fun refreshData(root: View, requestTypeEvt: Int) {
        // Each call replaces the field with a fresh list from the database.
        listofData = myDb.listAllWaiting(requestTypeEvt)
        if (listofData.isEmpty()) {
            Toast.makeText(context!!, "Aucun animal sélectionné", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }
        val adapter =
            GalleryWaitingAnimalAdapter(context!!,
                listofData, myDb, findNavController(),R.id.action_listWaiting_to_ficheAnimalFragment)
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
            context!!
        )
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }
}
