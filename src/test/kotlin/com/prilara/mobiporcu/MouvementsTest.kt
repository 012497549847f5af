/*
 * Robolectric tests of the movement screens (lot, vente, abattoir, déchargement, liste) and of the
 * shared list screen they open. open() seeds two places and four animals, builds MainActivity, and
 * walks from home to Mouvements and then to the chosen screen. listFromPlace() fills the list from
 * a place and comes back, and the tests then submit the form and check the Evt and Animal tables
 * with rows(). Dialogs, the calendar and swipes are driven through helpers that run the main
 * looper after each step. reset() restores the static MobiPorcu state after each test.
 */
package com.prilara.mobiporcu

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MouvementsTest {
    /**
     * Both are assigned by open(), so every test must call it before any other helper.
     */
    private lateinit var activity: MainActivity
    private lateinit var db: DatabaseHandler

    @After
    fun reset() {
        // Static state outlives a test: a submit clears mSynchro and the reader test connects a
        // socket, so both are reset here.
        MobiPorcu.mIsConnected = false; MobiPorcu.mIsListening = true; MobiPorcu.mSynchro = true
        MobiPorcu.mUser = User(); MobiPorcu.mBluetoothSocket = null; MobiPorcu.mDevice = null; MobiPorcu.mBluetoothAdapter = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * Works for a TextInputLayout id, by setting its inner editText, and falls back to casting a
     * plain id to EditText when the view is not such a layout.
     */
    private fun type(id: Int, text: String) { (v<View>(id) as? TextInputLayout)?.editText?.setText(text) ?: v<EditText>(id).setText(text); idle() }
    /**
     * Cast to the androidx AlertDialog so that getButton reaches the positive and negative
     * buttons.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun hour() = v<View>(R.id.hourComp).findViewById<TextView>(R.id.textTime).text.toString()
    /**
     * Today shifted by offset days in the dd/MM/yyyy form the date label uses; day(-1) is
     * yesterday.
     */
    private fun day(offset: Int = 0): String = Calendar.getInstance().let { it.add(Calendar.DAY_OF_MONTH, offset)
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(it.time) }
    private fun nav() = Navigation.findNavController(activity, R.id.nav_host_fragment)
    /**
     * Each row is joined with "|" and SQL nulls print as "null". For example, an event for N1 of
     * type 3 at place 2 reads "N1|3|2".
     */
    private fun rows(sql: String): List<String> = db.readableDatabase.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" } else null }.toList()
    }.also { db.close() }
    private fun waitUntil(cond: () -> Boolean) {
        // Runs the looper before each check, up to 500 times 10 ms apart, and throws instead of
        // returning if the condition never holds.
        repeat(500) { idle(); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    /** Places 1 "Parc A" (N1, N2) and 2 "Parc B" (N3, and N4 of type T); home → Mouvements → [button]. */
    private fun open(button: Int, reader: Boolean = false, places: Boolean = true) {
        // Rows go in before the activity is built, so the screens find them when they load.
        db = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorcu.dbVersion)
        // When places is false the place table stays empty, while the animals still point at
        // places 1 and 2.
        if (places) { db.insertLieu(1, "Parc A", "", 0, 1, 10.0); db.insertLieu(2, "Parc B", "", 0, 1, 10.0) }
        // N1 and N2 go to place 1, N3 and N4 to place 2. Only N4 (i == 3) gets type T, and the
        // EIDs run from 250000000000001 to 250000000000004.
        listOf(1, 1, 2, 2).forEachIndexed { i, lieu ->
            db.insertAnimal("N${i + 1}", "25000000000000${i + 1}", "W${i + 1}", "M", if (i == 3) "T" else "X", "01/01/2023",
                null, null, null, lieu, "F", 0, 0, null, 0.0, 0, 0, 0)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // With reader set, the screen is opened only after the reader connection is made.
        if (reader) waitUntil { MobiPorcu.mIsConnected }
        click(R.id.cardView3)
        click(button)
    }

    /** From a movement screen: list screen, add the X animals of a place, validate back. */
    private fun listFromPlace(pos: Int) {
        click(R.id.btn_liste)
        click(R.id.fab)
        click(R.id.fab_lieu)
        // Spinner position 0 is the first place, whose X animals the tests then expect as N1 and
        // N2.
        dialog().findViewById<Spinner>(R.id.lieux_spinner)!!.setSelection(pos)
        idle()
        ok()
        // Validating hands the list back to the screen that opened it.
        click(R.id.btn_valider)
    }

    /** Back on the caller with the list, the caller replacing itself: back leads to Mouvements. */
    private fun assertBackOnCaller(dest: Int) {
        assertEquals(dest, nav().currentDestination!!.id)
        // The caller replaced itself when it opened the list, so the entry beneath it is
        // Mouvements and not an older copy of the caller.
        assertEquals(R.id.mouvementsFragment, nav().previousBackStackEntry!!.destination.id)
    }

    /** In the calendar dialog: goes to the day [offset] days from today, taps it as a screen reader does, then presses [button]. */
    private fun pick(offset: Int, button: Int) {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }
        val cv = dialog().findViewById<CalendarView>(R.id.calendarView)!!
        // Moves the calendar to the target month without selecting a day; selecting happens only
        // through the tap below.
        cv.date = c.timeInMillis; idle()
        // Flattens the view tree depth first, so every descendant's accessibility provider can be
        // searched.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val desc = DateFormat.format("dd MMMM yyyy", c).toString()
        // The day's virtual view is found by its day-of-month number and its "dd MMMM yyyy"
        // description. first throws if no provider has it, and assertTrue fails if the click
        // action is refused.
        assertTrue(views(cv).mapNotNull { it.accessibilityNodeProvider }.first { it.createAccessibilityNodeInfo(c[Calendar.DAY_OF_MONTH])?.contentDescription?.toString() == desc }
            .performAction(c[Calendar.DAY_OF_MONTH], AccessibilityNodeInfo.ACTION_CLICK, null))
        dialog().getButton(button).performClick(); idle()
    }

    /**
     * Simulates a leftward drag on the row at pos in the lot list.
     */
    private fun swipeLeft(pos: Int) {
        val rv = v<RecyclerView>(R.id.recyclerLot)
        val row = rv.getChildAt(pos)
        val y = row.top + row.height / 2f
        val t0 = SystemClock.uptimeMillis()
        fun ev(action: Int, step: Int) = rv.dispatchTouchEvent(
            MotionEvent.obtain(t0, t0 + step * 16, action, row.right - 5f - step * row.width / 10f, y, 0))
        ev(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) ev(MotionEvent.ACTION_MOVE, i)
        ev(MotionEvent.ACTION_UP, 10)
        // Advances the looper by 2 s in all, so the swipe animation and the removal that follows
        // can finish.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    }

    @Test
    fun lotMovesEachListedAnimalToThePlace() {
        open(R.id.btn_lot)
        // Spinner position 1 is the destination "Parc B", stored as place 2.
        v<Spinner>(R.id.lieux_spinner).setSelection(1)
        idle()
        listFromPlace(0)
        assertBackOnCaller(R.id.lotFragment)
        assertEquals("2 Animaux Sélectionnés", text(R.id.btn_liste))
        assertEquals("Parc B", v<Spinner>(R.id.lieux_spinner).selectedItem)
        click(R.id.btn_valider)
        ok()
        // N1 and N2 each get a type 3 event at place 2. N3 and N4 were not listed and get no
        // event.
        assertEquals(listOf("N1|3|2", "N2|3|2"), rows("select NID, ID_Type_evt, ID_Lieu from Evt order by NID"))
        assertEquals(listOf("N1|2", "N2|2", "N3|2", "N4|2"), rows("select NID, ID_Lieu from Animal order by NID"))
        assertEquals(R.id.mouvementsFragment, nav().currentDestination!!.id)
        // Saving a movement clears mSynchro, which reset() sets back to true.
        assertFalse(MobiPorcu.mSynchro)
    }

    /** No place in the database: the lot screen still opens its list, whose place dialog adds nothing. */
    @Test
    fun lotWithNoPlaceInTheDatabase() {
        open(R.id.btn_lot, places = false)
        click(R.id.btn_liste)
        assertEquals(R.id.lotListeFragment, nav().currentDestination!!.id)
        click(R.id.fab)
        click(R.id.fab_lieu)
        // With no place, the dialog's spinner is empty, and confirming it adds nothing.
        ok()
        assertEquals("0 animaux", text(R.id.txt_nb_animaux))
    }

    /** Each screen's date: a cancelled pick changes nothing, a pick shows the forward step only before today,
     *  and the steps go on from the date brought back from the list. */
    @Test
    fun movementDatesStepFromTheDateShown() {
        open(R.id.btn_lot)
        for (button in listOf(R.id.btn_lot, R.id.btn_vente, R.id.btn_abattoir, R.id.btn_dechargement)) {
            // For every screen after the first, going back to Mouvements and tapping the next
            // button gives each screen a fresh start from today.
            if (button != R.id.btn_lot) { nav().popBackStack(); idle(); click(button) }
            // The cancelled pick leaves today, so one step back gives yesterday.
            click(R.id.btn_calendar); pick(-5, DialogInterface.BUTTON_NEGATIVE); click(R.id.btn_less)
            assertEquals(day(-1), text(R.id.txt_date_calendar))
            click(R.id.btn_calendar); pick(0, DialogInterface.BUTTON_POSITIVE)
            assertEquals(View.INVISIBLE, v<Button>(R.id.btn_more).visibility)
            click(R.id.btn_calendar); pick(-3, DialogInterface.BUTTON_POSITIVE)
            assertEquals(View.VISIBLE, v<Button>(R.id.btn_more).visibility)
            listFromPlace(0)
            // The date picked before the list trip survives it, and the forward step is still
            // offered.
            assertEquals(listOf(day(-3), View.VISIBLE), listOf(text(R.id.txt_date_calendar), v<Button>(R.id.btn_more).visibility))
            click(R.id.btn_more)
            assertEquals(day(-2), text(R.id.txt_date_calendar))
        }
    }

    @Test
    fun abattoirDeliversTheListAndTheAnimalsLeaveTheirPlace() {
        open(R.id.btn_abattoir)
        // Position 2 in this spinner is stored as ID_Abattoir 3.
        v<Spinner>(R.id.abattoir_spinner).setSelection(2)
        type(R.id.edit_immat, "AB-123"); type(R.id.edit_nom, "Rossi"); type(R.id.edit_chauffeur, "Paul")
        click(R.id.checkCamion)
        click(R.id.checkNonAOP)
        listFromPlace(0)
        assertBackOnCaller(R.id.abattoirFragment)
        assertTrue(v<CheckBox>(R.id.checkCamion).isChecked)
        assertEquals("Abattoir de Bastelica", v<Spinner>(R.id.abattoir_spinner).selectedItem)
        // The time is read before submitting because Heure_repas receives the time shown.
        // Camion_vide 1, Rien_declarer 0 and Non_AOP 1 follow from the two boxes ticked above.
        val row = "|4|3|AB-123|Rossi|Paul|1|0|1|${hour()}"
        click(R.id.btn_valider)
        assertEquals(listOf("N1$row", "N2$row"), rows("select NID, ID_Type_evt, ID_Abattoir, Immat, Trs_nom, Trs_chauffeur, " +
            "Camion_vide, Rien_declarer, Non_AOP, Heure_repas from Evt order by NID"))
        // Animals sent to the slaughterhouse are left in the table with place −1, while the others
        // keep place 2.
        assertEquals(listOf("N1|-1", "N2|-1", "N3|2", "N4|2"), rows("select NID, ID_Lieu from Animal order by NID"))
    }

    @Test
    fun venteSellsTheListAndTheAnimalsLeaveTheHerd() {
        open(R.id.btn_vente)
        type(R.id.edit_acheteur, "AC001"); type(R.id.edit_nom, "Rossi"); type(R.id.edit_chauffeur, "Paul")
        type(R.id.edit_immat, "AB-123"); type(R.id.editPoidsTotal, "450")
        listFromPlace(0)
        assertBackOnCaller(R.id.venteFragment)
        assertEquals("Rossi", v<TextInputLayout>(R.id.edit_nom).editText!!.text.toString())
        click(R.id.btn_valider)
        val row = "|5|AC001|Rossi|Paul|450|AB-123"
        assertEquals(listOf("N1$row", "N2$row"),
            rows("select NID, ID_Type_evt, Code_acheteur, Trs_nom, Trs_chauffeur, Poids, Immat from Evt order by NID"))
        // Sold animals are deleted from the Animal table, not moved, so only N3 and N4 remain.
        assertEquals(listOf("N3", "N4"), rows("select NID from Animal order by NID"))
    }

    @Test
    fun venteKeepsValidateOffUntilListBuyerAndPlateAreThere() {
        open(R.id.btn_vente)
        // The list is still empty here, so validate stays off even with a buyer and a plate
        // entered.
        type(R.id.edit_acheteur, "AC01")
        type(R.id.edit_immat, "AB-123")
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        listFromPlace(0)
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        // With the list filled, the buyer "AC01" still keeps validate off, and "AC001" turns it
        // on. Clearing the plate turns it off again.
        type(R.id.edit_acheteur, "AC001")
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        type(R.id.edit_immat, "")
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
    }

    @Test
    fun dechargementRecordsAnEventEachAtTheChosenPlace() {
        open(R.id.btn_dechargement)
        listFromPlace(0)
        assertBackOnCaller(R.id.dechargementFragment)
        // The switch makes the place spinner usable. Position 1 is then saved as ID_Lieu 2 on each
        // type 28 event.
        click(R.id.lieuSwitch)
        v<Spinner>(R.id.lieux_spinner).setSelection(1)
        idle()
        type(R.id.commentaire_txt, "vers engraissement")
        val row = "|28|2|${hour()}|vers engraissement"
        click(R.id.btn_valider)
        assertEquals(listOf("N1$row", "N2$row"), rows("select NID, ID_Type_evt, ID_Lieu, Heure_evt, Commentaire from Evt order by NID"))
    }

    @Test
    fun listScreenAddsByPlaceAndByHandRemovesBySwipeAndListeRecordsEach() {
        open(R.id.btn_liste)
        click(R.id.btn_liste)
        assertEquals("Mobiporcu - Liste", text(R.id.appBarTitle))
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        click(R.id.fab)
        click(R.id.fab_lieu)
        // Confirming without choosing a place adds the first place's X animals, N1 and N2.
        ok()
        assertEquals("2 animaux", text(R.id.txt_nb_animaux))
        click(R.id.fab_manually)
        // Entering an EID by hand adds N4 even though its type is T, so the place filter does not
        // apply here.
        dialog().findViewById<EditText>(R.id.edt_eid)!!.setText("250000000000004")
        ok()
        click(R.id.fab_manually)
        dialog().findViewById<EditText>(R.id.edt_eid)!!.setText("999")
        ok()
        assertEquals("Erreur: Animal non trouvé", ShadowToast.getTextOfLatestToast())
        // The unknown EID added nothing, so the count stays at the three found earlier.
        assertEquals("3 animaux", text(R.id.txt_nb_animaux))
        swipeLeft(0)
        // The swiped row was N1, since N2 and N4 are the two that get events below.
        assertEquals("2 animaux", text(R.id.txt_nb_animaux))
        click(R.id.btn_valider)
        assertBackOnCaller(R.id.listeFragment)
        assertEquals("2 Animaux Sélectionnés", text(R.id.btn_liste))
        type(R.id.commentaire_txt, "contrôle")
        click(R.id.btn_valider)
        assertEquals(listOf("N2|20|contrôle", "N4|20|contrôle"), rows("select NID, ID_Type_evt, Commentaire from Evt order by NID"))
    }

    @Test
    fun readerAddsTheScannedAnimalToTheList() {
        val mac = "00:11:22:33:44:55"
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        MobiPorcu.mUser.Mac_baton = mac
        open(R.id.btn_lot, reader = true)
        click(R.id.btn_liste)
        // Bytes 0 to 7 are zero, bytes 8 to 22 hold N3's EID and two zero bytes end it: 25 bytes,
        // the length the reader's tag frames have.
        shadowOf(MobiPorcu.mBluetoothSocket).inputStreamFeeder.write(ByteArray(8) + "250000000000003".toByteArray() + ByteArray(2))
        waitUntil { text(R.id.txt_nb_animaux) == "1 animal" }
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        click(R.id.btn_valider)
        // The caller's button shows the list's count with this same wording, even for a single
        // animal.
        assertEquals("1 Animaux Sélectionnés", text(R.id.btn_liste))
    }
}
