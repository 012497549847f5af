/*
 * Checks the one-animal event screens reached from an animal's sheet by reading back what they
 * write. Each test seeds animals, opens the sheet, one of its pages or an action, fills the form
 * and validates. It then reads raw Evt rows with evts() and the Animal row with getAnimalNid().
 * Dates are moved with the less and more steppers, or with pick(), which calls the calendar
 * listener as a tap would. Reader tests start with connectReader() and then write bytes into the
 * shadow socket's input stream. reset() restores MobiPorcu's static flags and user after every
 * test.
 */
package com.prilara.mobiporcu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** One-animal events started from the animal's sheet: what lands in Evt and Animal. */
@RunWith(RobolectricTestRunner::class)
class EvtFicheTest {
    private lateinit var activity: MainActivity
    private lateinit var db: DatabaseHandler
    /**
     * The only bonded device. connectReader() also stores it as the user's reader, which lets the
     * home card connect.
     */
    private val mac = "00:11:22:33:44:55"

    @Before fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java) // Robolectric installs no manifest provider
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Opened after the activity is built and on its context, so the test reads the same tables
        // the screens write.
        db = DatabaseHandler(activity, MobiPorcu.dbVersion)
    }

    @After fun reset() {
        // mSynchro is included because saving an event turns it off (see the death test).
        MobiPorcu.mIsConnected = false; MobiPorcu.mIsListening = true; MobiPorcu.mSynchro = true
        MobiPorcu.mUser = User(); MobiPorcu.mBluetoothSocket = null; MobiPorcu.mDevice = null; MobiPorcu.mBluetoothAdapter = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Today moved by offset days, in the dd/MM/yyyy form the screens show and store. For example,
     * day(-1) is yesterday.
     */
    private fun day(offset: Int = 0): String = Calendar.getInstance().let { it.add(Calendar.DAY_OF_MONTH, offset)
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(it.time) }
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    private fun type(id: Int, s: String) { v<EditText>(id).setText(s) }
    private fun comment(s: String) = v<TextInputLayout>(R.id.commentaire_txt).editText!!.setText(s)
    private fun dest() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id

    /**
     * Inserts the row and reads it back, so the test passes the screens the AnimalClass the app
     * itself builds. Every animal gets a far next date of 01/01/2030.
     */
    private fun animal(nid: String, eid: String = "", wkid: String = nid, sexe: String = "F", type: String = "T", lieu: Int = 0,
                       mere: String? = null, dn: String = "01/02/2020"): AnimalClass {
        db.insertAnimal(nid, eid, wkid, sexe, type, dn, null, mere, null, lieu, "FA", 0, 0, "01/01/2030", 0.0, 0, 0, 0)
        return db.getAnimalNid(nid)!!
    }

    /** The animal's sheet, then one of its actions (what its page buttons fire). */
    private fun sheet(a: AnimalClass) { Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.ficheAnimalFragment, bundleOf("animal" to a)); idle() }
    /**
     * The sheet is opened first because the action id is resolved from the current destination,
     * which must be the sheet.
     */
    private fun open(action: Int, a: AnimalClass) {
        sheet(a); Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(action, bundleOf("animal" to a)); idle()
    }
    /** The sheet, its page [n] and that page's button; the button stops the sheet's reader loop, given time to end. */
    private fun page(a: AnimalClass, n: Int, button: Int) {
        // Without smooth scrolling the page is bound at once, so its button exists when clicked.
        sheet(a); v<ViewPager2>(R.id.viewPager).setCurrentItem(n, false); idle()
        v<View>(button).performClick(); if (MobiPorcu.mIsConnected) Thread.sleep(300); idle()
    }

    /** Every Evt row of an animal (raw table values), oldest first. */
    private fun evts(nid: String): List<Map<String, String?>> =
        db.readableDatabase.use { it.rawQuery("select * from Evt where NID = ? order by rowid", arrayOf(nid)).use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
        } }
    /**
     * single() fails on zero or several rows, so each use also checks that exactly one event was
     * written.
     */
    private fun evt(nid: String) = evts(nid).single()

    /**
     * Up to 300 rounds of idle plus 20 ms, about six seconds, before failing.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(300) { idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /** The user links the reader from the home screen; its loop is then stopped so the next screen listens alone. */
    private fun connectReader(): BluetoothSocket {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        // The user gets the reader's address and two accepted approval tags, separated by a comma.
        MobiPorcu.mUser = User().apply { Mac_baton = mac; EID_agrement = "250000000000001,250000000000002" }
        // The home card starts the connection, which completes off the main thread.
        v<CardView>(R.id.cardView5).performClick()
        waitFor { MobiPorcu.mIsConnected }
        MobiPorcu.mIsListening = false
        // Gives the home loop time to notice that listening was turned off.
        Thread.sleep(300)
        return MobiPorcu.mBluetoothSocket!!
    }

    /** A reading of the reader: 25 bytes, the tag in bytes 8..22. */
    private fun read(socket: BluetoothSocket, tag: String) =
        shadowOf(socket).inputStreamFeeder.write("LA 1234 ${tag}\r\n".toByteArray())

    @Test fun deathRefusesFutureDateAndLossIsRecorded() {
        val a = animal("FR1")
        page(a, 3, R.id.btn_mort)
        // The date starts at today, and the forward step is hidden because no future date is
        // allowed.
        assertEquals(day(), v<TextView>(R.id.txt_date_calendar).text.toString())
        assertEquals(View.INVISIBLE, v<Button>(R.id.btn_more).visibility)
        // Today minus two, plus one, gives yesterday, and the forward step shows again.
        click(R.id.btn_less); click(R.id.btn_less); click(R.id.btn_more)
        assertEquals(View.VISIBLE, v<Button>(R.id.btn_more).visibility)
        click(R.id.btn_more)
        assertEquals(View.INVISIBLE, v<Button>(R.id.btn_more).visibility)
        // Forward to today hides the step again; one step back ends on yesterday.
        click(R.id.btn_less)
        comment("malade"); click(R.id.btn_valider)
        // Type 0 is stored with yesterday's date and the comment, and To_update is set to "1".
        assertEquals(listOf("0", day(-1), "malade", "1"), evt("FR1").let { listOf(it["ID_Type_evt"], it["Date_evt"], it["Commentaire"], it["To_update"]) })
        assertEquals(1, db.getAnimalNid("FR1")!!.Mort)
        assertFalse(MobiPorcu.mSynchro)
        assertEquals(R.id.ficheAnimalFragment, dest())

        page(animal("FR2"), 3, R.id.btn_perte); comment("perdu"); click(R.id.btn_valider)
        // A loss is type 13, kept on today's date.
        assertEquals(listOf("13", day(), "perdu"), evt("FR2").let { listOf(it["ID_Type_evt"], it["Date_evt"], it["Commentaire"]) })
    }

    @Test fun birthDateGivesWeekAndFinishing() {
        // An unreadable birth date: the sheet and an event screen show no week
        val g = animal("G1", type = "C", dn = "")
        // An empty birth date shows "NA" instead of a week, on the sheet and on the event screen
        // alike.
        sheet(g); assertEquals("NA", v<TextView>(R.id.txtSemaine).text.toString())
        open(R.id.action_ficheAnimalFragment_to_mortFragment, g); assertEquals("NA", v<TextView>(R.id.txtSemaine).text.toString())
        // Finishing is offered to a fattening pig some days old, not to one born today or of unknown age
        sheet(animal("X1", type = "X", dn = day(-30))); assertEquals(View.VISIBLE, v<Button>(R.id.btn_finition).visibility)
        sheet(animal("X2", type = "X", dn = day())); assertEquals(View.GONE, v<Button>(R.id.btn_finition).visibility)
        sheet(animal("X3", type = "X", dn = "")); assertEquals(View.GONE, v<Button>(R.id.btn_finition).visibility)
    }

    /** Death date from the calendar: a cancelled pick leaves the steps on the shown date, a pick shows the forward step only before today. */
    @Test fun deathDateFromTheCalendar() {
        page(animal("FR1"), 3, R.id.btn_mort)
        // The cancelled pick leaves the date on today, so one step back gives yesterday.
        pick(-5, AlertDialog.BUTTON_NEGATIVE); click(R.id.btn_less)
        assertEquals(day(-1), v<TextView>(R.id.txt_date_calendar).text.toString())
        // Picking today hides the forward step, and picking three days ago shows it again.
        pick(0, AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.INVISIBLE, v<Button>(R.id.btn_more).visibility)
        pick(-3, AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, v<Button>(R.id.btn_more).visibility)
        click(R.id.btn_valider)
        assertEquals(day(-3), evt("FR1")["Date_evt"])
    }

    @Test fun sexChangeAndReconversion() {
        // Page 1's sex change turns the female into "M" and writes a type-23 event.
        page(animal("FR1", sexe = "F", type = "P"), 1, R.id.btn_chgt_sexe); click(R.id.btn_valider)
        assertEquals("M", db.getAnimalNid("FR1")!!.Sexe)
        assertEquals("23", evt("FR1")["ID_Type_evt"])
        // from the same sheet, its pages rebuilt with the animal as re-read: a death keeps the new sex, then Mort is off
        v<ViewPager2>(R.id.viewPager).setCurrentItem(1, false); idle()
        // The sheet's pages are rebuilt from the re-read animal, so the death keeps sex "M".
        click(R.id.btn_mort); click(R.id.btn_valider)
        assertEquals(listOf("M", 1), db.getAnimalNid("FR1")!!.let { listOf(it.Sexe, it.Mort) })
        v<ViewPager2>(R.id.viewPager).setCurrentItem(1, false); idle()
        // Once the animal is dead, the death button on that page is disabled.
        assertFalse(v<Button>(R.id.btn_mort).isEnabled)
        // Reconversion is type 30, dated yesterday after one step back.
        page(animal("FR2"), 3, R.id.btn_reconversion); click(R.id.btn_less); comment("r"); click(R.id.btn_valider)
        assertEquals(listOf("30", day(-1), "r"), evt("FR2").let { listOf(it["ID_Type_evt"], it["Date_evt"], it["Commentaire"]) })
    }

    @Test fun approvalCheckedByTypedTagThenApprovedOrRefused() {
        MobiPorcu.mUser = User().apply { EID_agrement = "250000000000001,250000000000002" }
        val a = animal("FR1", type = "C")
        page(a, 3, R.id.btn_agrement)
        // A tag missing from the user's accepted list shows "Mauvais EID" and stays on the check
        // screen.
        type(R.id.editTextEidAgrement, "250000000000009"); click(R.id.btn_valider)
        assertEquals("Mauvais EID", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.agrementCheckFragment, dest())
        type(R.id.editTextEidAgrement, "250000000000002"); click(R.id.btn_valider)
        assertEquals(R.id.agrementFragment, dest())
        assertEquals("Destinée à la vente", v<CheckBox>(R.id.checkbox_vente).text.toString())
        // Spinner position 2 picks the expert whose code appears in the saved row.
        v<Spinner>(R.id.spinnerExpert).setSelection(2); idle()
        v<CheckBox>(R.id.checkbox_vente).isChecked = true
        v<TextInputLayout>(R.id.editTextEchantillon).editText!!.setText("12"); type(R.id.editTextStandard, "S1")
        click(R.id.btn_agreer)
        assertEquals(R.id.ficheAnimalFragment, dest())
        // Approval is type 15, with Agree and Vente set and the sample and standard typed in. The
        // animal's Vente flag is set too.
        assertEquals(listOf("15", "1", "12", "2BAHX", "S1", "1"),
            evt("FR1").let { listOf(it["ID_Type_evt"], it["Agree"], it["Echantillon"], it["Expert"], it["Standard"], it["Vente"]) })
        assertEquals(1, db.getAnimalNid("FR1")!!.Vente)

        // Re-read so the sheet carries the animal with Vente already set.
        page(db.getAnimalNid("FR1")!!, 3, R.id.btn_agrement)
        type(R.id.editTextEidAgrement, "250000000000001"); click(R.id.btn_valider); click(R.id.btn_pas_agreer)
        // The refusal writes a second row with Agree and Vente at 0 and no expert, and the
        // animal's Vente goes back to 0.
        assertEquals(listOf("0", "0", null), evts("FR1")[1].let { listOf(it["Agree"], it["Vente"], it["Expert"]) })
        assertEquals(0, db.getAnimalNid("FR1")!!.Vente)
    }

    @Test fun selectionStoresTheFormCriteria() {
        open(R.id.action_ficheAnimalFragment_to_selectionFragment, animal("FR1"))
        type(R.id.editTitines, "14"); click(R.id.robeNoire)
        // Spinner position 0 is stored as "1" in Sel_oreilles.
        v<Spinner>(R.id.spinnerOreilles).setSelection(0); idle()
        // The radio ids are looked up by name from the layout resources. Pendines and capi stay
        // unanswered and are stored as "0".
        listOf("pattesYes", "facciatuYes", "daventiYes").forEach { v<RadioButton>(activity.resources.getIdentifier(it, "id", activity.packageName)).isChecked = true }
        comment("bien"); click(R.id.btn_valider)
        val e = evt("FR1")
        assertEquals(listOf("18", "14", "N", "1", "0", "1", "1", "1", "0", "bien"),
            listOf("ID_Type_evt", "Sel_tetines", "Sel_robe", "Sel_oreilles", "Sel_pendines", "Sel_pattes", "Sel_taches", "Sel_davanti", "Sel_capi", "Commentaire").map { e[it] })
    }

    @Test fun finishingBloodSampleAndHealthOfOneAnimal() {
        db.insertLieu(5, "Loge A", "", 0, 1, 10.0)
        open(R.id.action_ficheAnimalFragment_to_finitionFicheFragment, animal("FR1", lieu = 5))
        // The place name comes from the Lieu row of the animal's place 5.
        assertEquals("Lieu : Loge A", v<TextView>(R.id.txt_lieux).text.toString())
        click(R.id.btn_valider)
        open(R.id.action_ficheAnimalFragment_to_priseSangFicheFragment, db.getAnimalNid("FR1")!!); click(R.id.btn_valider)
        open(R.id.action_ficheAnimalFragment_to_sanitaireFicheFragment, db.getAnimalNid("FR1")!!)
        v<Spinner>(R.id.medicaments_spinner).setSelection(2); idle()
        click(R.id.btn_valider)
        // Three rows in order: finishing (29), blood sample (7) and health care (6). Each carries
        // place 5, one animal and To_update "1". Only health care stores a medicine, "3" for
        // spinner position 2.
        assertEquals(listOf(listOf("29", "5", "1", "0", "1"), listOf("7", "5", "1", "0", "1"), listOf("6", "5", "1", "3", "1")),
            evts("FR1").map { e -> listOf("ID_Type_evt", "ID_Lieu", "Nb_animaux", "Medicament", "To_update").map { e[it] } })
    }

    @Test fun litterHealthTreatsEachPigletOfTheLastFarrowing() {
        val sow = animal("SOW")
        // With no event at all the button stays on the sheet and writes nothing.
        page(sow, 1, R.id.btn_portee_sanitaire)
        assertEquals(R.id.ficheAnimalFragment, dest())
        assertTrue(evts("SOW").isEmpty())
        // a service but no farrowing yet
        db.insertEvt("SOW", "", 1, "01/01/2024", nid_verrat = "V1", commentaire = "", to_update = 0)
        page(sow, 1, R.id.btn_portee_sanitaire)
        assertEquals("Aucune mise bas détectée !", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.ficheAnimalFragment, dest())

        db.insertEvt("SOW", "", 8, "25/04/2024", commentaire = "", to_update = 0)
        // P1 and P2 share the 25/04/2024 farrowing date. P0 was born earlier and is not part of
        // the last litter.
        animal("P1", mere = "SOW", dn = "25/04/2024"); animal("P2", mere = "SOW", dn = "25/04/2024"); animal("P0", mere = "SOW", dn = "01/01/2023")
        page(sow, 1, R.id.btn_portee_sanitaire)
        assertEquals("2 porcelets", v<TextView>(R.id.txt_nb_animaux).text.toString())
        v<Spinner>(R.id.medicaments_spinner).setSelection(1); idle()
        click(R.id.btn_valider)
        // Each piglet of the litter gets its own type-6 row with Nb_animaux "2" and medicine "2".
        listOf("P1", "P2").forEach { assertEquals(listOf("6", "2", "1"), evt(it).let { e -> listOf(e["ID_Type_evt"], e["Nb_animaux"], e["Medicament"]) }) }
        assertTrue(evts("P0").isEmpty())
    }

    @Test fun abortionEmptyAndPregnancyScan() {
        open(R.id.action_ficheAnimalFragment_to_avortementFragment, animal("FR1")); click(R.id.btn_valider)
        open(R.id.action_ficheAnimalFragment_to_videFragment, animal("FR2")); click(R.id.btn_valider)
        page(animal("FR3"), 1, R.id.btn_echographie); click(R.id.radio_d); click(R.id.btn_valider)
        assertEquals("24", evt("FR1")["ID_Type_evt"])
        assertEquals("25", evt("FR2")["ID_Type_evt"])
        assertEquals(listOf("27", "D"), evt("FR3").let { listOf(it["ID_Type_evt"], it["Echographie"]) })
        // Abortion leaves 25 and empty leaves 26 as the last repro event, while the scan leaves 0.
        // Abortion also clears FR1's next date of 01/01/2030.
        assertEquals(listOf(25, 26, 0), listOf("FR1", "FR2", "FR3").map { db.getAnimalNid(it)!!.Dernier_evt_repro })
        assertEquals(null, db.getAnimalNid("FR1")!!.Date_next)
    }

    @Test fun abortionAndEmptyDatesPickedInTheCalendarStopAtToday() {
        for ((action, nid) in listOf(R.id.action_ficheAnimalFragment_to_avortementFragment to "FR1", R.id.action_ficheAnimalFragment_to_videFragment to "FR2")) {
            open(action, animal(nid))
            // A step back followed by picking today hides the forward step; picking three days ago
            // shows it.
            click(R.id.btn_less); pick(0, AlertDialog.BUTTON_POSITIVE)
            assertEquals(View.INVISIBLE, v<Button>(R.id.btn_more).visibility)
            pick(-3, AlertDialog.BUTTON_POSITIVE)
            assertEquals(View.VISIBLE, v<Button>(R.id.btn_more).visibility)
            click(R.id.btn_valider)
            assertEquals(day(-3), evt(nid)["Date_evt"])
        }
    }

    /** The calendar dialog: the day [offset] days from today is tapped (its listener told as a tap tells it), then [button]. */
    private fun pick(offset: Int, button: Int) {
        click(R.id.btn_calendar)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val cv = dialog.findViewById<CalendarView>(R.id.calendarView)!!
        // The listener the screen set is held by the view's internal delegate, so reflection
        // fetches it and calls it the way a tap would.
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(cv)
        val tap = delegate.javaClass.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }.get(delegate) as CalendarView.OnDateChangeListener
        // The month is passed as Calendar gives it, counted from 0.
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.let { tap.onSelectedDayChange(cv, it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH]) }
        dialog.getButton(button).performClick(); idle()
    }

    @Test fun adoptionOfPigletFoundByWorkingNumber() {
        db.insertLieu(3, "Maternité", "", 0, 1, 10.0)
        val sow = animal("SOW", wkid = "T77", lieu = 3)
        animal("P1", eid = "250000000000011", wkid = "P512", type = "P", mere = "M2")
        page(sow, 1, R.id.btn_adoption)
        // Validation stays off until a piglet has been found.
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        click(R.id.search_button)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editWkid)!!.setText("P512")
        // The dialog's positive button searches by the working number typed in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("P512", v<TextView>(R.id.txt_wkid).text.toString())
        click(R.id.btn_valider)
        // Adoption is type 14 and records the piglet's id.
        assertEquals(listOf("14", "P1"), evt("SOW").let { listOf(it["ID_Type_evt"], it["NID_Porcelet_adopte"]) })
        // The piglet gets SOW as adoptive mother, keeps its birth mother M2 and moves to the sow's
        // place 3.
        db.getAnimalNid("P1")!!.let { assertEquals(listOf("SOW", "M2", 3), listOf(it.NID_Mere_Adoptive, it.NID_Mere, it.ID_Lieu)) }
    }

    @Test fun retagByReaderRecordsOldAndNewTag() {
        val socket = connectReader()
        // The animal already has a tag, so the screen is titled for retagging.
        page(animal("FR1", eid = "250000000000100"), 3, R.id.btn_bouclage)
        assertEquals("Mobiporcu - Rebouclage", v<TextView>(R.id.appBarTitle).text.toString())
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        // The reader's reply to a command, then the reading in two parts
        for (part in listOf("\r\nOK\r\n", "LA 1234 25", "0000000000200\r\n")) {
            shadowOf(socket).inputStreamFeeder.write(part.toByteArray()); waitFor { socket.inputStream.available() == 0 }
        }
        waitFor { v<Button>(R.id.btn_valider).isEnabled }
        click(R.id.btn_valider)
        // Type 10 stores the new tag in EID and the previous one in EID_OLD, and the animal takes
        // the new tag.
        assertEquals(listOf("10", "250000000000200", "250000000000100"), evt("FR1").let { listOf(it["ID_Type_evt"], it["EID"], it["EID_OLD"]) })
        assertEquals("250000000000200", db.getAnimalNid("FR1")!!.EID)
    }

    @Test fun tagAlreadyUsedIsRefused() {
        val socket = connectReader()
        animal("FR9", eid = "250000000000300")
        page(animal("FR1"), 3, R.id.btn_bouclage)
        // An animal without a tag gets the first-tagging title instead.
        assertEquals("Mobiporcu - Bouclage", v<TextView>(R.id.appBarTitle).text.toString())
        read(socket, "250000000000300")
        // The tag already belongs to FR9, so the screen shows an error, keeps validation off and
        // writes nothing.
        waitFor { v<TextView>(R.id.txt_eid).text.startsWith("Erreur") }
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
        assertTrue(evts("FR1").isEmpty())
    }

    @Test fun approvalCheckByReader() {
        val socket = connectReader()
        page(animal("FR1", type = "C"), 3, R.id.btn_agrement)
        // The tag read is one of the user's accepted tags, so the screen moves on to the approval
        // form.
        read(socket, "250000000000001")
        waitFor { dest() == R.id.agrementFragment }
    }

    @Test fun adoptionOfPigletReadByReader() {
        val socket = connectReader()
        animal("P1", eid = "250000000000011", wkid = "P512", type = "P")
        page(animal("SOW", wkid = "T77"), 1, R.id.btn_adoption)
        read(socket, "250000000000011")
        // The reading finds P1 by its tag and fills its working number.
        waitFor { v<Button>(R.id.btn_valider).isEnabled }
        assertEquals("P512", v<TextView>(R.id.txt_wkid).text.toString())
        click(R.id.btn_valider)
        assertEquals("P1", evt("SOW")["NID_Porcelet_adopte"])
        assertEquals("SOW", db.getAnimalNid("P1")!!.NID_Mere_Adoptive)
    }

    @Test fun adoptionReadOfAnUnknownTagDropsThePigletFoundBefore() {
        val socket = connectReader()
        animal("P1", wkid = "P512", type = "P")
        page(animal("SOW", wkid = "T77"), 1, R.id.btn_adoption)
        click(R.id.search_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).let { it.findViewById<EditText>(R.id.editWkid)!!.setText("P512"); it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
        assertTrue(v<Button>(R.id.btn_valider).isEnabled)
        // An unknown tag read after a search by working number replaces the found piglet with an
        // error and turns validation off.
        read(socket, "250000000000099")
        waitFor { v<TextView>(R.id.txt_wkid).text.startsWith("Erreur") }
        assertFalse(v<Button>(R.id.btn_valider).isEnabled)
    }
}
