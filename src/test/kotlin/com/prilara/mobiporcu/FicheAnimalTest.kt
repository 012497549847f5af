package com.prilara.mobiporcu

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FicheAnimalTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Robolectric installs no provider of the manifest: Picasso learns its context from its own. */
    private fun start(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A sow FR1 (T, maternity) with her piglet P1, a dead boar V1 as father and a gilt M1 (C) as mother. */
    private fun seed(db: DatabaseHandler) {
        db.insertLieu(1, "Maternité A", "", 0, 1, 10.0)
        db.insertAnimal("FR1", "250000000000001", "1001", "F", "T", "01/01/2022", "V1", "M1", null, 1, "F12", 9, 1, "01/04/2024", 2.0, 0, 0, 0)
        db.insertAnimal("V1", "250000000000002", "2001", "M", "V", "01/01/2020", null, null, null, 0, "L3", 0, 0, null, 2.0, 0, 1, 0)
        db.insertAnimal("M1", "", "3001", "F", "C", "01/01/2021", null, null, null, 0, "", 0, 0, null, 0.5, 0, 0, 0)
        db.insertAnimal("P1", "250000000000003", "4001", "M", "P", "10/03/2024", "V1", "FR1", null, 1, "", 0, 0, null, 2.0, 0, 0, 0)
        db.insertParente("FR1", "V1", "2001", 1250, 1)
        evt(db, "FR1", 1, "01/12/2023", "V1")
        evt(db, "FR1", 8, "10/03/2024", null)
    }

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
        nav.navigate(R.id.ficheAnimalFragment, bundleOf("animal" to db.getAnimalNid("FR1")))
        idle()
        assertEquals("Mobiporcu - Fiche Animal", text(a, R.id.appBarTitle))
        assertEquals(listOf("FR1", "1001", "Maternité A", "FAM: F12", "Date de sevrage atteint", "Maternité", "Sevrage le 01/04/2024", "Consanguinité inconnue"),
            listOf(R.id.txtNID, R.id.txtWKID, R.id.txtLieu, R.id.txtFamille, R.id.labelColor, R.id.txtRepro, R.id.txtDateNext, R.id.txtParente).map { text(a, it) })
        val evts = a.findViewById<RecyclerView>(R.id.recyclerEvts)
        assertEquals(listOf("Mise Bas", "Saillie"), (0 until evts.childCount).map { evts.getChildAt(it).findViewById<TextView>(R.id.txtTypeEvt).text.toString() })
        assertEquals(4, a.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(4, a.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<Button>(R.id.btn_av_vide).visibility)

        // a piglet of her last farrowing opens its own sheet: 2 tabs
        val piglets = a.findViewById<RecyclerView>(R.id.recyclerPorcelets)
        assertEquals(1, piglets.childCount)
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
        assertEquals(View.GONE, a.findViewById<TabLayout>(R.id.tabLayout).visibility)
        assertEquals(View.GONE, a.findViewById<ViewPager2>(R.id.viewPager).visibility)
    }

    @Test
    fun eventRowTapShowsItsDetails() {
        val a = start()
        val db = DatabaseHandler(a, MobiPorcu.dbVersion)
        seed(db)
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
    }
}
