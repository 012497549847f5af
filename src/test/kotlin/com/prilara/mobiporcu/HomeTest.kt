/*
 * Robolectric tests of the home menu. One test builds MainActivity, checks the title and the six
 * cards, and opens the waiting-list dialog from cardView4 to check its three buttons. The other
 * sets a user with an empty Mac_baton in the static MobiPorcu.mUser and checks the toast that
 * cardView5 then shows.
 */
package com.prilara.mobiporcu

import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun startsOnHomeMenuAndOpensWaitingLists() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The title and cards are read only once the queued main-looper tasks have run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Mobiporcu - Menu", activity.findViewById<TextView>(R.id.appBarTitle).text.toString())
        val cards = listOf(R.id.cardView, R.id.cardView2, R.id.cardView3, R.id.cardView4, R.id.cardView5, R.id.cardView6)
        cards.forEach { assertNotNull(activity.findViewById<CardView>(it)) }

        // cardView4 opens a dialog whose saillie, mise bas and sevrage buttons must all exist.
        activity.findViewById<CardView>(R.id.cardView4).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        listOf(R.id.btn_waiting_saillie, R.id.btn_waiting_mise_bas, R.id.btn_waiting_sevrage).forEach {
            assertNotNull(dialog.findViewById<Button>(it))
        }
    }

    @Test
    fun accountWithAnEmptyReaderAddressIsToldItHasNone() {
        // The static user is set before the activity is built, since the reader card reads it when
        // tapped. It is set back to a default User at the end.
        MobiPorcu.mUser = User().apply { Mac_baton = "" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<CardView>(R.id.cardView5).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ce compte n'est pas lié à un bâton", ShadowToast.getTextOfLatestToast())
        MobiPorcu.mUser = User()
    }
}
