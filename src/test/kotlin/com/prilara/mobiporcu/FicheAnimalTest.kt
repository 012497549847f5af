/*
 * Robolectric tests of the animal sheet screen and of opening sheets from tags read by the paired
 * reader. Each test builds MainActivity with start(), fills the test database through seed(), and
 * drains the main looper with idle() before it reads any view. The sheet tests navigate to
 * ficheAnimalFragment with the row from getAnimalNid under the "animal" key, then click through
 * rows and parent buttons. The reader tests set static state in MobiPorcu, pair a shadow device,
 * push bytes into the shadow socket with read() and poll with waitFor(), because reading happens
 * on other threads. resetReader() puts that static state back after every test.
 */
package com.prilara.mobiporcu

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.junit.After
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
import sun.misc.Unsafe
import java.io.PipedInputStream

@RunWith(RobolectricTestRunner::class)
class FicheAnimalTest {

    /**
     * Navigation, clicks and dialogs take effect only once the main looper's queued tasks run, so
     * every assertion on views comes after a call to this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Robolectric installs no provider of the manifest: Picasso learns its context from its own. */
    private fun start(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // setup() takes the activity through create, start and resume, so its views and navigation
        // host exist when it returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A sow FR1 (T, maternity) with her piglet P1, a dead boar V1 as father and a gilt M1 (C) as mother. */
    private fun seed(db: DatabaseHandler) {
        // FR1 and P1 pass 1 in the place argument of insertAnimal, so they resolve to this place,
        // whose name the header and the feeding dialog show.
        db.insertLieu(1, "Maternité A", "", 0, 1, 10.0)
        // The V1 and M1 arguments are the father and mother that btn_pere and btn_mere open later.
        // "F12" and "01/04/2024" come back as "FAM: F12" and "Sevrage le 01/04/2024" in the
        // header.
        db.insertAnimal("FR1", "250000000000001", "1001", "F", "T", "01/01/2022", "V1", "M1", null, 1, "F12", 9, 1, "01/04/2024", 2.0, 0, 0, 0)
        db.insertAnimal("V1", "250000000000002", "2001", "M", "V", "01/01/2020", null, null, null, 0, "L3", 0, 0, null, 2.0, 0, 1, 0)
        db.insertAnimal("M1", "", "3001", "F", "C", "01/01/2021", null, null, null, 0, "", 0, 0, null, 0.5, 0, 0, 0)
        // P1 names FR1 as its mother and shares the date of her type 8 event below. The sheet test
        // expects it as her only piglet row.
        db.insertAnimal("P1", "250000000000003", "4001", "M", "P", "10/03/2024", "V1", "FR1", null, 1, "", 0, 0, null, 2.0, 0, 0, 0)
        // The service dialog expects to show this pair as "2001" above "1.250".
        db.insertParente("FR1", "V1", "2001", 1250, 1)
        // The type 1 event with boar V1 and the type 8 event appear on the sheet as "Saillie" and
        // "Mise Bas", with the newer one first.
        evt(db, "FR1", 1, "01/12/2023", "V1")
        evt(db, "FR1", 8, "10/03/2024", null)
    }

    /**
     * Only animal, type, date and boar vary; every other insertEvt argument is fixed. Among those
     * fixed values, 11 and 2 come back in the farrowing dialog as "11\n2", "08:00" follows the
     * date in the service dialog, and "ras" is the comment.
     */
    private fun evt(db: DatabaseHandler, nid: String, type: Int, date: String, verrat: String?) =
        db.insertEvt(nid, null, type, date, null, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, verrat, null, null, null, null, 0,
            null, null, null, null, "S1", "08:00", null, 2, 0, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            null, null, null, 0, "ras", 0)

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun sheetOfSowShowsHeaderEventsPigletsParentsAndTabs() {
        val a = start()
        val db = DatabaseHandler(a, MobiPorcu.dbVersion)
        seed(db)
        val nav = Navigation.findNavController(a, R.id.nav_host_fragment)
        // The destination reads the animal from the "animal" bundle entry, so the row must be
        // fetched after seed() has inserted it.
        nav.navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid("FR1")))
        idle()
        assertEquals("Mobiporcu - Fiche Animal", text(a, R.id.appBarTitle))
        // Each view id is paired by position with the expected text, so one failure prints the
        // whole header.
        assertEquals(listOf("FR1", "1001", "Maternité A", "FAM: F12", "Date de sevrage atteint", "Maternité", "Sevrage le 01/04/2024", "Consanguinité inconnue"),
            listOf(R.id.txtNID, R.id.txtWKID, R.id.txtLieu, R.id.txtFamille, R.id.labelColor, R.id.txtRepro, R.id.txtDateNext, R.id.txtParente).map { text(a, it) })
        val evts = a.findViewById<RecyclerView>(R.id.recyclerEvts)
        // Only laid-out child rows are counted, in screen order: index 0 is the newest event.
        assertEquals(listOf("Mise Bas", "Saillie"), (0 until evts.childCount).map { evts.getChildAt(it).findViewById<TextView>(R.id.txtTypeEvt).text.toString() })
        // For FR1 the sheet's tab strip and pager both hold four pages, and the btn_av_vide button
        // is visible.
        assertEquals(4, a.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(4, a.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<Button>(R.id.btn_av_vide).visibility)

        // a piglet of her last farrowing opens its own sheet: 2 tabs
        val piglets = a.findViewById<RecyclerView>(R.id.recyclerPorcelets)
        assertEquals(1, piglets.childCount)
        // Clicking the row navigates to P1's own sheet, which has two tabs and two pages.
        piglets.getChildAt(0).performClick(); idle()
        assertEquals("P1", text(a, R.id.txtNID))
        assertEquals(2, a.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(2, a.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)

        // back to the sow, then her mother (a gilt: 4 tabs) and her dead father (no tabs)
        a.onBackPressed(); idle()
        assertEquals("FR1", text(a, R.id.txtNID))
        a.findViewById<Button>(R.id.btn_mere).performClick(); idle()
        assertEquals("M1", text(a, R.id.txtNID))
        assertEquals(4, a.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        a.onBackPressed(); idle()
        a.findViewById<Button>(R.id.btn_pere).performClick(); idle()
        assertEquals("V1", text(a, R.id.txtNID))
        // V1's sheet hides both the tab strip and the pager, instead of showing them empty.
        assertEquals(View.GONE, a.findViewById<TabLayout>(R.id.tabLayout).visibility)
        assertEquals(View.GONE, a.findViewById<ViewPager2>(R.id.viewPager).visibility)
        // The pages of the sheets opened belong to those sheets: the activity holds the navigation host alone
        assertEquals(1, a.supportFragmentManager.fragments.size)
    }

    @Test
    fun eventRowTapShowsItsDetails() {
        val a = start()
        val db = DatabaseHandler(a, MobiPorcu.dbVersion)
        seed(db)
        // A feeding of mixed feed with barley and CMV
        db.insertEvt("FR1", null, 11, "01/11/2023", id_lieu = 1, al1 = 60, al7 = 40, poids = 500, aliment_commerce = "", commentaire = "", to_update = 0)
        Navigation.findNavController(a, R.id.nav_host_fragment).navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid("FR1")))
        idle()
        val evts = a.findViewById<RecyclerView>(R.id.recyclerEvts)
        // the service: its boar and rate, and the button to edit it
        evts.getChildAt(1).performClick(); idle()
        var d = ShadowDialog.getLatestDialog()
        assertEquals("01/12/2023 08:00", d.findViewById<TextView>(R.id.txt_info_evt).text.toString())
        assertEquals("2001\n1.250", d.findViewById<TextView>(R.id.txt_info_evt2).text.toString())
        assertEquals(View.VISIBLE, d.findViewById<Button>(R.id.btn_update).visibility)
        d.dismiss()
        // the farrowing: born alive and dead, comment, no edit button
        evts.getChildAt(0).performClick(); idle()
        d = ShadowDialog.getLatestDialog()
        assertEquals("11\n2", d.findViewById<TextView>(R.id.txt_info_evt2).text.toString())
        assertEquals("ras", d.findViewById<TextView>(R.id.txt_info_evt3).text.toString())
        assertEquals(View.GONE, d.findViewById<Button>(R.id.btn_update).visibility)
        d.dismiss()
        // the feeding: each quantity beside its feed, then the weight
        evts.getChildAt(2).performClick(); idle()
        d = ShadowDialog.getLatestDialog()
        // The labels and values are compared as whole strings, so the spaces and line breaks in
        // the dialog's texts must stay exactly as they are.
        assertEquals("Lieu: \n Orge: \n CMV: \n Poids: \n", d.findViewById<TextView>(R.id.label_info_evt2).text.toString())
        assertEquals("Maternité A 60\n 40\n 500\n", d.findViewById<TextView>(R.id.txt_info_evt2).text.toString())
    }

