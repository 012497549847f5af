/*
 * Stores and queries animal rows in one SQLite table through Android's SQLiteOpenHelper. Every
 * statement is built from the table and column names held in the companion object, so those names
 * must be set before any method runs. insertAnimal writes one row. The lookups find one animal by
 * NID or EID, or list living animals by location, partial WkID or mother, copying each cursor row
 * into an AnimalClass; the counters return row counts. Most readers open readableDatabase or
 * writableDatabase themselves and close both cursor and database before returning, while
 * insertAnimal can reuse a database the caller passes in.
 */
package com.prilara.mobiporcu

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// SQLite helper holding the queries that insert, read, list and delete animal records.
@SuppressLint("Range")
public class DatabaseHandler (var context: Context)
    : SQLiteOpenHelper(
    context, DATABASE_NAME, null, DBVERSION) {

    /**
     * Holds the database name, its version, the table name and every column name. DATABASE_NAME
     * and DBVERSION are read when an instance is constructed. The other names are read by every
     * query string. Each lateinit name must be assigned before the first method call, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        private var DATABASE_NAME = ""
        private var DBVERSION = 0

        private var ANIMAL_TABLE = ""
        private lateinit var NID: String
        private lateinit var EID: String
        private lateinit var WkID: String
        private lateinit var Sexe: String
        private lateinit var Type: String
        private lateinit var DN: String
        private lateinit var Mort: String
        private lateinit var NID_Pere: String
        private lateinit var NID_Mere: String
        private lateinit var NID_Mere_Adoptive: String
        private lateinit var Famille: String
        private lateinit var Dernier_evt_repro: String
        private lateinit var Statut: String
        private lateinit var Date_next: String
        private lateinit var Parente: String
        private lateinit var TO_UPDATE: String
        private lateinit var Vente: String
        private lateinit var ID_Lieu: String

    }

    /**
     * Builds one ContentValues keyed by the companion's column names and inserts it into
     * ANIMAL_TABLE. The nullable parents, adoptive mother and date_next are put as null and so are
     * stored as SQL NULL. Passing db lets a caller run many inserts on one open connection, for
     * example inside its own transaction, without this method closing it; the caller keeps
     * ownership of that connection.
     */
    public fun insertAnimal(
        nid: String, eid: String, wkid: String, sexe: String,
        type: String, dn: String, nid_pere: String?, nid_mere: String?, nid_mere_adoptive: String?,
        id_lieu: Int, famille: String, dernier_evt_repro: Int, statut: Int, date_next: String?,
        parente: Double, vente: Int, mort: Int, to_update: Int, db: SQLiteDatabase?) {
        val contentValues = ContentValues()
        contentValues.put(NID, nid)
        contentValues.put(EID, eid)
        contentValues.put(WkID, wkid)
        contentValues.put(Sexe, sexe)
        contentValues.put(Type, type)
        contentValues.put(DN, dn)
        contentValues.put(NID_Pere, nid_pere)
        contentValues.put(NID_Mere, nid_mere)
        contentValues.put(NID_Mere_Adoptive, nid_mere_adoptive)
        contentValues.put(ID_Lieu, id_lieu)
        contentValues.put(Famille, famille)
        contentValues.put(Dernier_evt_repro, dernier_evt_repro)
        contentValues.put(Statut, statut)
        contentValues.put(Date_next, date_next)
        contentValues.put(Parente, parente)
        contentValues.put(Vente, vente)
        contentValues.put(Mort, mort)
        contentValues.put(TO_UPDATE, to_update)
        // Without a caller's database, open one just for this insert and close it afterwards
        if (db == null) {
            // use closes the helper's writable database when the block ends, even if insert
            // throws.
            writableDatabase.use {db ->
                db.insert(ANIMAL_TABLE, null, contentValues)
            }
        } else {
            db.insert(ANIMAL_TABLE, null, contentValues)
        }
    }

    /**
     * Reports whether a row with this NID exists on the caller's open database and leaves that
     * database open. The result carries only the NID. With several matching rows the loop
     * overwrites it, so the last row's NID remains. An empty result gives null.
     */
    private fun checkAnimal(nid: String, db: SQLiteDatabase): AnimalClass? {
        val animalInfo = AnimalClass()
        // The cursor's use block closes it on both return paths.
        db.rawQuery("select * from $ANIMAL_TABLE where $NID = ?", arrayOf(nid)).use {
            if (it.count != 0) {
                it.moveToFirst()
                // count is already known to be non-zero here, so this test always passes and the
                // do-while reads at least the first row.
                if (it.count > 0) do {
                    animalInfo.setNID(it.getString(it.getColumnIndex(NID)))
                } while (it.moveToNext())
                return animalInfo
            }
        }
        return null
    }

    /**
     * Removes every row whose NID matches. The where clause names the column literally as NID
     * rather than through the companion name.
     */
    public fun deleteAnimal(nid: String) {
        val db = writableDatabase
        db.delete(ANIMAL_TABLE, "NID = ?", arrayOf(nid))
    }

    /**
     * Counts rows for one mother and one birth date. For example, two rows with NID_Mere "A" and
     * DN equal to dn give 2, and no match gives 0. Dead animals are counted too, because Mort is
     * not tested. The cursor is closed before the database.
     */
    public fun getNbrIdentifie(nid_mere: String, dn: String): Int {
        val db = readableDatabase
        val cursor = db.rawQuery("select * from $ANIMAL_TABLE where " +
                "$NID_Mere = ? and " +
                "$DN = ?", arrayOf(nid_mere, dn))
        val data = cursor.count
        cursor.close()
        db.close()
        return data
    }

    /**
     * Fetches the full record with this NID, or null when none matches. Every field except
     * TO_UPDATE is copied by column name. If more than one row matched, each pass overwrites the
     * same object, so the last row's values are returned.
     */
    public fun getAnimalNid(nid: String) :AnimalClass? {
        val db = readableDatabase
        val animalInfo = AnimalClass()
        db.use {
            val res = it.rawQuery("select * from $ANIMAL_TABLE where $NID = ?", arrayOf(nid))
            res.use {
                // Returning from inside the nested inline use lambdas leaves this method, and both
                // use blocks still close the cursor and the database.
                if (res.count == 0) {
                    return null
                }
                res.moveToFirst()
                if (res.count > 0) do {
                    animalInfo.setNID(res.getString(res.getColumnIndex(NID)))
                    animalInfo.setEID(res.getString(res.getColumnIndex(EID)))
                    animalInfo.setWkID(res.getString(res.getColumnIndex(WkID)))
                    animalInfo.setSexe(res.getString(res.getColumnIndex(Sexe)))
                    animalInfo.setType(res.getString(res.getColumnIndex(Type)))
                    animalInfo.setDN(res.getString(res.getColumnIndex(DN)))
                    animalInfo.setNID_Pere(res.getString(res.getColumnIndex(NID_Pere)))
                    animalInfo.setNID_Mere(res.getString(res.getColumnIndex(NID_Mere)))
                    animalInfo.setNID_Mere_Adoptive(res.getString(res.getColumnIndex(NID_Mere_Adoptive)))
                    animalInfo.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
                    animalInfo.setFamille(res.getString(res.getColumnIndex(Famille)))
                    animalInfo.setDernier_evt_repro(res.getInt(res.getColumnIndex(Dernier_evt_repro)))
                    animalInfo.setStatut(res.getInt(res.getColumnIndex(Statut)))
                    animalInfo.setDate_next(res.getString(res.getColumnIndex(Date_next)))
                    animalInfo.setParente(res.getDouble(res.getColumnIndex(Parente)))
                    animalInfo.setVente(res.getInt(res.getColumnIndex(Vente)))
                    animalInfo.setMort(res.getInt(res.getColumnIndex(Mort)))
                } while (res.moveToNext())
                return animalInfo
            }
        }
    }

    /**
     * Lists living animals whose WkID contains wkid anywhere, since wkid is wrapped in %
     * wildcards: wkid "12" matches "0123" and "512". filter is pasted into the SQL as written,
     * between the LIKE test and the Mort test. It must therefore be a fragment that keeps the
     * where clause valid, such as one starting with and. The default empty string adds nothing.
     */
    public fun getAnimalByWkID(wkid: String, filter: String = "") :ArrayList<AnimalClass> {
        val db = readableDatabase
        val animalList = ArrayList<AnimalClass>()
        db.use {
            val res = it.rawQuery("select * from $ANIMAL_TABLE where " +
                    "$WkID LIKE ? $filter and " +
                    "$Mort = 0", arrayOf("%$wkid%"))
            res.use {
                if (res.count == 0) {
                    // return@use leaves only the cursor's use block. The outer block then closes
                    // the database, and the method returns the still empty list.
                    return@use
                }
                res.moveToFirst()
                if (res.count > 0) do {
                    // A fresh object per row keeps one list entry per matching row, unlike the
                    // single-record lookups that overwrite one object.
                    val animalInfo = AnimalClass()
                    animalInfo.setNID(res.getString(res.getColumnIndex(NID)))
                    animalInfo.setEID(res.getString(res.getColumnIndex(EID)))
                    animalInfo.setWkID(res.getString(res.getColumnIndex(WkID)))
                    animalInfo.setSexe(res.getString(res.getColumnIndex(Sexe)))
                    animalInfo.setType(res.getString(res.getColumnIndex(Type)))
                    animalInfo.setDN(res.getString(res.getColumnIndex(DN)))
                    animalInfo.setNID_Pere(res.getString(res.getColumnIndex(NID_Pere)))
                    animalInfo.setNID_Mere(res.getString(res.getColumnIndex(NID_Mere)))
                    animalInfo.setNID_Mere_Adoptive(res.getString(res.getColumnIndex(NID_Mere_Adoptive)))
                    animalInfo.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
                    animalInfo.setFamille(res.getString(res.getColumnIndex(Famille)))
                    animalInfo.setDernier_evt_repro(res.getInt(res.getColumnIndex(Dernier_evt_repro)))
                    animalInfo.setStatut(res.getInt(res.getColumnIndex(Statut)))
                    animalInfo.setDate_next(res.getString(res.getColumnIndex(Date_next)))
                    animalInfo.setParente(res.getDouble(res.getColumnIndex(Parente)))
                    animalInfo.setVente(res.getInt(res.getColumnIndex(Vente)))
                    animalInfo.setMort(res.getInt(res.getColumnIndex(Mort)))
                    animalList.add(animalInfo)
                } while (res.moveToNext())
                return@use
            }
        }
        return animalList
    }

    /**
     * Lists living animals at one location. lieu is written into the SQL text as a number instead
     * of being bound, so no argument array is passed. filter goes in the same place as in
     * getAnimalByWkID and follows the same rule.
     */
    public fun getAnimalByLieu(lieu: Int, filter: String = ""): ArrayList<AnimalClass> {
        val db = readableDatabase
        val animalList = ArrayList<AnimalClass>()
        db.use {
            val res = it.rawQuery("select * from $ANIMAL_TABLE where " +
                    "$ID_Lieu = $lieu $filter and " +
                    "$Mort = 0", null)
            res.use {
                if (res.count == 0) {
                    return@use
                }
                res.moveToFirst()
                if (res.count > 0) do {
                    val animalInfo = AnimalClass()
                    animalInfo.setNID(res.getString(res.getColumnIndex(NID)))
                    animalInfo.setEID(res.getString(res.getColumnIndex(EID)))
                    animalInfo.setWkID(res.getString(res.getColumnIndex(WkID)))
                    animalInfo.setSexe(res.getString(res.getColumnIndex(Sexe)))
                    animalInfo.setType(res.getString(res.getColumnIndex(Type)))
                    animalInfo.setDN(res.getString(res.getColumnIndex(DN)))
                    animalInfo.setNID_Pere(res.getString(res.getColumnIndex(NID_Pere)))
                    animalInfo.setNID_Mere(res.getString(res.getColumnIndex(NID_Mere)))
                    animalInfo.setNID_Mere_Adoptive(res.getString(res.getColumnIndex(NID_Mere_Adoptive)))
                    animalInfo.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
                    animalInfo.setFamille(res.getString(res.getColumnIndex(Famille)))
                    animalInfo.setDernier_evt_repro(res.getInt(res.getColumnIndex(Dernier_evt_repro)))
                    animalInfo.setStatut(res.getInt(res.getColumnIndex(Statut)))
                    animalInfo.setDate_next(res.getString(res.getColumnIndex(Date_next)))
                    animalInfo.setParente(res.getDouble(res.getColumnIndex(Parente)))
                    animalInfo.setVente(res.getInt(res.getColumnIndex(Vente)))
                    animalInfo.setMort(res.getInt(res.getColumnIndex(Mort)))
                    animalList.add(animalInfo)
                } while (res.moveToNext())
                return@use
            }
        }
        return animalList
    }

    /**
     * Does the same lookup and copying as getAnimalNid but matches on EID. It returns null when no
     * row has this EID, and otherwise the values of the last matching row.
     */
    public fun getAnimal(eid: String) :AnimalClass? {
        val db = readableDatabase
        val animalInfo = AnimalClass()
        db.use {
            val res = it.rawQuery("select * from $ANIMAL_TABLE where $EID = ?", arrayOf(eid))
            res.use {
                // An empty result returns through both use blocks, so cursor and database are
                // closed before null reaches the caller.
                if (res.count == 0) { return null }
                res.moveToFirst()
                if (res.count > 0) do {
                    animalInfo.setNID(res.getString(res.getColumnIndex(NID)))
                    animalInfo.setEID(res.getString(res.getColumnIndex(EID)))
                    animalInfo.setWkID(res.getString(res.getColumnIndex(WkID)))
                    animalInfo.setSexe(res.getString(res.getColumnIndex(Sexe)))
                    animalInfo.setType(res.getString(res.getColumnIndex(Type)))
                    animalInfo.setDN(res.getString(res.getColumnIndex(DN)))
                    animalInfo.setNID_Pere(res.getString(res.getColumnIndex(NID_Pere)))
                    animalInfo.setNID_Mere(res.getString(res.getColumnIndex(NID_Mere)))
                    animalInfo.setNID_Mere_Adoptive(res.getString(res.getColumnIndex(NID_Mere_Adoptive)))
                    animalInfo.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
                    animalInfo.setFamille(res.getString(res.getColumnIndex(Famille)))
                    animalInfo.setDernier_evt_repro(res.getInt(res.getColumnIndex(Dernier_evt_repro)))
                    animalInfo.setStatut(res.getInt(res.getColumnIndex(Statut)))
                    animalInfo.setDate_next(res.getString(res.getColumnIndex(Date_next)))
                    animalInfo.setParente(res.getDouble(res.getColumnIndex(Parente)))
                    animalInfo.setVente(res.getInt(res.getColumnIndex(Vente)))
                    animalInfo.setMort(res.getInt(res.getColumnIndex(Mort)))
                } while (res.moveToNext())
                return animalInfo
            }
        }
    }

    /**
     * Lists living animals born to this mother on date_evt, plus every living animal whose
     * adoptive mother is this NID, whatever its birth date. For example, with nid_mere "M", an
     * animal with NID_Mere "M" born on another date is left out, but one with NID_Mere_Adoptive
     * "M" is kept. nid_mere is bound twice, once for each test.
     */
    public fun listAnimalByNidMere(nid_mere: String, date_evt: String): ArrayList<AnimalClass> {
        val db = readableDatabase
        val res = db.rawQuery("select * from $ANIMAL_TABLE where " +
                "(($NID_Mere = ? and $DN = ?) or " +
                "($NID_Mere_Adoptive = ?)) and $Mort = 0", arrayOf(nid_mere, date_evt, nid_mere))
        val useList = ArrayList<AnimalClass>()
        var newAnimalClass: AnimalClass
        // The cursor starts before the first row, so moveToNext both advances and ends the loop.
        // An empty result therefore yields an empty list without a count check.
        while (res.moveToNext()) {
            newAnimalClass = AnimalClass()
            // Columns 0 to 14 are read by position, which depends on select * returning the
            // table's columns in this order. Vente and Mort are looked up by name instead.
            newAnimalClass.setNID(res.getString(0))
            newAnimalClass.setEID(res.getString(1))
            newAnimalClass.setWkID(res.getString(2))
            newAnimalClass.setSexe(res.getString(3))
            newAnimalClass.setType(res.getString(4))
            newAnimalClass.setDN(res.getString(5))
            newAnimalClass.setNID_Pere(res.getString(6))
            newAnimalClass.setNID_Mere(res.getString(7))
            newAnimalClass.setNID_Mere_Adoptive(res.getString(8))
            newAnimalClass.setID_Lieu(res.getInt(9))
            newAnimalClass.setFamille(res.getString(10))
            newAnimalClass.setDernier_evt_repro(res.getInt(11))
            newAnimalClass.setStatut(res.getInt(12))
            newAnimalClass.setDate_next(res.getString(13))
            newAnimalClass.setParente(res.getDouble(14))
            newAnimalClass.setVente(res.getInt(res.getColumnIndex(Vente)))
            newAnimalClass.setMort(res.getInt(res.getColumnIndex(Mort)))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    /**
     * Counts living animals per Type. For example, three living rows of type A and one of type B
     * give [(A, 3), (B, 1)], and an empty table gives an empty list. The SQL names Type, NID and
     * Mort literally instead of through the companion names. It aliases the two results so they
     * can be read back as type and count.
     */
    public fun listAllCountAnimals(): ArrayList<kotlin.Pair<String, Int>> {
        val db = readableDatabase
        val res = db.rawQuery("select distinct(a.Type) as type, COUNT(a.NID) as count from " +
                "$ANIMAL_TABLE as a where a.Mort = 0 GROUP BY a.Type", null)
        val count = ArrayList<kotlin.Pair<String, Int>>()
        while (res.moveToNext()) {
            // A row whose Type is NULL forms its own group, and getString returns null for it as
            // the first element.
            val data = kotlin.Pair(res.getString(res.getColumnIndex("type")),
                res.getInt(res.getColumnIndex("count")))
            count.add(data)
        }
        res.close()
        db.close()
        return count
    }

    /**
     * Returns every row, including those with Mort set, since no where clause is applied. Columns
     * are read by position in the same layout as listAnimalByNidMere, with Vente and Mort read by
     * name. Cursor and database are closed before the list is returned.
     */
    public fun listAllAnimals(): ArrayList<AnimalClass> {
        val db = writableDatabase
        val res = db.rawQuery("select * from $ANIMAL_TABLE", null)
        val useList = ArrayList<AnimalClass>()
        var newAnimalClass: AnimalClass
        while (res.moveToNext()) {
            newAnimalClass = AnimalClass()
            newAnimalClass.setNID(res.getString(0))
            newAnimalClass.setEID(res.getString(1))
            newAnimalClass.setWkID(res.getString(2))
            newAnimalClass.setSexe(res.getString(3))
            newAnimalClass.setType(res.getString(4))
            newAnimalClass.setDN(res.getString(5))
            newAnimalClass.setNID_Pere(res.getString(6))
            newAnimalClass.setNID_Mere(res.getString(7))
            newAnimalClass.setNID_Mere_Adoptive(res.getString(8))
            newAnimalClass.setID_Lieu(res.getInt(9))
            newAnimalClass.setFamille(res.getString(10))
            newAnimalClass.setDernier_evt_repro(res.getInt(11))
            newAnimalClass.setStatut(res.getInt(12))
            newAnimalClass.setDate_next(res.getString(13))
            newAnimalClass.setParente(res.getDouble(14))
            newAnimalClass.setVente(res.getInt(res.getColumnIndex(Vente)))
            newAnimalClass.setMort(res.getInt(res.getColumnIndex(Mort)))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }
}
