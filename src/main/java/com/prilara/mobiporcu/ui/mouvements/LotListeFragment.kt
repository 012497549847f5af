/*
 * Shows a batch of animals passed in the fragment arguments, lets the user add to it and remove
 * from it, then hands it on to the next screen. onCreateView opens the database and unpacks the
 * list. onViewCreated then wires the toolbar, the floating action menu, the validate button, an
 * optional Bluetooth listener and a RecyclerView whose adapter holds the very same list object.
 * Animals come in through the place dialog, the manual dialog or Bluetooth messages sent to
 * receiveBtMsg, and a left swipe removes them. After any change to the list, the adapter must be
 * notified and the count text refreshed, or the screen falls out of step with the data.
 */
package com.prilara.mobiporcu.ui.mouvements

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.AnimalClass
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.LieuClass
import com.prilara.mobiporcu.ListAnimalClass
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Fragment holding the working batch; the list in listAnimals is the single source the
 * RecyclerView, the count label and the navigation all read from.
 */
class LotListeFragment : Fragment() {

    /**
     * Set in onCreateView, so it must not be touched before the view is created; onViewCreated and
     * the dialogs rely on that order.
     */
    lateinit var myDb: DatabaseHandler
    /**
     * Reloaded from the database each time the place dialog opens; the spinner position indexes
     * into this list.
     */
    lateinit var listLieux: ArrayList<LieuClass>
    /**
     * Place names in the same order as listLieux, so spinner position N refers to listLieux[N].
     */
    lateinit var listLieuxNoms: ArrayList<String>
    /**
     * Taken from the "listAnimals" argument; the cast fails if that argument is missing or of
     * another type.
     */
    lateinit var listAnimals: ListAnimalClass
    /**
     * Assigned in onViewCreated, so the place dialog and swipe handler can only run after the view
     * exists.
     */
    lateinit var myAdapter: RecyclerView.Adapter<LotListeAdapter.MyViewHolder>
    /**
     * Tracks whether the mini buttons are shown; the main button toggles it through showFABMenu
     * and closeFABMenu.
     */
    var isFABOpen = false
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view= inflater.inflate(R.layout.fragment_lot_liste, container, false)
        myDb = DatabaseHandler(this.context!!, MobiPorcu.dbVersion)
        listAnimals=arguments!!.get("listAnimals") as ListAnimalClass
        return view
    }

    private fun dialogAddAnimal(){
        val mDialogView= LayoutInflater.from(this.context).inflate(R.layout.animal_dialog, null)
        val mBuilder=AlertDialog.Builder(this.context!!)
                .setView(mDialogView)
                .setTitle("Ajout d'un animal")
        // The Valider handler receives both the fragment and the inflated view so it can read the
        // dialog fields and update this fragment.
        mBuilder.setPositiveButton( "Valider", AddAnimalDialogListener(this,mDialogView) )
        val newDialog: AlertDialog =mBuilder.create()
        newDialog.show()
    }

    private fun showFABMenu(){
        isFABOpen = true
        // Raises the two mini buttons and their labels to stacked offsets, 30 and 60 dimension
        // units above the main button, so they do not overlap.
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).show()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility=View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility=View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(-resources.getDimension(R.dimen.standard_60))
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(-resources.getDimension(R.dimen.standard_30))
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(-resources.getDimension(R.dimen.standard_60))
    }

    private fun closeFABMenu(){
        isFABOpen = false
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).hide()
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).hide()
        requireView().findViewById<TextView>(R.id.txtSaisie).visibility=View.GONE
        requireView().findViewById<TextView>(R.id.txtLieu).visibility=View.GONE
        // Translations go back to zero so the next open animates upward again from the base
        // position.
        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).animate().translationY(0f)
        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtSaisie).animate().translationY(0f)
        requireView().findViewById<TextView>(R.id.txtLieu).animate().translationY(0f)
    }

    private fun dialogAddLieu() {
        // The places are fetched fresh each time so the spinner reflects the current database
        // contents.
        listLieux = myDb.listAllLieux()
        listLieuxNoms = ArrayList()

        for (lieu in listLieux) {
            listLieuxNoms.add(lieu.Nom!!)
        }

        val dialogBuilder = AlertDialog.Builder(this.context!!)
        val dialogView = LayoutInflater.from(this.context!!).inflate(R.layout.dialog_lot_lieu, null)
        // A mutable int box shared with the spinner listener; it starts at 0, so if the selection
        // never changes the first place is used.
        val selectionPos= Ref.IntRef()
        selectionPos.element=0

        dialogView.findViewById<Spinner>(R.id.lieux_spinner).onItemSelectedListener = AddLieuSpinnerListener(selectionPos)

        val adapter = ArrayAdapter(this.context!!, R.layout.spinner_item, listLieuxNoms)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dialogView.findViewById<Spinner>(R.id.lieux_spinner).adapter = adapter

        dialogBuilder.setView(dialogView)
        dialogBuilder.setPositiveButton("Valider") { dialog, _ ->
            // With no place in the database there is nothing to add.
            if (listLieux.isNotEmpty()) listAnimals.list.addAll(myDb.getAnimalByLieu(listLieux[selectionPos.element].ID_Lieu, "and TYPE = 'X'"))
            requireView().findViewById<TextView>(R.id.txt_nb_animaux).text= "${listAnimals.list.size}${if(listAnimals.list.size==1) " animal" else " animaux"}"
            myAdapter.notifyDataSetChanged()
            // Enables validation once the batch is non-empty; nothing here disables it again.
            if (listAnimals.list.size > 0) {
                requireView().findViewById<Button>(R.id.btn_valider).isEnabled = true
                requireView().findViewById<Button>(R.id.btn_valider).isClickable = true
            }
            dialog.dismiss()
        }.setNegativeButton("Annuler", AddLieuCancelListener)

        val newDialog: AlertDialog = dialogBuilder.create()
        newDialog.show()
    }

    /**
     * Invoked by BluetoothService with the received text, which is used directly as the key for
     * getAnimal.
     */
    fun receiveBtMsg(data: String){
        Log.i("Home", data)
        var animalInfo=myDb.getAnimal(data)
        // The database lookup happens first and only the view update is posted to the UI thread,
        // since views must only be touched there.
        requireActivity().runOnUiThread (AddAnimalToLotTask(this,animalInfo))
    }

    /**
     * Adapter over a separate list that draws animal cards with type icon, identifiers, birth
     * date, tag icon and a grey card for dead animals; it also carries a dialog reference.
     */
    inner class ListAnimalAdapter(private val context: Context, private var arrayOfData: ArrayList<AnimalClass>,val newDialog: AlertDialog): RecyclerView.Adapter<ListAnimalAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val v =
                    LayoutInflater.from(context).inflate(R.layout.item_info_nbgr, parent, false)
            return MyViewHolder(v)
        }

        override fun getItemCount(): Int {
            return arrayOfData.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = arrayOfData[position]
            holder.setText(data)
        }

        inner class MyViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

            @SuppressLint("SetTextI18n")
            fun setText(data: AnimalClass) {
                // The one-letter type selects the pig drawable; a letter outside these seven loads
                // nothing.
                when (data.Type) {
                    "C" -> Picasso.get().load(R.drawable.pig_c).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "H" -> Picasso.get().load(R.drawable.pig_h).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "T" -> Picasso.get().load(R.drawable.pig_t).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "V" -> Picasso.get().load(R.drawable.pig_v).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "X" -> Picasso.get().load(R.drawable.pig_x).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "O" -> Picasso.get().load(R.drawable.pig_o).into(itemView.findViewById<ImageView>(R.id.img_animal))
                    "P" -> Picasso.get().load(R.drawable.pig_p).into(itemView.findViewById<ImageView>(R.id.img_animal))
                }

                itemView.findViewById<TextView>(R.id.txtNID).text=data.NID
                itemView.findViewById<TextView>(R.id.txtWKID).text=data.WkID
                itemView.findViewById<TextView>(R.id.txtDate).text="${data.DN}"

                // The tag icon shows only when the animal has a non-empty EID.
                if (data.EID.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.GONE
                } else {
                    itemView.findViewById<ImageView>(R.id.img_boucle).visibility = View.VISIBLE
                }

                itemView.findViewById<CardView>(R.id.cardViewAnimal).setOnClickListener(CardClickListener(this,data))

                // Only animals with mort equal to 1 get the grey background; no other branch sets
                // a colour.
                if (data.Mort==1) {
                    itemView.findViewById<CardView>(R.id.cardViewAnimal).setCardBackgroundColor(
                            ContextCompat.getColor(
                                    context,
                                    R.color.grisMort
                            )
                    )
                }
            }

        }

        /**
         * Closes the dialog holding the cards, then opens the tapped animal's sheet.
         */
        inner class CardClickListener(private val holder: MyViewHolder, private val data: AnimalClass) : View.OnClickListener {
            override fun onClick(v: View?) {
                newDialog.dismiss()
                MobiPorcu.mIsListening = false
                findNavController().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to data))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title suffix comes from the "label_frag" argument and reads "null" when that
        // argument is absent.
        requireView().findViewById<TextView>(R.id.appBarTitle).text="Mobiporcu - ${arguments?.getString("label_frag")}"

        MobiPorcu.setOptionsMenu(this.context!! ,  view.findViewById<ImageView>(R.id.img_bt), view.findViewById<ImageView>(R.id.img_synchro), view.findViewById<ImageView>(R.id.img_search), view.findViewById<ImageView>(R.id.img_home), findNavController(), -1, myDb, activity!!, null)

        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            if(!isFABOpen){
                showFABMenu()
            }else{
                closeFABMenu()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_manually).setOnClickListener {
            dialogAddAnimal()
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_lieu).setOnClickListener {
            dialogAddLieu()
        }

        requireView().findViewById<Button>(R.id.btn_valider).setOnClickListener {
            // Writes the edited batch back into the same bundle and forwards the whole bundle, so
            // the destination whose id is stored under "action" gets the label, the action and the
            // updated list together.
            arguments!!.putSerializable("listAnimals",listAnimals)
            findNavController().navigate(arguments?.getInt("action")!!, arguments)
        }

        // A Bluetooth service is only created when already connected, with receiveBtMsg passed as
        // its callback for incoming data.
        if(MobiPorcu.mIsConnected){
            MobiPorcu.mIsListening=false
            MobiPorcu.mIsListening=true
            Log.i("CREATE", "Lot Liste")
            BluetoothService(this.context!!, ::receiveBtMsg, requireView().findViewById(R.id.img_bt)).createService()
        }

        requireView().findViewById<TextView>(R.id.txt_nb_animaux).text="${listAnimals.list.size}${if(listAnimals.list.size==1) " animal" else " animaux"}"

        val mLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerLot).layoutManager = mLayoutManager
        // The adapter wraps listAnimals.list itself, not a copy, so adds and removes on that list
        // show up once the adapter is notified.
        myAdapter = LotListeAdapter(listAnimals.list, this.context!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerLot).adapter = myAdapter

        // Swiping an item to the left removes the animal from the batch
        val myCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            // Returning false refuses drag-and-drop reordering; only swipes are handled.
            override fun onMove(recyclerView: RecyclerView,
                                viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            // getMovementFlags allows only LEFT, so in practice every swipe that reaches here is a
            // left swipe.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                if(swipeDir==ItemTouchHelper.LEFT){
                    // The item is removed from the shared list before notifying, so the adapter's
                    // count already matches when it animates the removal.
                    listAnimals.list.removeAt(viewHolder.adapterPosition)
                    myAdapter.notifyItemRemoved(viewHolder.adapterPosition)
                    requireView().findViewById<TextView>(R.id.txt_nb_animaux).text= "${listAnimals.list.size}${if(listAnimals.list.size==1) " animal" else " animaux"}"
                }
            }
            // Draws a delete background behind the card while it is dragged left, after the
            // default drawing has moved the card by dX.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int,
                                     isCurrentlyActive: Boolean) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                // Custom drawing runs only on Lollipop or later; older versions keep the default
                // swipe look.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (dX < 0) {
                        // Clips drawing to the strip the card has uncovered, from right + dX to
                        // the right edge, so the icon and label show only in the revealed gap.
                        c.clipRect(viewHolder.itemView.right + dX, viewHolder.itemView.top.toFloat(), viewHolder.itemView.right.toFloat(), viewHolder.itemView.bottom.toFloat())
                        val p = Paint()
                        p.color = Color.BLACK
                        p.textSize = 56f
                        p.textAlign = Paint.Align.CENTER
                        val label: String = "Supprimer"
                        val drawable: Drawable = resources.getDrawable(android.R.drawable.ic_delete, null)

                        // The icon keeps its natural width, sits against the right edge and
                        // stretches to the full item height.
                        drawable.setBounds(
                                viewHolder.itemView.right - drawable.intrinsicWidth,
                                viewHolder.itemView.top,
                                viewHolder.itemView.right,
                                viewHolder.itemView.bottom
                        )
                        drawable.draw(c)
                        c.drawText(label,
                                ((viewHolder.itemView.left + viewHolder.itemView.right) / 1.5).toFloat(),
                                (viewHolder.itemView.top + viewHolder.itemView.height / 1.5).toFloat(),
                                p)
                    }
                }else{
                    Log.i("RecolementActivity", "Phone doesn't support swipe with drawable")
                }
            }
            // Overrides the LEFT or RIGHT flags given to SimpleCallback, leaving left swipes as
            // the only allowed movement.
            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                return makeMovementFlags(0, ItemTouchHelper.LEFT)
            }
        }
        val myHelper = ItemTouchHelper(myCallback)
        myHelper.attachToRecyclerView(requireView().findViewById(R.id.recyclerLot))
    }

    /**
     * Adapter used by the batch list; it shows each animal's wkID, with the birth week added for
     * type P animals.
     */
    inner class LotListeAdapter (private val items: ArrayList<AnimalClass>, private val context: Context) : RecyclerView.Adapter<LotListeAdapter.MyViewHolder> () {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.item_lot_liste, parent, false)
            return MyViewHolder(v)
        }

        override fun getItemCount(): Int { return items.size }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val data = items[position]
            holder.setData(data)
        }

        inner class MyViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
            @SuppressLint("SetTextI18n")
            fun setData(data: AnimalClass){
                itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text=data.WkID!!

                // For type P the birth date DN is parsed as day/month/year and its week of the
                // year, by the default locale's calendar, is appended; a DN in another format
                // makes parse throw here.
                if (data.Type=="P") {
                    val parser = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    val output = parser.parse(data.DN)
                    val c = Calendar.getInstance()
                    c.time = output
                    val numWeek = c.get(Calendar.WEEK_OF_YEAR)
                    itemView.findViewById<TextView>(R.id.txtWkIdAnimal).text="${data.WkID} - Semaine : $numWeek"
                }
            }
        }
    }
}
