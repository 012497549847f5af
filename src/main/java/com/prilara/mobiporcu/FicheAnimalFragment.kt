/*
 * Shows the detail sheet of one animal that arrives in the fragment arguments under "animal",
 * filling it from the local database. onCreateView reads the animal and its related records
 * (places, events, piglets, parents) and sets the header, the event list and a tab pager of 2 or 4
 * pages chosen by animal type. onResume reloads the events and the animal itself by NID.
 * onViewCreated wires the Bluetooth reader, the shared options menu and back handling. Every jump
 * to another animal (parent, piglet, scanned tag) re-enters this same fragment through the self
 * action with a new "animal" bundle, after clearing MobiPorcu.mIsListening.
 */
package com.prilara.mobiporcu

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.prilara.mobiporcu.ui.ficheAnimal.DiversFragment
import com.prilara.mobiporcu.ui.ficheAnimal.GestionFragment
import com.prilara.mobiporcu.ui.ficheAnimal.TruieFragment
import com.prilara.mobiporcu.ui.ficheAnimal.TruieNaissanceFragment
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_fiche_animal.view.*
import kotlinx.android.synthetic.main.item_info_evt.view.*
import kotlinx.android.synthetic.main.item_info_porcelet.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FicheAnimalFragment : Fragment() {

    /**
     * Null until onCreateView reads the arguments, then replaced in onResume by a fresh database
     * read. ViewPagerAdapter.createFragment reads it whenever it builds a page, so it must be set
     * before the pager creates its pages.
     */
    var animal: AnimalClass? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_fiche_animal, container, false)

        // The "animal" argument is required: a missing or null value makes this non-null cast
        // throw.
        animal = arguments?.get("animal") as AnimalClass
        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        // Events are loaded by NID, so the animal must carry a non-null NID.
        val evtsList = myDb.getEvts(animal!!.NID!!)
        val locale = Locale.getDefault()

        // The birth date DN is read as dd/MM/yyyy, or no week is shown; the parsed date gives the week
        // number shown for several types below.
        val inputFormat = SimpleDateFormat("dd/MM/yyyy", locale)
        val output = try { inputFormat.parse(animal?.DN) } catch (e: Exception) { null }
        val c = Calendar.getInstance()

        if (output != null) c.time = output
        // Calendar.getInstance uses the default locale, so WEEK_OF_YEAR follows that locale's
        // rules for the first day of the week and the first week.
        // An unreadable date shows "NA".
        val numWeek: Any = if (output != null) c[Calendar.WEEK_OF_YEAR] else "NA"

        val listLieux = myDb.listAllLieux()
        // indexOfFirst gives -1 when no place matches, and an ID_Lieu of 0 or below also counts as
        // no place.
        val indexLieux = listLieux.indexOfFirst { it.ID_Lieu == animal!!.ID_Lieu}
        if (animal!!.ID_Lieu > 0 && indexLieux != -1) {
            view.txtLieu.text = listLieux[indexLieux].Nom
        } else {
            // INVISIBLE rather than GONE, so the label keeps its space in the header.
            view.txtLieu.visibility = View.INVISIBLE
        }

        // A null or empty family hides the label; otherwise sex "F" gets the "FAM:" prefix and any
        // other sex "LIG:".
        if (animal!!.Famille != null && animal!!.Famille != "") {
            if (animal!!.Sexe == "F") {
                view.txtFamille.text = "FAM: ${animal!!.Famille}"
            } else {
                view.txtFamille.text = "LIG: ${animal!!.Famille}"
            }
        } else {
            view.txtFamille.visibility = View.INVISIBLE
        }


        // Status 0 hides the label on a white header; 1 to 4 show a label and tint the header; any
        // other value leaves the layout as inflated.
        when (animal?.Statut) {
            0 -> {
                view.headerFicheAnimal.labelColor.visibility = View.GONE
                view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.white))
            }
            1 -> { view.headerFicheAnimal.labelColor.text = "Date de sevrage atteint"
                view.headerFicheAnimal.labelColor.visibility = View.VISIBLE
                view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.lightGreen))
            }
            2 -> { view.headerFicheAnimal.labelColor.text = "Blue"
                view.headerFicheAnimal.labelColor.visibility = View.VISIBLE
                view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.lightBlue))

            }
            3 -> { view.headerFicheAnimal.labelColor.text = "Yellow"
                view.headerFicheAnimal.labelColor.visibility = View.VISIBLE
                view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.lightYellow))

            }
            4 -> { view.headerFicheAnimal.labelColor.text = "Red"
                view.headerFicheAnimal.labelColor.visibility = View.VISIBLE
                view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.lightRed))

            }
        }

        // Two pages by default; types "C" and "T" use four. For "H", "V", "X", "O" and "P" the tab
        // at index 0 is removed twice, and since indices shift after each removal this drops the
        // first two tabs, leaving as many tabs as pages.
        var nbTabs = 2
        when (animal?.Type) {
            "C" -> {
                Picasso.get().load(R.drawable.pig_c).into(view.img_animal)
                nbTabs = 4
                // Types "C", "H", "X", "O" and "P" show the birth week number; "T" and "V" do not.
                view.txtSemaine?.text = numWeek.toString()
                view.lblSemaine.visibility = View.VISIBLE
            }
            "H" -> {
                Picasso.get().load(R.drawable.pig_h).into(view.img_animal)
                view.tabLayout.removeTabAt(0)
                view.tabLayout.removeTabAt(0)
                view.txtSemaine?.text = numWeek.toString()
                view.lblSemaine.visibility = View.VISIBLE
            }
            "T" -> {
                Picasso.get().load(R.drawable.pig_t).into(view.img_animal)
                val nid = animal!!.NID!!
                nbTabs = 4
                // Two passes on the same code: this one sets the text (and for 9 loads the
                // piglets), the next one styles the badge. Codes other than 2, 9 and 3 leave
                // txtRepro as inflated.
                when (animal?.Dernier_evt_repro) {
                    2 -> view.txtRepro.text = "Gestante"
                    9 -> {
                        view.txtRepro.text = "Maternité"
                        // The piglets are those listed for this mother with the date of her last
                        // event returned by getLastEvtDateMiseBas; that date must be non-null.
                        val evt = myDb.getLastEvtDateMiseBas(nid)
                        val porcelets= myDb.listAnimalByNidMere(nid, evt.Date_evt!!)
                        // Two columns; nested scrolling is off so the grid scrolls with the outer
                        // NestedScrollView instead of on its own.
                        view.recyclerPorcelets.layoutManager = GridLayoutManager(requireContext(),2)
                        view.recyclerPorcelets.adapter = PorceletsAdapter(requireContext(), porcelets)
                        view.recyclerPorcelets.isNestedScrollingEnabled = false
                        view.recyclerPorcelets.setHasFixedSize(true)
                        // For code 9 the next date reads as weaning, for code 2 (below) as
                        // farrowing; both come from Date_next.
                        view.txtDateNext.text = "Sevrage le ${animal?.Date_next}"
                        view.txtDateNext.visibility = View.VISIBLE
                    }
                    3 -> view.txtRepro.text = "Disponible"
                }
                when (animal?.Dernier_evt_repro) {
                    2 -> {
                        view.txtRepro.visibility = View.VISIBLE
                        view.txtDateNext.text = "Mise bas le ${animal?.Date_next}"
                        view.txtDateNext.visibility = View.VISIBLE
                        view.txtRepro.setPadding(8, 2, 8, 2)
                        view.txtRepro.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.colorOrange))
                        view.txtRepro.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
                    }
                    9 -> {
                        view.txtRepro.visibility = View.VISIBLE
                        view.txtRepro.setPadding(8, 2, 8, 2)
                        view.txtRepro.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.colorPrimaryDark))
                        view.txtRepro.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
                    }
                    3 -> {
                        view.txtRepro.visibility = View.VISIBLE
                        view.txtRepro.setPadding(8, 2, 8, 2)
                        view.txtRepro.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.colorRed))
                        view.txtRepro.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
                    }
                }
            }
            "V" -> {
                Picasso.get().load(R.drawable.pig_v).into(view.img_animal)
                view.tabLayout.removeTabAt(0)
                view.tabLayout.removeTabAt(0)
            }
            "X" -> {
                Picasso.get().load(R.drawable.pig_x).into(view.img_animal)
                view.tabLayout.removeTabAt(0)
                view.tabLayout.removeTabAt(0)
                view.txtSemaine?.text = numWeek.toString()
                view.lblSemaine.visibility = View.VISIBLE
            }
            "O" -> {
                Picasso.get().load(R.drawable.pig_o).into(view.img_animal)
                view.tabLayout.removeTabAt(0)
                view.tabLayout.removeTabAt(0)
                view.txtSemaine?.text = numWeek.toString()
                view.lblSemaine.visibility = View.VISIBLE
            }
            "P" -> {
                Picasso.get().load(R.drawable.pig_p).into(view.img_animal)
                view.tabLayout.removeTabAt(0)
                view.tabLayout.removeTabAt(0)
                view.txtSemaine?.text = numWeek.toString()
                view.lblSemaine.visibility = View.VISIBLE
            }
        }

        // Rows are one per event; the adapter also receives the parente and place lists read here.
        view.recyclerEvts.layoutManager = LinearLayoutManager(requireContext())
        val listParente = myDb.listAllVerratParente(animal!!.NID!!)
        val listLieu = myDb.listAllLieux()
        view.recyclerEvts.adapter = EvtsAdapter(requireContext(), evtsList, listParente, listLieu)
        view.recyclerEvts.isNestedScrollingEnabled = false
        view.recyclerEvts.setHasFixedSize(true)

        // The page count must match the tabs left in the layout above, since tab positions are
        // used directly as page positions.
        view.viewPager.adapter = ViewPagerAdapter(this, nbTabs)
        // Keep the selected tab in step with the displayed page
        view.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                view.tabLayout.selectTab(view.tabLayout.getTabAt(position))
            }
        })

        view.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Looked up through requireView() because the listener only fires once the view is
                // attached to this fragment.
                requireView().viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Runs after the status colours, so a dead animal's grey header overrides any status tint,
        // and the tabs and pages are hidden altogether.
        if (animal!!.Mort == 1) {
            // Le porc est mort
            view.viewPager.visibility = View.GONE
            view.tabLayout.visibility = View.GONE

            view.headerFicheAnimal.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grisMort))
        }

        view.txtNID.text = animal?.NID

        view.txtWKID.text = animal?.WkID

        view.txtSexe.text = animal?.Sexe.toString()

        view.txtDate.text = animal?.DN.toString()


        // A parente of exactly 2.0 is displayed as unknown; any other value is printed as is.
        when (animal?.Parente) {
            2.0 -> view.txtParente.text = "Consanguinité inconnue"
            else -> view.txtParente.text = "Consanguinité: ${animal?.Parente}"
        }

        // The tag icon only shows when EID is non-empty; onResume redoes this check after
        // reloading.
        if (animal?.EID.isNullOrEmpty()){
            view.img_boucle.visibility = View.GONE
        }


        // The father button is disabled when there is no NID_Pere or no stored record for it; the
        // NID is still shown as its text in the second case.
        if (animal?.NID_Pere == null) {
            view.btn_pere.isClickable = false
            view.btn_pere.isEnabled = false
        } else {
            val pere = myDb.getAnimalNid(animal!!.NID_Pere!!)
            view.btn_pere.text = animal!!.NID_Pere
            if (pere == null) {
                view.btn_pere.isClickable = false
                view.btn_pere.isEnabled = false
            }
            // Set even when the button is disabled; a disabled button does not deliver clicks, so
            // the null pere is never navigated to.
            view.btn_pere.setOnClickListener {
                val myBundle = bundleOf("animal" to pere)
                // Listening is cleared before every navigation in this class; the new instance
                // turns it back on in onViewCreated when connected.
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                        R.id.action_ficheAnimalFragment_self,
                        myBundle
                )
            }
        }

        // Same rules as the father button: disabled without NID_Mere or without a stored record.
        if (animal?.NID_Mere == null) {
            view.btn_mere.isClickable = false
            view.btn_mere.isEnabled = false
        } else {
            val mere = myDb.getAnimalNid(animal!!.NID_Mere!!)
            view.btn_mere.text = animal!!.NID_Mere
            if (mere == null) {
                view.btn_mere.isClickable = false
                view.btn_mere.isEnabled = false
            }
            view.btn_mere.setOnClickListener {
                val myBundle = bundleOf("animal" to mere)
                MobiPorcu.mIsListening = false
                findNavController().navigate(
                        R.id.action_ficheAnimalFragment_self,
                        myBundle
                )
            }
        }
        return view
    }

    /**
     * Rebuilds the event list and re-reads the animal by NID each time the sheet comes back to the
     * foreground, so changes made on other screens show up.
     */
    override fun onResume() {
        super.onResume()
        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        val evtsList = myDb.getEvts(animal!!.NID!!)
        val recyclerEvts = requireView().recyclerEvts
        recyclerEvts.layoutManager = LinearLayoutManager(requireContext())

        val listParente = myDb.listAllVerratParente(animal!!.NID!!)
        val listLieu = myDb.listAllLieux()
        recyclerEvts.adapter = EvtsAdapter(requireContext(), evtsList, listParente, listLieu)

        // After this reload the tag icon, the sex and the pages are refreshed; the other header
        // fields keep the values set in onCreateView.
        animal = myDb.getAnimalNid(animal!!.NID!!)
        var nbTabs = 2
        when (animal?.Type) {
            "C" -> nbTabs = 4
            "T" -> nbTabs = 4
        }

        requireView().viewPager.adapter = ViewPagerAdapter(this, nbTabs)

        // Both branches set visibility, so a tag added elsewhere makes the icon reappear.
        if (animal?.EID.isNullOrEmpty()){
            requireView().img_boucle.visibility = View.GONE
        } else {
            requireView().img_boucle.visibility = View.VISIBLE
        }
        requireView().txtSexe.text = animal?.Sexe.toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("Home", "Fiche Created")

        // Only when a Bluetooth link exists: listening is turned on and a service is started that
        // hands each received string to receiveBtMsg and updates img_bt.
        if (MobiPorcu.mIsConnected) {
            MobiPorcu.mIsListening = false
            Log.i("CREATE", "Fiche Animal")
            MobiPorcu.mIsListening = true
            BluetoothService(requireContext(), this::receiveBtMsg, requireView().img_bt).createService()
        }

        // Hides any keyboard left open by the previous screen.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)

        requireView().appBarTitle.text = "Mobiporcu - Fiche Animal"

        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        // Shared toolbar setup; its search button uses this fragment's action to the search
        // gallery and reuses receiveBtMsg for Bluetooth input.
        MobiPorcu.setOptionsMenu(requireContext(), requireView().img_bt, requireView().img_synchro, requireView().img_search, requireView().img_home, this.findNavController(),R.id.action_ficheAnimalFragment_to_gallerySearchFragment, myDb, requireActivity(), this::receiveBtMsg)

        // Back pops once, and pops again if that lands on the search gallery, so returning skips
        // the search screen.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle the back button event
                findNavController().popBackStack()
                if (findNavController().currentDestination!!.id == (R.id.gallerySearchFragment)) {
                    findNavController().popBackStack()
                }
            }
        }
        // Registered with this fragment as owner, so the callback is removed when the fragment's
        // lifecycle is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)

        // Stretches the content to fill the scroll view, so the header and lists scroll together
        // as one page.
        view.nestedScroll.isFillViewport = true
        view.nestedScroll.isScrollContainer = true
        view.nestedScroll.setMeasureAllChildren(true)
        view.nestedScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> })
    }

    /**
     * Handles a string read over Bluetooth: if getAnimal finds a matching animal its sheet is
     * opened; otherwise listening is re-enabled and a new service is started to wait for the next
     * read.
     */
    fun receiveBtMsg(data: String) {
        requireActivity().runOnUiThread {
        val myDb = DatabaseHandler(requireContext(), MobiPorcu.dbVersion)
        val scannedAnimal = myDb.getAnimal(data)
        if (scannedAnimal != null) {
            val myBundle = bundleOf("animal" to scannedAnimal)
            MobiPorcu.mIsListening = false
            findNavController().navigate(
                    R.id.action_ficheAnimalFragment_self,
                    myBundle
            )
        } else {
            MobiPorcu.mIsListening = true
            Log.i("CREATE", "Fiche Animal Erreur")
            BluetoothService(requireContext(), this::receiveBtMsg, requireView().img_bt).createService()
        }
        }
    }

    /**
     * One row per event, showing its type label, date and medicament.
     */
    inner class EvtsAdapter(val context: Context, private var arrayOfData: ArrayList<EvtClass>, var arrayOfParente: ArrayList<ParenteClass>, var arrayOfLieux: ArrayList<LieuClass>) : RecyclerView.Adapter<EvtsAdapter.MyViewHolder>() {
        val fragment = this@FicheAnimalFragment
        override fun getItemCount(): Int {
            return arrayOfData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_info_evt,parent,false)
            return MyViewHolder(v)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter = this@EvtsAdapter

            fun setText(data : EvtClass) {

                // Event type ids index typeEvt from 1: id 1 reads typeEvt[0]; an id of 0 or beyond
                // the list size throws. Rows with Automatique == 1 get " (Auto)" appended.
                itemView.txtTypeEvt.text = "${MobiPorcu.typeEvt[data.ID_Type_evt - 1]}${if (data.Automatique == 1) " (Auto)" else ""}"
                itemView.txtDateEvt.text = "${data.Date_evt} ${data.Medicament}"
                itemView.setOnClickListener(EvtInfoClickListener(this, data))
            }
        }
    }

    /**
     * Two-column grid of piglets; tapping one opens its own sheet.
     */
    inner class PorceletsAdapter(private val context: Context, private var arrayOfData: ArrayList<AnimalClass>) : RecyclerView.Adapter<PorceletsAdapter.MyViewHolder>() {
        val fragment = this@FicheAnimalFragment
        override fun getItemCount(): Int {
            return arrayOfData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_info_porcelet,parent,false)
            return MyViewHolder(v)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }

        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter = this@PorceletsAdapter

            fun setText(data : AnimalClass) {
                itemView.txtWkid.text = data.WkID
                // Only sex "M" gets the male icon; any other value, null included, gets the female
                // one.
                if (data.Sexe == "M") {
                    itemView.imgSexe.setImageResource(R.drawable.ic_signe_m)
                } else {
                    itemView.imgSexe.setImageResource(R.drawable.ic_signe_f)
                }

                itemView.setOnClickListener(OpenAnimalListener(this, data))
            }
        }
    }

    /**
     * Maps page positions to fragments, all built from the current animal. With count 4: 0
     * TruieNaissance, 1 Truie, 2 Gestion, 3 Divers. With count 2 only positions 0 and 1 occur: 0
     * Gestion, 1 Divers.
     */
    private inner class ViewPagerAdapter(f: Fragment, val count: Int) : FragmentStateAdapter(f) {
        override fun getItemCount(): Int {
            return count
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> if (count == 4) {
                    TruieNaissanceFragment.newInstance(animal!!)
                } else {
                    GestionFragment.newInstance(animal!!)
                }
                1 -> if (count == 4) {
                    TruieFragment.newInstance(animal!!)
                } else {
                    DiversFragment.newInstance(animal!!)
                }
                2 -> GestionFragment.newInstance(animal!!)
                else -> DiversFragment.newInstance(animal!!)
            }
        }
    }
}
