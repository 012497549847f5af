/*
 * Shows the animals behind one history row. onCreateView reads date and typeId from the arguments,
 * loads the matching animals through the database handler and lists them with
 * HistoriqueDetailAdapter, whose taps navigate with the chosen animal. onViewCreated then builds
 * the header from typeName and date and wires the toolbar icons through MobiPorcu.setOptionsMenu.
 * The argument keys are the ones HistoriqueAdapter writes into its Bundle.
 */
package com.prilara.mobiporcu.ui.historique

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R

class HistoriqueDetailFragment : Fragment() {

    /**
     * This is set in onCreateView and used again in onViewCreated for the options menu.
     * onCreateView runs first, so the field is always initialised by then.
     */
    private lateinit var myDb: DatabaseHandler

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_historique_detail, container, false)
        val context = requireContext()

        myDb = DatabaseHandler(context, MobiPorcu.dbVersion)

        val date = arguments?.getString("date") ?: ""
        // getString gives null for a missing key, so missing arguments and a missing key both end
        // as an empty date. getInt already returns 0 for a missing key, so typeId is 0 in both
        // cases.
        val typeId = arguments?.getInt("typeId") ?: 0

        val animals: ArrayList<AnimalClass> = myDb.getAnimalsByDateAndType(date, typeId)

        val adapter = HistoriqueDetailAdapter(
            context,
            animals,
            findNavController(),
            R.id.action_historiqueDetailFragment_to_ficheAnimalFragment
        )
        root.findViewById<RecyclerView>(R.id.recyclerHistoriqueDetail).layoutManager =
            LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.recyclerHistoriqueDetail).adapter = adapter

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val typeName = arguments?.getString("typeName") ?: ""
        val date = arguments?.getString("date") ?: ""

        requireView().findViewById<TextView>(R.id.appBarTitle).text = "Historique"
        // If the arguments are missing, the header reduces to " - ".
        view.findViewById<TextView>(R.id.txtDetailHeader).text = "$typeName - $date"

        MobiPorcu.setOptionsMenu(
            requireContext(),
            requireView().findViewById<ImageView>(R.id.img_bt),
            requireView().findViewById<ImageView>(R.id.img_synchro),
            requireView().findViewById<ImageView>(R.id.img_search),
            requireView().findViewById<ImageView>(R.id.img_home),
            findNavController(),
            R.id.action_historiqueDetailFragment_to_gallerySearchFragment,
            myDb,
            requireActivity(),
            null
        )
    }
}
