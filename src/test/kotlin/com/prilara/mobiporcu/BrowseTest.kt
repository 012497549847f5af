/*
 * Drives the browse screens end to end under Robolectric. Each test seeds rows through
 * DatabaseHandler, and for the reader test a bonded shadow device, before start() builds
 * MainActivity. It then clicks home cards, measures the RecyclerViews to read their bound rows,
 * and ends on the animal sheet. Every click is followed by idle() so posted UI work and navigation
 * finish before the asserts. MobiPorcu's static reader flags, socket and user outlive a test, so
 * reset() restores them after each one.
 */
package com.prilara.mobiporcu

import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.SearchView
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Browse by category and place, search, waiting lists and history, each reached from the home menu. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private lateinit var activity: MainActivity
    /**
     * The controller is looked up on every use, so it always reflects the activity built by the
     * latest start().
     */
    private val nav get() = Navigation.findNavController(activity, R.id.nav_host_fragment)
    /**
     * Opened lazily on the application context, so the rows inserted before start() are in place
     * when the screens first query.
     */
    private val db by lazy { DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorcu.dbVersion) }

    /**
     * Runs everything queued on the main looper, so clicks, posted runnables and navigation
     * complete before the test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() {
        // Robolectric 4.18 installs no manifest provider: Picasso's is set up by hand.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // setup() takes the activity through create, start and resume, so the nav host and home
        // screen exist when it returns.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }
    /**
     * Only the id, working number, type, place, repro state, next date, dead flag and tag vary.
     * Sex "F" and birth date 01/01/2020 are fixed for every seeded animal.
     */
    private fun animal(nid: String, wkid: String, type: String, lieu: Int = 1, repro: Int = 0, next: String? = null, mort: Int = 0, eid: String = "") =
        db.insertAnimal(nid, eid, wkid, "F", type, "01/01/2020", null, null, null, lieu, "", repro, 0, next, 0.0, 0, mort, 0)
    /**
     * Only the animal, event type and date vary. Every other Evt column gets the same fixed value.
     */
    private fun evt(nid: String, type: Int, date: String) = db.insertEvt(nid, null, type, date, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
        null, null, null, null, null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, null, null, null, 0, "", 1)
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * The list is measured and laid out by hand at 1080 by 5000 so its adapter binds rows. The
     * tall height lets every row of these short lists become a child.
     */
    private fun rows(id: Int): List<View> {
        val rv = activity.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun tap(v: View) { v.performClick(); idle() }
    /**
     * Checks both that the sheet is the current destination and that it shows the expected id.
     */
    private fun assertSheetOf(nid: String) {
        assertEquals(R.id.ficheAnimalFragment, nav.currentDestination!!.id)
        assertEquals(nid, activity.findViewById<TextView>(R.id.txtNID).text.toString())
    }
    private fun nids(id: Int) = rows(id).map { text(it, R.id.txtNID) }
    /**
     * The home card opens a dialog, and the given button in it chooses which waiting list opens.
     */
    private fun waiting(button: Int) {
        click(R.id.cardView4)
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick(); idle()
    }

    @After
    fun reset() {
        // Puts the connection and listening flags back to their defaults, so a test that connected
        // the reader cannot leak into the next one.
        MobiPorcu.mIsConnected = false; MobiPorcu.mIsListening = true
        MobiPorcu.mBluetoothSocket = null; MobiPorcu.mDevice = null; MobiPorcu.mBluetoothAdapter = null
        MobiPorcu.mUser = User()
    }

    @Test
    fun browseByCategoryOpensTheSheet() {
        animal("FR1", "1002", "T"); animal("FR2", "1001", "T"); animal("FR3", "1003", "V"); animal("FR4", "1000", "T", mort = 1)
        animal("FR5", "1004", "V", mort = 1)
        start()
        click(R.id.cardView); click(R.id.btn_type)
        // Only living animals are counted: FR1 and FR2 for T, FR3 for V. The dead FR4 and FR5 are
        // left out.
        assertEquals("2", activity.findViewById<TextView>(R.id.countTruie).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.countVerrat).text.toString())
        // Clicking a row ticks that row's checkbox, so both categories are selected.
        click(R.id.truie_row); click(R.id.verrat_row)
        assertTrue(activity.findViewById<CheckBox>(R.id.btn_truie).isChecked)
        click(R.id.btn_voir)
        assertEquals(R.id.nav_gallery, nav.currentDestination!!.id)
        // two types ticked: the dead FR4 and FR5 stay out
        assertEquals(listOf("FR2", "FR1", "FR3"), nids(R.id.recyclerView))
        // The rows follow working number (1001, 1002, 1003), so row 1 is FR1 with 1002.
        tap(rows(R.id.recyclerView)[1])
        assertSheetOf("FR1")
    }

    @Test
    fun browseByPlaceOpensTheAnimalsOfThePlace() {
        // "Parc vide" gets no animal, and the expected place list has only two entries.
        db.insertLieu(1, "Parc A", "", 0, 1, 10.0); db.insertLieu(2, "Parc B", "", 0, 1, 10.0); db.insertLieu(3, "Parc vide", "", 0, 1, 10.0)
        animal("FR1", "1001", "T", lieu = 1); animal("FR2", "1002", "X", lieu = 1); animal("FR3", "1003", "V", lieu = 2)
        animal("FR4", "1004", "V", lieu = 2, mort = 1)
        start()
        click(R.id.cardView); click(R.id.btn_lieu)
        val places = rows(R.id.recyclerLieuAnimal)
        // Parc A counts FR1 and FR2 whatever their type. Parc B counts only FR3, because FR4 is
        // dead.
        assertEquals(listOf("Parc A" to "2", "Parc B" to "1"), places.map { text(it, R.id.txtLieuAnimal) to text(it, R.id.countAnimal) })
        tap(places[1].findViewById(R.id.cardView))
        assertEquals(listOf("FR3"), nids(R.id.recyclerView))
        tap(rows(R.id.recyclerView)[0])
        assertSheetOf("FR3")
    }

    @Test
    fun searchFiltersOnTheWorkingNumber() {
        animal("FR1", "1201", "T"); animal("FR2", "1302", "T"); animal("FR3", "2120", "V")
        start()
        click(R.id.img_search)
        assertEquals(3, rows(R.id.recyclerView).size)
        activity.findViewById<SearchView>(R.id.searchView).setQuery("12", false)
        val until = System.currentTimeMillis() + 5000
        // The filter result may arrive after the query call returns, so the loop sleeps and idles
        // for up to five seconds until two rows show.
        while (rows(R.id.recyclerView).size != 2 && System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
        // "12" matches 1201 and 2120 anywhere in the number, but not 1302.
        assertEquals(listOf("1201", "2120"), rows(R.id.recyclerView).map { text(it, R.id.txtWKID) })
        tap(rows(R.id.recyclerView)[1])
        assertSheetOf("FR3")
    }

    @Test
    fun waitingListsShowTheDueSowsInDateOrder() {
        // Repro state 2 with a due date puts a sow on the farrowing list.
        animal("S1", "11", "T", repro = 2, next = "10/02/2025"); animal("S2", "12", "T", repro = 2, next = "05/01/2026")
        animal("S3", "13", "T", repro = 2, next = "20/12/2024")
        animal("S4", "14", "T", repro = 9, next = "01/03/2025"); animal("S5", "15", "T", repro = 9, next = "15/02/2025")
        animal("S6", "16", "C", repro = 0); animal("S7", "17", "T", repro = 3); animal("S8", "18", "V", repro = 0)
        animal("S9", "19", "T", repro = 3, mort = 1)
        start()
        waiting(R.id.btn_waiting_mise_bas)
        // The order is by real date: S3 20/12/2024, then S1 10/02/2025, then S2 05/01/2026.
        // Comparing the text would have put S2 first.
        assertEquals(listOf("S3", "S1", "S2"), nids(R.id.recyclerView))
        // The double space is part of the label the row shows.
        assertEquals("Date prévisionnelle de mise bas:  20/12/2024", text(rows(R.id.recyclerView)[0], R.id.txtDateNext))
        // Back to home so the waiting dialog can be opened again.
        nav.popBackStack(); idle()
        waiting(R.id.btn_waiting_sevrage)
        // Repro state 9 gives the weaning list: S5 due 15/02 before S4 due 01/03.
        assertEquals(listOf("S5", "S4"), nids(R.id.recyclerView))
        nav.popBackStack(); idle()
        waiting(R.id.btn_waiting_saillie)
        // The service list keeps S6 (type C, state 0) and S7 (state 3). It leaves out the boar S8,
        // the dead S9 and the due sows.
        assertEquals(listOf("S6", "S7"), nids(R.id.recyclerView))
        tap(rows(R.id.recyclerView)[1])
        assertSheetOf("S7")
    }

    @Test
    fun historyGroupsByDateAndTypeThenListsTheAnimals() {
        animal("A1", "101", "T"); animal("A2", "102", "T"); animal("A3", "103", "T")
        evt("A1", 8, "01/03/2025"); evt("A2", 8, "01/03/2025"); evt("A3", 2, "01/03/2025")
        evt("A1", 2, "15/12/2024"); evt("A2", 1, "02/03/2024")
        // A service edited afterwards (as the service screen does) shows under its new date.
        assertTrue(db.updateEvent("A2", 1, "02/03/2024", ContentValues().apply { put("Date_evt", "03/03/2024") }))
        start()
        click(R.id.cardView6)
        val groups = rows(R.id.recyclerHistorique).map { Triple(text(it, R.id.txtHistoriqueDate), text(it, R.id.txtHistoriqueType), text(it, R.id.txtHistoriqueCount)) }
        // The two groups on the same date may come in either order, so they are compared as a set.
        assertEquals(setOf(Triple("01/03/2025", "Mise Bas", "2"), Triple("01/03/2025", "Sevrage", "1")), groups.take(2).toSet())
        // Older groups follow newest first, and the edited service appears under 03/03/2024.
        assertEquals(listOf(Triple("15/12/2024", "Sevrage", "1"), Triple("03/03/2024", "Saillie", "1")), groups.drop(2))
        tap(rows(R.id.recyclerHistorique).first { text(it, R.id.txtHistoriqueType) == "Mise Bas" })
        // The detail header joins the group's type label and date.
        assertEquals("Mise Bas - 01/03/2025", activity.findViewById<TextView>(R.id.txtDetailHeader).text.toString())
        val animals = rows(R.id.recyclerHistoriqueDetail)
        assertEquals(setOf("101", "102"), animals.map { text(it, R.id.txtDetailWkID) }.toSet())
        tap(animals.first { text(it, R.id.txtDetailNID) == "A2" })
        assertSheetOf("A2")
    }

    @Test
    fun emptyListsSaySoAndGoBack() {
        db.insertLieu(1, "Parc A", "", 0, 1, 10.0)
        animal("FR1", "1001", "T", lieu = 1)
        start()
        fun saysSoAndGoesBackTo(msg: String, dest: Int) {
            assertTrue(ShadowToast.showedToast(msg)); assertEquals(dest, nav.currentDestination!!.id); ShadowToast.reset()
        }
        waiting(R.id.btn_waiting_sevrage)
        // No sow is due for weaning, so a toast shows and the screen returns home.
        saysSoAndGoesBackTo("Aucun animal sélectionné", R.id.nav_home)
        click(R.id.cardView6)
        saysSoAndGoesBackTo("Aucun événement enregistré", R.id.nav_home)
        // A category without living animals, then no category ticked at all.
        click(R.id.cardView); click(R.id.btn_type); click(R.id.porcelet_row); click(R.id.btn_voir)
        // Porcelet has no living animal, so the app stays on the choice screen.
        saysSoAndGoesBackTo("Aucun animal sélectionné", R.id.nav_choose)
        // A second click unticks the only ticked category.
        click(R.id.porcelet_row); click(R.id.btn_voir)
        saysSoAndGoesBackTo("Aucun animal sélectionné", R.id.nav_choose)
        // A place whose last animal died while its card was on screen.
        nav.popBackStack(); idle(); click(R.id.btn_lieu)
        val place = rows(R.id.recyclerLieuAnimal)[0]
        // The next-to-last argument sets FR1 dead after its place card was bound, so the card
        // still offers it but the tap finds no living animal.
        db.updateAnimal("FR1", "", "1001", "F", "T", "01/01/2020", null, null, null, 1, "", 0, 0, null, 0.0, 0, 1, 1)
        tap(place.findViewById(R.id.cardView))
        saysSoAndGoesBackTo("Aucun animal sélectionné", R.id.chooseLieuFragment)
    }

    @Test
    fun tagReadOnTheGalleryOpensTheSheet() {
        val mac = "00:11:22:33:44:55"
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The one bonded device has the address stored as the user's reader, so start() can
        // connect to it.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        MobiPorcu.mUser.Mac_baton = mac
        val tag = "250000000001234"
        animal("FR1", "1001", "T", eid = tag)
        start()
        // The connection is made off the main thread, so the test polls until the flag is set.
        waitFor { MobiPorcu.mIsConnected }
        click(R.id.cardView); click(R.id.btn_type); click(R.id.btn_voir_all)
        assertEquals(R.id.nav_gallery, nav.currentDestination!!.id)
        // The reading arrives on the reader's thread; the sheet opens on the main thread.
        var mainThread = false
        // Records, on every destination change, whether the change ran on the main looper. The
        // last change is the one to the sheet.
        nav.addOnDestinationChangedListener { _, _, _ -> mainThread = Looper.myLooper() == Looper.getMainLooper() }
        // Twenty-five bytes: eight leading characters, the fifteen-digit tag, then CR LF.
        shadowOf(MobiPorcu.mBluetoothSocket!!).inputStreamFeeder.write("00000000${tag}\r\n".toByteArray())
        waitFor { nav.currentDestination!!.id == R.id.ficheAnimalFragment }
        assertTrue(mainThread)
        assertSheetOf("FR1")
    }

    /**
     * Polls every 10 ms with idling for up to five seconds. The final assert fails the test if the
     * condition never held.
     */
    private fun waitFor(cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
        assertTrue(cond())
    }
}
