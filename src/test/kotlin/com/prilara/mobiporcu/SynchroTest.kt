/*
 * Runs the app against a FarmServer started for each test on the port read from the mbprcu.server
 * system property, and checks sign-in, the first synchronisation, the sending of local changes and
 * the synchro icon. Each test drives MainActivity under Robolectric and pumps the main looper
 * until a condition on the shared MobiPorcu object holds. The @Before and @After hooks put
 * MobiPorcu.mUser and mSynchro back to a fresh User and true, so no test sees what another left
 * there. Some tests first seed a signed-in user through signedInDb, so the app starts without the
 * sign-in dialog.
 */
package com.prilara.mobiporcu

import android.app.NotificationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.prilara.mobiporcu.stubs.FarmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URI

/** Sign-in and synchronisation against the stand-in farm server (stubs/), on the port the build gives the app. */
@RunWith(RobolectricTestRunner::class)
class SynchroTest {
    /**
     * Set in startFarm before each test; user is a getter, so it reads the farm's first user
     * afresh on every access.
     */
    private lateinit var farm: FarmServer
    private val user get() = farm.list("users")[0]

    @Before
    fun startFarm() {
        farm = FarmServer(URI(System.getProperty("mbprcu.server")).port).apply { start() }
        // These fields live on the shared MobiPorcu object and outlive a single test, so each test
        // starts from an empty User and mSynchro set to true.
        MobiPorcu.mUser = User()
        MobiPorcu.mSynchro = true
    }

    @After
    fun stopFarm() {
        farm.stop()
        MobiPorcu.mUser = User()
        MobiPorcu.mSynchro = true
    }

    /**
     * Pumps the main looper every 20 ms until done() holds or 10 seconds pass, then asserts done()
     * once more, so a timeout fails the test instead of returning quietly.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /**
     * The idle after setup runs the work the activity posted while starting, such as showing the
     * sign-in dialog that signIn then looks for.
     */
    private fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun signIn(code: String, pwd: String) {
        // Takes the most recently shown dialog, so it must come after startApp; a second call
        // reuses the same dialog while it stays open, which the refused-password test depends on.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_user_code).setText(code)
        dialog.findViewById<EditText>(R.id.edit_user_pwd).setText(pwd)
        dialog.findViewById<Button>(R.id.btn_login).performClick()
    }

    /** A user signed in on an earlier run, synchronised up to the farm's present counter. */
    private fun signedInDb() = DatabaseHandler(RuntimeEnvironment.getApplication(), MobiPorcu.dbVersion).apply {
        // insertNewUser followed by updateUser with farm.dbts as the last counter makes the app
        // see a user already synchronised up to the farm's present state.
        insertNewUser(user["User"].asString, user["User_code"].asString, user["User_pwd"].asString)
        updateUser(user["User"].asString, user["User_code"].asString, user["User_pwd"].asString, farm.dbts.toString(), "", "")
    }

    /**
     * The table name goes straight into the SQL text, so only the fixed table names used in these
     * tests are passed.
     */
    private fun count(db: DatabaseHandler, table: String) =
        db.readableDatabase.rawQuery("select count(*) from $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun signInThenFirstSynchroFillsTheTables() {
        val activity = startApp()
        signIn(user["User_code"].asString, user["User_pwd"].asString)
        // The sign-in dialog does not enter Mac_baton, so the wait ends only once mUser holds the
        // farm user's value.
        idleUntil { MobiPorcu.mUser.Mac_baton == user["Mac_baton"].asString }

        val db = DatabaseHandler(activity, MobiPorcu.dbVersion)
        val stored = db.listOfUser().single()
        assertEquals(user["User"].asString, stored.User)
        assertEquals(user["Mac_baton"].asString, stored.Mac_baton)
        assertEquals(user["EID_agrement"].asString, stored.EID_agrement)
        assertEquals(farm.dbts.toString(), stored.Last_dbts)
        // Each local table is paired with the farm collection it is filled from; the table name is
        // the assertion's message, so a failure names the table.
        mapOf("Animal" to "animals", "Evt" to "evts", "Lieu" to "lieux", "Boucle" to "boucles", "Parente" to "parente",
            "Formules" to "formules").forEach { (table, set) -> assertEquals(table, farm.list(set).size, count(db, table)) }
        // The server numbers event types from 1: its saillie (2) is stored as the app's saillie (1)
        val saillie = farm.list("evts").first { it["ID_Type_evt"].asInt == 2 }
        // getLastEvtSaillie returns a pair; its second part is the event whose boar is compared
        // with the server's.
        assertEquals(saillie["NID_Verrat"].asString, db.getLastEvtSaillie(saillie["NID"].asString).second.NID_Verrat)
        // Alerts become notifications
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(farm.list("alertes").size, notifications.size)
        assertTrue(MobiPorcu.mSynchro)
        // The password travels in the request's body, not in its address
        assertNull(MbprcuClass.create().login(user["User_code"].asString, user["User_pwd"].asString).request().url().queryParameter("pwd"))
        // deleteUser returns the number of rows removed; 1 means exactly the stored user went.
        assertEquals(1, db.deleteUser(user["User_code"].asString))
        assertTrue(db.listOfUser().isEmpty())
    }