    // --- the tag reader: the reader paired under mUser.Mac_baton, stood in by Robolectric's Bluetooth shadows

    private val mac = "00:11:22:33:44:55"

    /**
     * The MobiPorcu fields are static and outlive a test. Without this reset, a connected socket
     * or a user with a reader address would carry into the next test.
     */
    @After
    fun resetReader() {
        MobiPorcu.mIsConnected = false
        MobiPorcu.mIsListening = true
        MobiPorcu.mBluetoothSocket = null
        MobiPorcu.mDevice = null
        MobiPorcu.mBluetoothAdapter = null
        MobiPorcu.mUser = User()
    }

    private fun waitFor(cond: () -> Boolean) {
        // Polls up to 500 times, 10 ms apart (about 5 s), and runs the main looper between checks
        // so that results posted from reader threads are applied. The final assertTrue fails if
        // the condition never held.
        repeat(500) { if (cond()) return; Thread.sleep(10); idle() }
        assertTrue(cond())
    }

    private fun pairReader() = BluetoothAdapter.getDefaultAdapter().let { shadowOf(it).setBondedDevices(setOf(it.getRemoteDevice(mac))) }

    /**
     * Scans every live JVM thread for BluetoothService.BluetoothServer instances, which is how the
     * tests tell one reader thread from the next.
     */
    private fun readers() = Thread.getAllStackTraces().keys.filter { it is BluetoothService.BluetoothServer && it.isAlive }

