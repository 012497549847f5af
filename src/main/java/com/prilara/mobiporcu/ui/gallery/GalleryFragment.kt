/*
 * Shows a scrollable list of animals read from the local database, chosen either by a FilterClass
 * passed under the "filter" argument or by a place number under "lieu". onCreateView opens the
 * DatabaseHandler, loads the matching animals and binds a GalleryAnimalAdapter whose rows lead to
 * the animal sheet. onViewCreated then sets up the shared toolbar and, when Bluetooth is already
 * connected, starts a service that passes received text to receiveBtMsg. That callback looks the
 * text up as an animal and either opens its sheet or starts listening again. myDb must be set in
 * onCreateView before onViewCreated hands it to the menu.
 */
package com.prilara.mobiporcu.ui.gallery

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.FilterClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class GalleryFragment : Fragment() {

    /**
     * Set in onCreateView; the refresh methods and the options menu all rely on that having run
     * first.
     */
    lateinit var myDb : DatabaseHandler
    /**
     * Holds the rows from the last load; each refresh replaces it and hands it to the new adapter.
     */
    var listofData : ArrayList<AnimalClass> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_gallery, container, false)

        // On lance la connexion à la BDD
        myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

        //On récupère le filtre
        if(arguments != null && requireArguments().containsKey("filter"))
        {
            // "filter" is checked first, so if both keys are present the place is ignored; with
            // neither key no adapter is attached and the list stays blank.
            val filter = requireArguments()["filter"] as FilterClass
            refreshData(root,filter)
        }

        else if (arguments != null && requireArguments().containsKey("lieu"))
        {
            // The value must be stored as an Int, otherwise this cast throws.
            val lieu = requireArguments()["lieu"] as Int
            refreshDataFromLieu(root,lieu)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On récupère le titre de notre thème
        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Mobiporcu - Animaux"


        // On va paramétrer nos éléments de menu
        MobiPorcu.setOptionsMenu(
            context!!,
            requireView().findViewById(R.id.img_bt),
            requireView().findViewById(R.id.img_synchro),
            requireView().findViewById(R.id.img_search),
            requireView().findViewById(R.id.img_home),
            findNavController(),
            R.id.action_nav_gallery_to_gallerySearchFragment,
            myDb,
            activity!!,
            ::receiveBtMsg
        )



        // Listening only starts when a connection already exists; incoming text goes to
        // receiveBtMsg, and the Bluetooth icon view is handed to the service.
        if (MobiPorcu.mIsConnected){
            MobiPorcu.mIsListening = false
            Log.i("CREATE", "Gallery")
            MobiPorcu.mIsListening = true
            BluetoothService(
                context!!,
                ::receiveBtMsg,
                requireView().findViewById(R.id.img_bt)
            ).createService()
        }
    }

    private fun refreshData(root : View, filter: FilterClass){

         //On va chercher les données
        listofData = myDb.listAllAnimalsWithFilter(filter)

        // An empty result shows a message and returns to the previous screen; the return stops an
        // adapter from being built for no rows.
        if(listofData.isEmpty()){

            Toast.makeText(context!!,"Aucun animal sélectionné", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }

        // Rows use the gallery-to-sheet action, so tapping an animal navigates from this screen.
        val listAdapter = GalleryAnimalAdapter(
            context!!,
            listofData,
                myDb,
        findNavController(),
            R.id.action_nav_gallery_to_ficheAnimalFragment
        )

        // On branche le layoutManager
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context!!)

        // On clear le viewPool
        root.findViewById<RecyclerView>(R.id.recyclerView).recycledViewPool.clear()

        // On branche l'adapter
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
    }


    /**
     * Same steps as refreshData, but the rows come from the place number instead of a filter.
     */
    private fun refreshDataFromLieu(root : View, lieu : Int){

        //On récupère les animaux de ce lieu
        listofData = myDb.listAnimalFromLieu(lieu)

        if(listofData.isEmpty()){

            Toast.makeText(context!!,"Aucun animal sélectionné", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }

        val listAdapter = GalleryAnimalAdapter(
            context!!,
            listofData,
            myDb,
            findNavController(),
            R.id.action_nav_gallery_to_ficheAnimalFragment
        )

        // On branche le layoutManager
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context!!)

        // On clear le viewPool
        root.findViewById<RecyclerView>(R.id.recyclerView).recycledViewPool.clear()

        // On branche l'adapter
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter

    }

    fun receiveBtMsg(data : String)
    {
        requireActivity().runOnUiThread {
            // Opens its own handler rather than using the field.
            val myDb = DatabaseHandler(context!!, MobiPorcu.dbVersion)

            val animal = myDb.getAnimal(data)

            // A match clears the shared listening flag and opens the animal's sheet with the animal
            // under "animal". No match sets the flag again and starts a fresh service with this same
            // callback, so the next message is also handled here.
            if (animal != null)
            {
                val myBundle = bundleOf("animal" to animal)

                MobiPorcu.mIsListening = false

                findNavController().navigate(R.id.ficheAnimalFragment, myBundle)
            }

            else
            {
                MobiPorcu.mIsListening = true
                Log.i("CREATE", "Gallery Erreur")
                BluetoothService(
                    context!!,
                    ::receiveBtMsg,
                    requireView().findViewById(R.id.img_bt)
                ).createService()
            }
        }
    }


}