    @Test
    fun emptyFieldOrRefusedPasswordLeavesNoUser() {
        val activity = startApp()
        signIn(user["User_code"].asString, "")
        // An empty password is refused at once: the toast is checked with no idle and no request
        // to the farm.
        assertEquals("Veuillez saisir le code utilisateur et le mot de passe", ShadowToast.getTextOfLatestToast())
        signIn(user["User_code"].asString, "not-" + user["User_pwd"].asString)
        // A wrong password needs the server's answer, so this one waits for the refusal toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Code utilisateur ou mot de passe refusé" }
        assertNull(MobiPorcu.mUser.User_code)
        assertTrue(DatabaseHandler(activity, MobiPorcu.dbVersion).listOfUser().isEmpty())
        // After both refusals the same sign-in dialog is still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun localChangeIsSentStoredAndCleared() {
        val db = signedInDb()
        // A piglet identified on a free tag and weighed (Pesée, 12), as the screens write them
        val tag = farm.list("boucles")[0]["NID"].asString
        // The tag comes from the farm's free tags; the positional arguments follow insertAnimal's
        // order, with type "P" checked on the server side below.
        db.insertAnimal(tag, "999000000000999", "00081", "F", "P", "20/01/2025", "FR35088100011", "FR35088100021", null, 3, "F12", 0, 0, null, 0.0, 0, 0, 1)
        // The local event is stored as type 12 with 7 among its values; the assertions below
        // expect type 13 and Poids 7 on the server, one type number up as with the saillie in the
        // first test.
        db.insertEvt(tag, "999000000000999", 12, "25/01/2025", null, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1, 0, null, null, null, null,
            null, 0, null, null, null, null, null, null, null, 0, 0, null, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, null, null, null, 0, "", 1)
        // No sign-in step: the user seeded by signedInDb is already stored, so starting the app is
        // enough for the synchronisation to run.
        startApp()
        idleUntil { MobiPorcu.mUser.Mac_baton == user["Mac_baton"].asString }

        assertTrue(farm.list("animals").any { it["NID"].asString == tag && it["Type"].asString == "P" })
        val sent = farm.list("evts").single { it["NID"].asString == tag }
        assertEquals(13, sent["ID_Type_evt"].asInt)
        assertEquals(7, sent["Poids"].asInt)
        // Both change counters back at zero show the sent animal and event are no longer counted
        // as local changes.
        assertEquals(0, db.getNbrOfAnimalChanges())
        assertEquals(0, db.getNbrOfEvtChanges())
        // The server's echo of the event updates the row instead of adding one under another type
        assertEquals(listOf(13), db.getEvts(tag).map { it.ID_Type_evt })
    }

    @Test
    fun upToDateTurnsTheSynchroIconOn() {
        val db = signedInDb()
        // Cleared first, so only the app's own synchronisation can set it back to true.
        MobiPorcu.mSynchro = false
        val activity = startApp()
        idleUntil { MobiPorcu.mSynchro }
        val icon = activity.findViewById<ImageView>(R.id.img_synchro).drawable
        // createdFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.ic_synchro_on, shadowOf(icon).createdFromResId)
        // The user's last counter equals the farm's, so nothing is downloaded and Animal stays
        // empty.
        assertEquals(0, count(db, "Animal"))
    }
}
