/*
 * Drives the sow's sheet screens of the reproduction cycle (boar choice, service, farrowing,
 * piglet identification, weaning, castration) and checks the Evt, Animal and Boucle rows they
 * write. Each test calls start, or readerUp which first connects a paired reader, and seeds its
 * sow with animal, evt and insertParente; open navigates to the sow's sheet, turns its ViewPager2
 * to the page holding a button and taps it. evts(type) reads the sow's events of one type as
 * pipe-joined columns, compared with dates from day(back). reset stops any listener threads and
 * restores MobiPorcu's shared fields, which outlive a test.
 */
package com.prilara.mobiporcu.rsms

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputLayout
import com.prilara.mobiporcu.*
import com.prilara.mobiporcu.ui.rsms.PorceletAdapter
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class ReproductionCycleTest {
    private val sow = "2500012342300051"   // tag plate of its piglets: 23 * 1000 + 1 + (51 - 1) / 25 = 23003
    private val boar = "250001234000001"
    private val boar2 = "250001234000002"
    private val mac = "00:11:22:33:44:55"
    private lateinit var a: MainActivity
    private lateinit var db: DatabaseHandler

    /**
     * Clearing the flag makes each BluetoothServer thread end; join waits up to 2 s for each.
     */
    private fun stopListening() {
        MobiPorcu.mIsListening = false
        Thread.getAllStackTraces().keys.filterIsInstance<BluetoothService.BluetoothServer>().forEach { it.join(2000) }
    }

    @After
    fun reset() {
        stopListening()
        MobiPorcu.mIsListening = true; MobiPorcu.mIsConnected = false; MobiPorcu.mBluetoothSocket = null
        MobiPorcu.mDevice = null; MobiPorcu.mBluetoothAdapter = null; MobiPorcu.mUser = User(); MobiPorcu.mSynchro = true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() {
        // Registered before the activity is built, since the header loads its pictures through it.
        Robolectric.setupContentProvider(PicassoProvider::class.java)   // the header's pictures (Picasso.get())
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get(); idle()
        db = DatabaseHandler(a, MobiPorcu.dbVersion)
    }
    /**
     * The date back days before today in dd/MM/yyyy, the form the events store and the screens
     * show.
     */
    private fun day(back: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }
        .let { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(it.time) }
    /**
     * Type "V" gives sex "M", any other "F"; the default EID "eid" plus NID matches the EID evt
     * gives the sow.
     */
    private fun animal(nid: String, type: String, repro: Int, mere: String? = null, dn: String = "01/01/2020", eid: String = "eid$nid") =
        db.insertAnimal(nid, eid, nid.takeLast(5), if (type == "V") "M" else "F", type, dn, null, mere, null, 0, "LW", repro, 0, null, 0.0, 0, 0, 0)
    /**
     * Every event here belongs to the sow; only its type, date and boar vary between calls.
     */
    private fun evt(type: Int, date: String, verrat: String? = null) = db.insertEvt(sow, "eid$sow", type, date, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        verrat, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0,
        0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, 0, "", 0)
    /**
     * Each row's columns are joined with "|" and nulls read as "null"; the sequence ends when the
     * cursor has no next row.
     */
    private fun rows(sql: String, vararg args: String) = db.readableDatabase.rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" } else null }.toList() }
    private fun nav() = Navigation.findNavController(a, R.id.nav_host_fragment)
    private fun here() = nav().currentDestination!!.id
    /** The sow's sheet, on the tab page that holds the screen's button, and a tap on it. */
    private fun open(button: Int, page: Int = 0) {
        // The sow is read afresh each time, so the sheet gets its current record.
        nav().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid(sow))); idle()
        // setCurrentItem with false jumps to the page without an animation that would need more
        // looper time.
        a.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(page, false); idle()
        click(button)
    }
    private fun click(id: Int, inside: Int = 0) {
        // inside 0 searches the activity, -1 the latest dialog, any other value a container such
        // as a counter.
        when (inside) { 0 -> a.findViewById<View>(id); -1 -> ShadowDialog.getLatestDialog().findViewById(id)
            else -> a.findViewById<View>(inside).findViewById(id) }.performClick(); idle()
    }
    private fun text(id: Int, inside: Int = 0) =
        (if (inside == 0) a.findViewById<TextView>(id) else a.findViewById<View>(inside).findViewById<TextView>(id)).text.toString()
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); idle()
    }
    private fun comment(s: String) = a.findViewById<TextInputLayout>(R.id.commentaire_txt).editText!!.setText(s)
    /**
     * Columns in the order of the expected strings: boar, date, weaned count, place, animals,
     * dead, comment, To_update.
     */
    private fun evts(type: Int) = rows("select NID_Verrat, Date_evt, Nb_sevres, ID_Lieu, Nb_animaux, Nb_morts, Commentaire, To_update from Evt where NID = ? and ID_Type_evt = ?", sow, "$type")
    /**
     * Sets the count field of the counter inside the given container, without idling.
     */
    private fun count(inside: Int, s: String) = a.findViewById<View>(inside).findViewById<EditText>(R.id.txt_nb_selected).setText(s)
    /** A day tapped in the open calendar dialog, as the CalendarView reports it to its listener. */
    private fun pick(back: Int) {
        val view = ShadowDialog.getLatestDialog().findViewById<CalendarView>(R.id.calendarView)
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }
        // CalendarView keeps its listener in its delegate; both fields are read by reflection so
        // the listener is called as on a real tap, with Calendar's zero-based month.
        ReflectionHelpers.getField<CalendarView.OnDateChangeListener>(ReflectionHelpers.getField(view, "mDelegate"), "mOnDateChangeListener")
            .onSelectedDayChange(view, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun chooseBoarWritesOneReproductionEventADay() {
        start(); animal(sow, "T", 0)
        db.insertParente(sow, boar, "V0001", 100, 1); db.insertParente(sow, boar2, "V0002", 150, 1)
        open(R.id.btn_reproduction, 2)
        val list = a.findViewById<RecyclerView>(R.id.recyclerReproduction)
        // Coefficients 100 and 150 are expected as 0.1 and 0.15 with three decimals; String.format
        // uses the default locale for the decimal sign.
        assertEquals(String.format("%.3f|%.3f", 0.1f, 0.15f), (0..1).joinToString("|") { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txtCoeff).text })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        click(R.id.btn_valider)
        // One type 16 event with the chosen boar and today's date.
        assertEquals(listOf("$boar|${day(0)}|0|0|0|0||1"), evts(16))
        // a rate above 0.115 asks first; OK replaces the boar of the day's event
        open(R.id.btn_reproduction, 2)
        // The second boar's 150 gives 0.15, above 0.115, so validating asks first and leaves the
        // event unchanged until OK.
        a.findViewById<RecyclerView>(R.id.recyclerReproduction).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        click(R.id.btn_valider)
        assertEquals(listOf("$boar|${day(0)}|0|0|0|0||1"), evts(16))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Still a single row: the day's event now holds the second boar.
        assertEquals(listOf("$boar2|${day(0)}|0|0|0|0||1"), evts(16))
        assertEquals(R.id.ficheAnimalFragment, here())
    }

    @Test
    fun highlightStaysWithTheChosenBoarWhileScrolling() {
        start(); animal(sow, "T", 0)
        (10..49).forEach { db.insertParente(sow, "2500012340000$it", "V00$it", 100, 1) }
        open(R.id.btn_reproduction, 2)
        val list = a.findViewById<RecyclerView>(R.id.recyclerReproduction)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Forty steps of 50 px down scroll row 0 away; none of the rows then in view has a
        // background.
        repeat(40) { list.scrollBy(0, 50); idle() }
        assertTrue((0 until list.childCount).all { list.getChildAt(it).background == null })
        repeat(40) { list.scrollBy(0, -50); idle() }
        // Scrolled back, row 0 carries its highlight again, so the highlight follows the boar and
        // not the recycled view.
        assertNotNull(list.findViewHolderForAdapterPosition(0)!!.itemView.background)
    }

    @Test
    fun serviceIsRecordedOnceThenEdited() {
        start(); animal(sow, "T", 0); db.insertParente(sow, boar, "V0001", 100, 1)
        open(R.id.btn_saillie)
        comment("premier passage")
        click(R.id.btn_valider)
        // single() also checks that exactly one service exists.
        val hour = rows("select Heure_evt from Evt where ID_Type_evt = 1").single()
        assertEquals(listOf("$boar|${day(0)}|0|0|0|0|premier passage|1"), evts(1))
        assertEquals(2, db.getAnimalNid(sow)!!.Dernier_evt_repro)
        // a second new service is refused: the screen closes at once
        open(R.id.btn_saillie)
        // The sheet is still the current screen: the second service screen closed itself.
        assertEquals(R.id.ficheAnimalFragment, here())
        // editing the recorded one from the sheet's event list: date one day back, comment
        a.findViewById<RecyclerView>(R.id.recyclerEvts).getChildAt(0).performClick(); idle()
        click(R.id.btn_update, -1)
        assertEquals(hour, text(R.id.textTime))
        assertFalse(a.findViewById<Spinner>(R.id.verrat_spinner).isEnabled)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_more).visibility)
        comment("corrigé")
        // One step back in the screen's calendar moves the date to day(1).
        click(R.id.btn_less, R.id.calendar)
        click(R.id.btn_valider)
        assertEquals(listOf("$boar|${day(1)}|0|0|0|0|corrigé|1"), evts(1))
        // Date_evt_ts holds the milliseconds of day(1) at midnight in the default time zone.
        assertEquals(listOf("${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(day(1))!!.time}"), rows("select Date_evt_ts from Evt"))
        // the boar made inactive by the server: its service still opens, without the boar
        db.writableDatabase.execSQL("update Parente set Actif = 0")
        nav().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid(sow))); idle()
        a.findViewById<RecyclerView>(R.id.recyclerEvts).getChildAt(0).performClick(); idle()
        // With no active relation the boar's place in the dialog reads "Non défini".
        assertEquals("Non défini", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_info_evt2).text.toString())
    }

    @Test
    fun serviceWithoutBoarThenEditedWithoutHour() {
        start(); animal(sow, "T", 0)
        open(R.id.btn_saillie)
        click(R.id.btn_valider)
        // Without a boar the service is stored with NID_Verrat null.
        assertEquals(listOf("null|${day(0)}|0|0|0|0||1"), evts(1))
        // a service stored without an hour: its edit shows an hour and saves it
        db.writableDatabase.execSQL("delete from Evt"); db.insertParente(sow, boar, "V0001", 100, 1); evt(1, day(1), boar)
        nav().navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid(sow))); idle()
        a.findViewById<RecyclerView>(R.id.recyclerEvts).getChildAt(0).performClick(); idle()
        click(R.id.btn_update, -1)
        val hour = text(R.id.textTime)
        // The edit fills an hour in hh:mm form, which validating then stores.
        assertTrue(hour.matches(Regex("\\d\\d:\\d\\d")))
        click(R.id.btn_valider)
        assertEquals(listOf(hour), rows("select Heure_evt from Evt where ID_Type_evt = 1"))
    }

    @Test
    fun farrowingNeedsAServiceThenRecordsCounts() {
        start(); animal(sow, "T", 2); db.insertParente(sow, boar, "V0001", 100, 1)
        open(R.id.btn_mise_bas)
        // Without a service the farrowing screen closes at once.
        assertEquals(R.id.ficheAnimalFragment, here())
        // A service 115 days back lets the farrowing screen open, showing its boar.
        evt(1, day(115), boar)
        open(R.id.btn_mise_bas)
        assertEquals("V0001", text(R.id.txtWkIdAnimal, R.id.verratSelected))
        repeat(2) { click(R.id.btn_nb_more, R.id.nb_vivants) }
        click(R.id.btn_nb_more, R.id.nb_morts)
        click(R.id.btn_valider)
        // The expected 3 live and 1 dead after two and one taps show the live counter starts from
        // 1 and the dead one from 0.
        assertEquals(listOf("null|${day(0)}|0|0|3|1||1"), evts(8))
        assertEquals(9, db.getAnimalNid(sow)!!.Dernier_evt_repro)
    }

    private fun readerUp() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        // Set before start so the home screen connects to the bonded device.
        MobiPorcu.mUser.Mac_baton = mac
        start()
        // Up to 100 waits of 20 ms for the connection; there is no assertion here.
        repeat(100) { if (!MobiPorcu.mIsConnected) { Thread.sleep(20); idle() } }
        // leaving the home screen stops its listening, as its cards do
        stopListening()
    }

    /** A sow after farrowing, one piglet kept, two free tags on her plate; her identification hub open. */
    private fun litter() {
        readerUp()
        // The boar's EID "250000000000777" is the tag the refused-read test feeds.
        animal(sow, "T", 9); animal(boar, "V", 0, eid = "250000000000777"); db.insertParente(sow, boar, "V0001", 100, 1)
        // A service 135 days back and a farrowing 20 days back.
        evt(1, day(135), boar); evt(8, day(20))
        animal("250001234230099", "P", 0, sow, day(20))
        // Two free tags on plate 23003, the sow's plate.
        db.insertBoucle("250001234230101", 23003); db.insertBoucle("250001234230102", 23003)
        open(R.id.btn_identification)
        stopListening()   // the sheet's listening ends when its button is tapped
    }
    private fun read(tag: String, shows: Int) {
        // 8 filler bytes, the 15-digit tag and 2 trailing bytes: the tag sits in bytes 8 to 22 of
        // the 25.
        shadowOf(MobiPorcu.mBluetoothSocket).inputStreamFeeder.write("01234567${tag}xy".toByteArray())
        // Waits up to 100 times 20 ms for the given view to show, then asserts it does.
        repeat(100) { if (a.findViewById<View>(shows).visibility != View.VISIBLE) { Thread.sleep(20); idle() } }
        assertEquals(View.VISIBLE, a.findViewById<View>(shows).visibility)
    }

    @Test
    fun pigletsAreIdentifiedWithAndWithoutReader() {
        litter()
        // The one identified animal is the piglet kept in litter().
        assertEquals("1 animaux identifié(s)", text(R.id.txt_nb_identifie))
        // swiping a piglet away gives its tag back to the free plate
        (a.findViewById<RecyclerView>(R.id.rv_porcelets).adapter as PorceletAdapter).removeAt(0); idle()
        // The tag is back in Boucle with plate 23003.
        assertEquals(listOf("250001234230099|23003"), rows("select * from Boucle where NID like '%099'"))
        assertEquals("0 animaux identifié(s)", text(R.id.txt_nb_identifie))
        repeat(4) { click(R.id.btn_nb_less, R.id.nb_sevres) }
        (1..3).forEach { db.insertBoucle("25000123423020$it", 23004) }
        click(R.id.btn_valider)
        // OK goes to the screen that identifies with the reader.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.identifieFragment, here())
        val tag = "250000000012345"
        // A read tag shows img_boucle once accepted.
        read(tag, R.id.img_boucle)
        nextPlate()
        click(R.id.male_button)
        click(R.id.btn_valider)
        assertEquals("Valider", text(R.id.btn_valider))
        // two piglets without the reader: the second screen replaces the first, and the last one returns to the hub
        repeat(2) { click(R.id.btn_nb_more, R.id.nb_sevres) }
        click(R.id.btn_valider)
        // The negative answer goes on without the reader.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        nextPlate()
        repeat(2) { click(R.id.female_button); click(R.id.btn_valider) }
        assertEquals(R.id.identificationFragment, here())
        assertEquals("3 animaux identifié(s)", text(R.id.txt_nb_identifie))
        click(R.id.btn_valider)
        // The read piglet keeps its tag as EID; those without the reader get 999000000000999, and
        // all have the boar as father.
        assertEquals(listOf("250001234230201|$tag|M|$boar", "250001234230202|999000000000999|F|$boar", "250001234230203|999000000000999|F|$boar"),
            rows("select NID, EID, Sexe, NID_Pere from Animal where NID_Mere = ? order by NID", sow))
        // Plate 23004's three tags were used up, while the plate 23003 tags stay free.
        assertEquals(listOf("250001234230099", "250001234230101", "250001234230102"), rows("select NID from Boucle order by NID"))
        // One type 17 event with Nb_sevres 3.
        assertEquals(listOf("null|${day(0)}|3|0|0|0||1"), evts(17))
    }

    /** The next plate's tags fill the spinner, whose selected position stays the same. */
    private fun nextPlate() {
        assertTrue(a.findViewById<View>(R.id.next_button).isEnabled)
        click(R.id.next_button)
    }

    @Test
    fun readerRefusesATagAlreadyInUse() {
        litter()
        click(R.id.btn_valider)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The boar already uses this EID, so the reader shows txt_erreur instead of the tag.
        read("250000000000777", R.id.txt_erreur)
        click(R.id.male_button)
        // With the tag refused, the piglet cannot be validated even with its sex chosen.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.img_boucle).visibility)
        assertFalse(a.findViewById<Button>(R.id.btn_valider).isEnabled)
    }

    @Test
    fun usedUpPlatesAreSteppedOver() {
        // One tag on plate 23004 besides plate 23003's two free tags.
        litter(); db.insertBoucle("250001234230201", 23004)
        click(R.id.btn_valider)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        nextPlate()
        read("250000000012345", R.id.img_boucle)
        click(R.id.male_button); click(R.id.btn_valider)
        // the top plate is used up: the next screen opens on the plate below, the top one left
        assertFalse(a.findViewById<View>(R.id.next_button).isEnabled)
        assertEquals("250001234230101", a.findViewById<Spinner>(R.id.boucle_spinner).selectedItem)
        nav().popBackStack(); idle()
        // Adds 230202 on plate 23004 and 230301 on plate 23005, so plate 23004 now sits between
        // two others.
        db.insertBoucle("250001234230202", 23004); db.insertBoucle("250001234230301", 23005)
        click(R.id.btn_valider)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        nextPlate()
        click(R.id.female_button); click(R.id.btn_valider)
        // a used-up plate in the middle: next goes on to the plate above it
        nextPlate()
        click(R.id.female_button); click(R.id.btn_valider)
        assertFalse(a.findViewById<View>(R.id.next_button).isEnabled)
        // The three piglets got one tag each from plates 23004 and 23005.
        assertEquals(listOf("250001234230201", "250001234230202", "250001234230301"),
            rows("select NID from Animal where NID_Mere = ? and NID > '250001234230200' order by NID", sow))
    }

    @Test
    fun weaningNeedsFarrowingAndIdentification() {
        start(); animal(sow, "T", 2)
        // Two places; selecting position 1 below stores place 2.
        db.insertLieu(1, "Case 1", "", 0, 1, 10.0); db.insertLieu(2, "Parc 2", "", 0, 1, 20.0)
        open(R.id.btn_sevrage)
        assertEquals(R.id.ficheAnimalFragment, here())
        evt(8, day(30))
        // The animal's reproduction field goes from 2 to 9 after the farrowing event.
        db.updateAnimal(sow, "eid$sow", sow.takeLast(5), "F", "T", "01/01/2020", null, null, null, 0, "LW", 9, 0, null, 0.0, 0, 0, 0)
        open(R.id.btn_sevrage)
        // Still refused: weaning also needs an identification event, added next.
        assertEquals(R.id.ficheAnimalFragment, here())
        evt(17, day(29))
        open(R.id.btn_sevrage)
        a.findViewById<Spinner>(R.id.lieux_spinner).setSelection(1); idle()
        click(R.id.btn_valider)
        // Weaning writes type 2 with place 2, and the field becomes 3.
        assertEquals(listOf("null|${day(0)}|0|2|0|0||1"), evts(2))
        assertEquals(3, db.getAnimalNid(sow)!!.Dernier_evt_repro)
    }

    @Test
    fun castrationCountStaysWithin1And99() {
        start(); animal(sow, "T", 0)
        open(R.id.btn_castration, 1)
        // One tap down from the starting 1 leaves 1.
        click(R.id.btn_nb_less, R.id.nb_castration)
        assertEquals("1", text(R.id.txt_nb_selected, R.id.nb_castration))
        // The castration page holds a single txt_nb_selected, so the activity-wide lookup finds
        // its counter.
        a.findViewById<EditText>(R.id.txt_nb_selected).setText("99")
        // One tap up from 99 leaves 99.
        click(R.id.btn_nb_more, R.id.nb_castration)
        assertEquals("99", text(R.id.txt_nb_selected, R.id.nb_castration))
        click(R.id.btn_valider)
        assertEquals(listOf("null|${day(0)}|0|0|99|0||1"), evts(19))
    }

    @Test
    fun castrationDateNeverPassesToday() {
        start(); animal(sow, "T", 0)
        open(R.id.btn_castration, 1)
        click(R.id.btn_less)
        // One day back, then today picked and confirmed: the date is today again and btn_more is
        // hidden.
        click(R.id.btn_calendar); pick(0); dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(day(0), text(R.id.txt_date_calendar))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_more).visibility)
        // a day tapped then cancelled leaves the steps where they were
        click(R.id.btn_less)
        // Ten days back tapped then cancelled; one step forward then returns to today, as the
        // saved date shows.
        click(R.id.btn_calendar); pick(10); dialogButton(DialogInterface.BUTTON_NEGATIVE)
        click(R.id.btn_more)
        click(R.id.btn_valider)
        assertEquals(listOf("null|${day(0)}|0|0|1|0||1"), evts(19))
    }

    @Test
    fun emptyCountersCountAsZero() {
        start(); animal(sow, "T", 2); animal(boar, "V", 0); db.insertParente(sow, boar, "V0001", 100, 1)
        evt(1, day(115), boar)
        open(R.id.btn_mise_bas)
        // An emptied live count is saved as 0.
        count(R.id.nb_vivants, "")
        click(R.id.btn_valider)
        assertEquals(listOf("null|${day(0)}|0|0|0|0||1"), evts(8))
        listOf(R.id.btn_castration to R.id.nb_castration, R.id.btn_identification to R.id.nb_sevres).forEach { (button, counter) ->
            open(button, if (button == R.id.btn_castration) 1 else 0)
            // From an empty field, one tap down gives 0 and one tap up gives 1.
            count(counter, ""); click(R.id.btn_nb_less, counter)
            assertEquals("0", text(R.id.txt_nb_selected, counter))
            count(counter, ""); click(R.id.btn_nb_more, counter)
            assertEquals("1", text(R.id.txt_nb_selected, counter))
            // Validating with an empty count saves castration with 0; for identification it opens
            // the reader question answered below.
            count(counter, ""); click(R.id.btn_valider)
        }
        assertEquals(listOf("null|${day(0)}|0|0|0|0||1"), evts(19))
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The negative answer leads to the identification screen without the reader.
        assertEquals(R.id.identifieNoBtFragment, here())
    }
}
