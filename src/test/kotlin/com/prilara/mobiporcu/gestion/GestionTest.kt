/*
 * Drives the management screens reached from the home screen's cardView2 (feeding, group health
 * treatment, blood sample, weighing, sterilisation, finishing) under Robolectric and checks the
 * Evt rows they write. open starts MainActivity, seeds places 1 and 2 with FR1 and FR2 in place 1
 * and FR3 in place 2, then taps a screen's button; the small helpers type, click and confirm
 * dialogs, each followed by idle so posted UI work runs. With reader = true a paired Bluetooth
 * device is set up first, and read feeds frames to the app's listener threads through
 * Robolectric's socket. reset restores MobiPorcu's shared Bluetooth and user fields after every
 * test.
 */
package com.prilara.mobiporcu.gestion

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.prilara.mobiporcu.BluetoothService
import com.prilara.mobiporcu.DatabaseHandler
import com.prilara.mobiporcu.MainActivity
import com.prilara.mobiporcu.MobiPorcu
import com.prilara.mobiporcu.R
import com.prilara.mobiporcu.User
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GestionTest {

    private lateinit var activity: MainActivity
    private lateinit var db: DatabaseHandler
    /**
     * The paired device's address and mUser's Mac_baton share this value, so the app finds its
     * reader among the bonded devices.
     */
    private val mac = "00:11:22:33:44:55"
    /**
     * The 15-digit tags of FR1 and FR2, the ones read() feeds; FR3 carries "E3" and can only be
     * added by place.
     */
    private val tag1 = "250000000000001"
    private val tag2 = "250000000000002"

    /**
     * idleFor also moves the looper clock on by 400 ms, so delayed posts due within that time run
     * too, not only those due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /** Starts the app (with the reader paired when [reader]), seeds places 1 and 2 and three animals, opens the management button. */
    private fun open(button: Int, reader: Boolean = false) {
        // The adapter is enabled and the device bonded before the activity starts, so the home
        // screen can connect to it while it starts.
        if (reader) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
            MobiPorcu.mUser = User().apply { Mac_baton = mac }
        }
        Robolectric.setupContentProvider(PicassoProvider::class.java) // Robolectric installs no provider of the manifest
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Opened on the activity after setup, so it works on the same database the screens read.
        db = DatabaseHandler(activity, MobiPorcu.dbVersion)
        db.insertLieu(1, "Parc A", "", 0, 1, 10.0)
        db.insertLieu(2, "Parc B", "", 0, 1, 10.0)
        // Each Triple is a NID, an EID and a place; every other argument is the same for the three
        // animals.
        for ((nid, eid, lieu) in listOf(Triple("FR1", tag1, 1), Triple("FR2", tag2, 1), Triple("FR3", "E3", 2)))
            db.insertAnimal(nid, eid, "W" + nid, "F", "X", "01/01/2023", null, null, null, lieu, "", 0, 0, null, 2.0, 0, 0, 0)
        if (reader) {
            // The home screen connected the reader; its own listener is stopped before leaving it.
            waitFor { MobiPorcu.mIsConnected }
            MobiPorcu.mIsListening = false
            // join blocks until each BluetoothServer thread has seen mIsListening cleared and
            // ended, so the screen opened next starts its own listener with no old one left
            // reading.
            Thread.getAllStackTraces().keys.filterIsInstance<BluetoothService.BluetoothServer>().forEach { it.join() }
        }
        // Opens the management area first; click(button) then opens the chosen screen from it.
        activity.findViewById<CardView>(R.id.cardView2).performClick(); idle()
        click(button)
    }

    private fun waitFor(cond: () -> Boolean) {
        // Up to 500 tries, each 10 ms of sleep plus 400 ms of looper time, before failing with
        // "timeout".
        repeat(500) { if (cond()) return; Thread.sleep(10); idle() }
        throw AssertionError("timeout")
    }

    /**
     * The reader reads [tag]: a 25-byte frame with the tag in bytes 8..22, then the listener that
     * took it has ended and its result is on screen. Robolectric's socket is a pipe that refuses
     * writes once the thread that last read it has ended, so the next listener gets a fresh link.
     */
    private fun read(tag: String) {
        // Captured before the new socket is made, so only the listeners already running are joined
        // below.
        val listeners = Thread.getAllStackTraces().keys.filterIsInstance<BluetoothService.BluetoothServer>()
        // The feeder belongs to the socket the running listener reads; mBluetoothSocket is then
        // swapped for a fresh connected socket that the next listener will use.
        val feeder = shadowOf(MobiPorcu.mBluetoothSocket).inputStreamFeeder
        MobiPorcu.mBluetoothSocket = MobiPorcu.mDevice!!.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BluetoothService.mUUID)).apply { connect() }
        // "RD:0001 " is 8 bytes, the tag 15 and "\r\n" 2, which gives the 25-byte frame with the
        // tag in bytes 8 to 22.
        feeder.write("RD:0001 ${tag}\r\n".toByteArray())
        // Waits up to 5 s for each captured listener to end after handling the frame, then idles
        // so its result reaches the screen.
        listeners.forEach { it.join(5000) }
        idle()
    }

    private fun comment(text: String) { v<TextInputLayout>(R.id.commentaire_txt).editText!!.setText(text) }

    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    /**
     * With a parent the id is looked up inside it, a row or a dialog, since ids such as
     * editAliment and editPoids occur in several rows; otherwise in the activity.
     */
    private fun type(id: Int, text: String, parent: View? = null) { (parent?.findViewById(id) ?: v<EditText>(id)).setText(text); idle() }
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun dialogView(): View = ShadowDialog.getLatestDialog().findViewById(android.R.id.content)
    private fun dialogButton(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); idle() }
    /**
     * Only holders bound on screen exist, so !! fails for a position that is scrolled out.
     */
    private fun row(recycler: Int, i: Int): View = v<RecyclerView>(recycler).findViewHolderForAdapterPosition(i)!!.itemView

    /** Rows of the event table: "NID type column..." ordered by NID. */
    private fun evts(vararg cols: String): List<String> {
        // NID and ID_Type_evt always lead, followed by the asked columns; ordering by NID keeps
        // the expected lists stable, and null values read as "null".
        val res = db.readableDatabase.rawQuery("select ${(listOf("NID", "ID_Type_evt") + cols).joinToString()} from Evt order by NID", null)
        val out = ArrayList<String>()
        while (res.moveToNext()) out.add((0 until res.columnCount).joinToString(" ") { res.getString(it) ?: "null" })
        res.close()
        return out
    }

    /** A spinner selection as on a device (Robolectric's own one reports no selected view). */
    @Before
    fun realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }

    @After
    fun reset() {
        // Undoes the property and every shared MobiPorcu field a test may have changed, since they
        // outlive the test.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        MobiPorcu.mIsConnected = false
        MobiPorcu.mIsListening = true
        MobiPorcu.mBluetoothSocket = null
        MobiPorcu.mDevice = null
        MobiPorcu.mBluetoothAdapter = null
        MobiPorcu.mUser = User()
        MobiPorcu.mSynchro = true
    }

    @Test
    fun feedingOfAPlaceWithAFormulaWritesAnEvent11PerAnimalAndSavesTheFormula() {
        open(R.id.btn_alimentation)
        type(R.id.editAliment, "60", v(R.id.al1))
        type(R.id.editPoids, "250")
        // With only al1 at 60 the validate button is off; once al3 holds 40 as well it turns on.
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        type(R.id.editAliment, "40", v(R.id.al3))
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        // Saves F1 twice, first as 60/0/40 then as 70/0/30; the check below finds one F1 formula
        // holding 70/0/30, so the second save replaced the first.
        for (al3 in listOf("40", "30")) {
            type(R.id.editAliment, al3, v(R.id.al3)); type(R.id.editAliment, "${100 - al3.toInt()}", v(R.id.al1))
            click(R.id.btn_save_formule)
            type(R.id.editFormule, "F1", dialogView())
            dialogButton(AlertDialog.BUTTON_POSITIVE)
        }
        click(R.id.btn_valider)
        // One type 11 row per animal of place 1: place 1, 70/0/30, 250, 2 animals, no commercial
        // feed and To_update 1.
        assertEquals(listOf("FR1 11 1 70 0 30 250 2 null 1", "FR2 11 1 70 0 30 250 2 null 1"),
            evts("ID_Lieu", "Al1", "Al2", "Al3", "Poids", "Nb_animaux", "Aliment_commerce", "To_update"))
        val f = db.listAllFormule().filter { it.Formule == "F1" }
        assertEquals(listOf(listOf(70, 0, 30)), f.map { listOf(it.Al1, it.Al2, it.Al3) })
        // Writing events clears mSynchro, the flag the home screen's synchro icon follows.
        assertFalse(MobiPorcu.mSynchro)
        // opened again, the first place's last feeding is shown
        db.insertFormule("F2", 100)
        click(R.id.btn_alimentation)
        assertEquals(listOf("70", "0", "30", "250"), listOf(R.id.al1, R.id.al2, R.id.al3).map { v<View>(it).findViewById<EditText>(R.id.editAliment).text.toString() } +
            v<EditText>(R.id.editPoids).text.toString())
        // another place, another formula, then the first place again: its last feeding stands
        v<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        v<Spinner>(R.id.formule_spinner).setSelection(2); idle()
        v<Spinner>(R.id.lieux_spinner).setSelection(0); idle()
        assertEquals(listOf("70", "0", "30", "250"), listOf(R.id.al1, R.id.al2, R.id.al3).map { v<View>(it).findViewById<EditText>(R.id.editAliment).text.toString() } +
            v<EditText>(R.id.editPoids).text.toString())
    }

    @Test
    fun feedingWithACommercialFeedIsReloadedForThePlace() {
        open(R.id.btn_alimentation)
        // Position 1 is place 2, which holds only FR3.
        v<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        type(R.id.editAlimentCommerce, "Croissance 2")
        type(R.id.editPoids, "80")
        click(R.id.btn_valider)
        // A commercial feed is stored with Al1 at 0 and its name in Aliment_commerce.
        assertEquals(listOf("FR3 11 2 0 80 1 Croissance 2"), evts("ID_Lieu", "Al1", "Poids", "Nb_animaux", "Aliment_commerce"))
        click(R.id.btn_alimentation)
        v<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        assertEquals("Croissance 2", v<EditText>(R.id.editAlimentCommerce).text.toString())
        assertEquals("80", v<EditText>(R.id.editPoids).text.toString())
        // a row can be edited; a place whose last feeding is a mix clears the commercial name
        type(R.id.editAliment, "100", v(R.id.al1))
        // Back to place 1, whose last feeding is the 60/0/40 mix of no row here but a mix all the
        // same, so the commercial name is emptied.
        v<Spinner>(R.id.lieux_spinner).setSelection(0); idle()
        assertEquals("", v<EditText>(R.id.editAlimentCommerce).text.toString())
    }

    @Test
    fun groupHealthTreatmentOfAPlace() {
        open(R.id.btn_sanitaire)
        // Position 2 in the medication spinner is stored as Medicament 3 in the rows below.
        v<Spinner>(R.id.medicaments_spinner).setSelection(2); idle()
        comment("rappel")
        click(R.id.btn_valider)
        assertEquals(listOf("FR1 6 1 3 2 rappel", "FR2 6 1 3 2 rappel"), evts("ID_Lieu", "Medicament", "Nb_animaux", "Commentaire"))
    }

    @Test
    fun withoutAnyPlaceTheGroupScreensRecordNothing() {
        open(R.id.btn_sanitaire)
        // Places are removed after the screen opened; popBackStack returns to the management area,
        // so the screens opened next load with no place at all.
        db.writableDatabase.delete("Lieu", null, null)
        Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack(); idle()
        // Health treatment and blood sample are validated straight away, with nothing to pick.
        for (screen in listOf(R.id.btn_sanitaire, R.id.btn_prise_sang)) { click(screen); click(R.id.btn_valider) }
        for (screen in listOf(R.id.btn_pesee, R.id.btn_sterilisation)) {
            // Weighing and sterilisation: add by place and confirm the place dialog while no place
            // exists.
            click(screen); click(R.id.fab); click(R.id.fab_lieu)
            dialogButton(AlertDialog.BUTTON_POSITIVE)
            assertEquals("0 animaux", v<android.widget.TextView>(R.id.txt_nb_animaux).text.toString())
            assertFalse(v<Button>(R.id.btn_valider).isEnabled)
            Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack(); idle()
        }
        // evts() with no extra column lists every event; empty means none of the four screens
        // wrote one.
        assertEquals(emptyList<String>(), evts())
    }

    @Test
    fun groupBloodSampleOfAPlace() {
        open(R.id.btn_prise_sang)
        v<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        click(R.id.btn_valider)
        assertEquals(listOf("FR3 7 2 1 1"), evts("ID_Lieu", "Nb_animaux", "To_update"))
    }

    @Test
    fun weighingByReaderAndByPlaceWritesAnEvent12PerAnimal() {
        open(R.id.btn_pesee, reader = true)
        read(tag2)
        // Reading a known tag opens a dialog; OK adds the animal and enables validation.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        // An unknown tag only shows the error toast.
        read("250000000000099")
        assertEquals("Erreur: Animal non trouvé", ShadowToast.getTextOfLatestToast())
        // tag2 read again, then place 2 added: the count of 2 below shows the second read did not
        // add FR2 twice.
        read(tag2)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        click(R.id.fab); click(R.id.fab_lieu)
        dialogView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("2 animaux", v<android.widget.TextView>(R.id.txt_nb_animaux).text.toString())
        // Row 0 is FR2 and row 1 is FR3, matching the NID order of the expected rows.
        type(R.id.editPoids, "31", row(R.id.recyclerPesee, 0))
        type(R.id.editPoids, "42", row(R.id.recyclerPesee, 1))
        click(R.id.btn_valider)
        assertEquals(listOf("FR2 12 $tag2 31", "FR3 12 E3 42"), evts("EID", "Poids"))
    }

    @Test
    fun weightsStayWithTheirAnimalsWhenRowsAreRecycled() {
        open(R.id.btn_pesee)
        // Thirty animals FS10 to FS39 in place 3, more than fit on screen, so rows get recycled
        // while scrolling.
        db.insertLieu(3, "Parc C", "", 0, 1, 10.0)
        for (i in 10..39) db.insertAnimal("FS$i", "E$i", "FS$i", "F", "X", "01/01/2023", null, null, null, 3, "", 0, 0, null, 2.0, 0, 0, 0)
        click(R.id.fab); click(R.id.fab_lieu)
        dialogView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(2); idle()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // Keyed by the row's id text and sorted, so the map's order matches evts ordered by NID,
        // the id text being the NID here.
        val typed = sortedMapOf<String, String>()
        fun weigh(r: View, kg: String) { typed[r.findViewById<android.widget.TextView>(R.id.txtWkIdAnimal).text.toString()] = kg; type(R.id.editPoids, kg, r) }
        weigh(row(R.id.recyclerPesee, 0), "50")
        // Scrolls far past the end so the rows now attached are other animals than row 0.
        v<RecyclerView>(R.id.recyclerPesee).scrollBy(0, 100000); idle()
        // Each attached row gets 60 plus its child index, so every weight differs.
        v<RecyclerView>(R.id.recyclerPesee).let { rv -> (0 until rv.childCount).forEach { weigh(rv.getChildAt(it), "${60 + it}") } }
        click(R.id.btn_valider)
        // Animals never weighed are stored with 0 and filtered out; what remains must pair each
        // typed weight with the animal whose row it was typed in.
        assertEquals(typed.map { "${it.key} 12 ${it.value}" }, evts("Poids").filter { !it.endsWith(" 0") })
    }

    @Test
    fun weighingOfAnAnimalEnteredByHand() {
        open(R.id.btn_pesee)
        click(R.id.fab); click(R.id.fab_manually)
        // Confirming an empty entry only shows the toast.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Veuillez renseigner un numéro d'identification (national ou Whiskote)", ShadowToast.getTextOfLatestToast())
        click(R.id.fab_manually)
        type(R.id.num_national_txt, "FR9", dialogView())
        type(R.id.type_porcs_txt, "X", dialogView())
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // The second dialog's month picker; confirming it adds FR9.
        dialogView().findViewById<NumberPicker>(R.id.month_picker).value = 3
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("FR9", row(R.id.recyclerPesee, 0).findViewById<android.widget.TextView>(R.id.txtWkIdAnimal).text.toString())
        type(R.id.editPoids, "25", row(R.id.recyclerPesee, 0))
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        // a second animal by hand joins the first on the same screen
        click(R.id.fab_manually)
        type(R.id.num_national_txt, "FR8", dialogView())
        // The first OK confirms the identity, the second the following dialog, as for FR9.
        dialogButton(AlertDialog.BUTTON_POSITIVE); dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("2 animaux", v<android.widget.TextView>(R.id.txt_nb_animaux).text.toString())
        type(R.id.editPoids, "27", row(R.id.recyclerPesee, 1))
        click(R.id.btn_valider)
        // Animals entered by hand have no EID.
        assertEquals(listOf("FR8 12 null 27", "FR9 12 null 25"), evts("EID", "Poids"))
    }

    @Test
    fun sterilisationOfAnimalsByReaderByHandAndByPlace() {
        open(R.id.btn_sterilisation, reader = true)
        read(tag1)
        read("250000000000099")
        assertEquals("Erreur: Animal non trouvé", ShadowToast.getTextOfLatestToast())
        // tag1 read twice, then FR2 by hand and place 2: the total of 3 shows the repeated read
        // added nothing.
        read(tag1)
        click(R.id.fab); click(R.id.fab_manually)
        type(R.id.edt_eid, tag2, dialogView())
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        click(R.id.fab_lieu)
        dialogView().findViewById<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("3 animaux", v<android.widget.TextView>(R.id.txt_nb_animaux).text.toString())
        click(R.id.btn_valider)
        // One type 21 event per animal.
        assertEquals(listOf("FR1 21", "FR2 21", "FR3 21"), evts())
    }

    @Test
    fun aSterilisationRowOpensTheAnimalSheet() {
        open(R.id.btn_sterilisation)
        click(R.id.fab); click(R.id.fab_manually)
        type(R.id.edt_eid, tag2, dialogView())
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // Tapping the row navigates to the animal sheet of the animal in it.
        row(R.id.recyclerSterilisation, 0).performClick(); idle()
        assertEquals(R.id.ficheAnimalFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("FR2", v<android.widget.TextView>(R.id.txtNID).text.toString())
    }

    @Test
    fun finishingOfAListBuiltOnTheListScreen() {
        open(R.id.btn_finition)
        // The date is moved back one step and kept to compare after the list screen.
        click(R.id.btn_less)
        val date = v<View>(R.id.calendar).findViewById<android.widget.TextView>(R.id.txt_date_calendar).text.toString()
        click(R.id.btn_liste)
        assertEquals("Mobiporcu - Finition", v<android.widget.TextView>(R.id.appBarTitle).text.toString())
        click(R.id.fab); click(R.id.fab_lieu)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        click(R.id.btn_valider)
        // Confirming place 1 on the list screen selects its 2 animals, shown on the button.
        assertEquals("2 Animaux Sélectionnés", v<Button>(R.id.btn_liste).text.toString())
        // back with the earlier date, the steps go on from it
        click(R.id.btn_less); click(R.id.btn_more)
        assertEquals(date, v<View>(R.id.calendar).findViewById<android.widget.TextView>(R.id.txt_date_calendar).text.toString())
        comment("fini")
        click(R.id.btn_valider)
        // One type 29 row per selected animal with the kept date, 2 animals, the comment and
        // To_update 1.
        assertEquals(listOf("FR1 29 $date 2 fini 1", "FR2 29 $date 2 fini 1"), evts("Date_evt", "Nb_animaux", "Commentaire", "To_update"))
    }
}
