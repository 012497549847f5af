/*
 * Lists every animal in the database and narrows the list as the user types in a search field.
 * onCreateView loads all animals and builds the GalleryAnimalAdapter. The query listener set in
 * onViewCreated then filters that adapter on each text change, so the adapter must exist before
 * the listener fires.
 */
package com.prilara.mobiporcu.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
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

class GallerySearchFragment : Fragment() {

        /**
         * Assigned in refreshData during onCreateView; the search listener depends on it.
         */
        lateinit var listAdapter : GalleryAnimalAdapter
        lateinit var myDb : DatabaseHandler

        var listofData : ArrayList<AnimalClass> = ArrayList()
        /**
         * After refreshData this is the same list object as listofData, not a copy.
         */
        var filteredData : ArrayList<AnimalClass> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val root = inflater.inflate(R.layout.fragment_gallery_search, container, false)

        // On lance la connexion à la BDD
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        refreshData(root)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On récupère le titre de notre thème
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Recherche Animaux"

        // On formate notre search view
        requireView().findViewById<SearchView>(R.id.searchView).apply {

            // Opens the search field expanded rather than as an icon.
            isIconified = false
            queryHint = "Numéro de travail"

        }

        // On branche notre listener
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning false leaves submit to the SearchView's default handling; filtering
            // already happens on each change.
            override fun onQueryTextSubmit(query: String?): Boolean {
               return(false)
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Each change, including clearing the field, passes the full current text to the
                // adapter's filter.
                listAdapter.getFilter().filter(newText!!)
                return(false)

            }

        })
    }

    private fun refreshData(root : View){

        //On va chercher les données
        listofData = myDb.listAllAnimals()

        // With no animals, a message is shown and a back navigation is requested.
        if(listofData.isEmpty()){

            Toast.makeText(context!!, "Aucun animal", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()

        }

        filteredData = listofData

        // Uses the search-to-sheet action, so tapped rows navigate from this screen.
        listAdapter = GalleryAnimalAdapter(
            context!!,
            filteredData,
            myDb,
            findNavController(),
            R.id.action_gallerySearchFragment_to_ficheAnimalFragment
        )


        // On branche le layoutManager
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context!!)

        // On branche l'adapter
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter



    }
}