    /** The reader sends 25 bytes, the tag in bytes 8..22. */
    private fun read(tag: String) {
        // The !! requires a connection to be made first, as waitFor on mIsConnected does in both
        // tests.
        val socket = MobiPorcu.mBluetoothSocket!!
        // Each reader thread ends after one reading, and a pipe whose last reader has ended refuses
        // writes ("Read end dead") until a new thread reads: forget the ended one.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.putObject(socket.inputStream, unsafe.objectFieldOffset(PipedInputStream::class.java.getDeclaredField("readSide")), null)
        // The 8-character prefix, the 15-digit tag and CR LF make 8 + 15 + 2 = 25 bytes, with the
        // tag at bytes 8 to 22.
        shadowOf(socket).inputStreamFeeder.write("LA000001${tag}\r\n".toByteArray())
    }

    @Test
    fun tagReadOnHomeThenOnSheetOpensThatAnimalsSheet() {
        // The user's reader address is set before start(), so the activity connects at launch
        // instead of waiting for a tap on the card.
        MobiPorcu.mUser = User().apply { Mac_baton = mac }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        pairReader()
        val a = start()
        waitFor { MobiPorcu.mIsConnected }
        val sink = shadowOf(MobiPorcu.mBluetoothSocket).outputStreamSink
        // Drains every byte the app wrote to the socket since connecting and compares it, as text,
        // with the expected command sequence.
        assertEquals("p\r\nvw 9 0\r\nvw 300 2\r\nvw 4 0\r\nvw 332 1\r\n", String(ByteArray(sink.available()).also { sink.read(it) }))
        // The database is seeded after the connection is made. Lookups happen only once a tag
        // arrives.
        seed(DatabaseHandler(a, MobiPorcu.dbVersion))
        val nav = Navigation.findNavController(a, R.id.nav_host_fragment)
        read("250000000000001")
        waitFor { nav.currentDestination?.id == R.id.ficheAnimalFragment }
        assertEquals("FR1", text(a, R.id.txtNID))
        // A tag read while a sheet is open replaces it with the sheet of the newly read animal.
        read("250000000000003")
        waitFor { text(a, R.id.txtNID) == "P1" }
    }

    @Test
    fun unknownTagKeepsListeningAndReaderCardConnects() {
        MobiPorcu.mUser = User().apply { Mac_baton = mac }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val a = start()
        // No device is bonded yet, so the connection attempt at launch fails with this toast and
        // leaves mIsConnected false.
        assertEquals("Connexion au lecteur BT impossible", ShadowToast.getTextOfLatestToast())
        assertFalse(MobiPorcu.mIsConnected)
        pairReader()
        // After pairing, tapping cardView5 starts a new connection attempt that now succeeds.
        a.findViewById<CardView>(R.id.cardView5).performClick()
        waitFor { MobiPorcu.mIsConnected }
        seed(DatabaseHandler(a, MobiPorcu.dbVersion))
        val nav = Navigation.findNavController(a, R.id.nav_host_fragment)
        // Reader threads are taken before the unknown tag, so the wait below can tell that one of
        // them ended and a new one replaced it.
        val first = readers()
        read("999999999999999")
        // An unknown tag ends the current reader thread and starts a new one, without navigating,
        // so listening goes on and a later known tag still opens a sheet.
        waitFor { first.none { it.isAlive } && readers().isNotEmpty() }
        assertEquals(R.id.nav_home, nav.currentDestination!!.id)
        read("250000000000001")
        waitFor { nav.currentDestination?.id == R.id.ficheAnimalFragment }
        assertEquals("FR1", text(a, R.id.txtNID))
    }
}
