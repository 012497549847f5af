/*
 * Stores animal records and reads their events from an SQLite database through SQLiteOpenHelper.
 * updateAnimal is the only write: it overwrites an animal row matched by NID. The read methods
 * each run one query on the event table and turn the rows into EvtClass objects, lists or raw
 * values. All table and column names come from companion fields shared by every instance, so they
 * must be assigned before any method builds its SQL. Most readers open the readable database and
 * close it before returning; checkEvt and updateAnimal can instead use a database the caller
 * already holds open.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passes all four constructor arguments straight to SQLiteOpenHelper, so name and version decide
 * which database file is opened and at what schema version.
 */
class DatabaseHandler(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * These are lateinit, so reading any of them before it is assigned throws
     * UninitializedPropertyAccessException, and every query below concatenates them into its SQL.
     */
    companion object {
        // Table and column names
        private lateinit var ANIMAL_TABLE: String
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

        private lateinit var EVT_TABLE: String
        private lateinit var ID_Type_evt: String
        private lateinit var Date_evt: String
        private lateinit var Poids: String
        private lateinit var Aliment_commerce: String
        private lateinit var Vente: String
        private lateinit var Date_evt_ts: String

        /**
         * Used by both tables: updateAnimal writes it to the animal row, and
         * getLastEvtAlimentation filters events on it.
         */
        private lateinit var ID_Lieu: String
    }

    /**
     * Puts every field, nullable ones included, so a null nid_pere or date_next clears the stored
     * value rather than keeping the old one. It returns true whatever update reports, including
     * when no row matched nid.
     */
    fun updateAnimal (nid: String, eid: String, wkid: String, sexe: String, type: String, dn: String, nid_pere: String?, nid_mere: String?, nid_mere_adoptive: String?, id_lieu: Int, famille: String, dernier_evt_repro: Int, statut: Int, date_next: String?, parente: Double, vente: Int, mort: Int, to_update: Int, db: SQLiteDatabase?): Boolean {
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
        // With no database given it opens and closes its own writable one; a database passed in is
        // left open, so a caller can run several updates on one connection.
        if(db == null) {
            val dbTmp = this.writableDatabase
            dbTmp.update(ANIMAL_TABLE, contentValues, "NID = ?", arrayOf(nid))
            dbTmp.close()
        } else
            db.update(ANIMAL_TABLE, contentValues, "NID = ?", arrayOf(nid))
        return true
    }

    /**
     * Matches events on the item's NID, type and date and returns null when none match. The string
     * templates turn a null field into the text "null" before binding. It uses the caller's
     * database and never closes it.
     */
    fun checkEvt(item: EvtClass, db: SQLiteDatabase): EvtClass? {
        val evtInfo = EvtClass()
        val q = "select * from " + EVT_TABLE + " where " + NID + " = ? and " + ID_Type_evt + " = ? and " + Date_evt + " = ?"
        val res = db.rawQuery(q, arrayOf("${item.NID}", "${item.ID_Type_evt}", "${item.Date_evt}"))
        res.use {
            if (it.count == 0) {
                res.close()
                return null
            }
            res.moveToFirst()
            // Each row overwrites evtInfo.NID, but every row matched the same NID, so the result
            // only ever carries that NID and no other field.
            if (res.count > 0) {
                do {
                    val NIDIndex = res.getColumnIndex(NID)
                    evtInfo.NID = res.getString(NIDIndex)
                } while (res.moveToNext())
            }
        }
        res.close()
        return evtInfo
    }

    /**
     * Same lookup as checkEvt, but it takes plain values and opens and closes its own readable
     * database; for example, an id_type_evt of 3 is bound as the text "3".
     */
    fun checkEvtReproduction(nid: String, id_type_evt: Int, date_evt: String): EvtClass? {
        val db = this.readableDatabase
        val evtInfo = EvtClass()
        val q = "select * from " + EVT_TABLE + " where " + NID + " = ? and " + ID_Type_evt + " = ? and " + Date_evt + " = ?"
        val res = db.rawQuery(q, arrayOf(nid, id_type_evt.toString(), date_evt))
        res.use {
            if (it.count == 0) {
                res.close()
                db.close()
                return null
            }
            res.moveToFirst()
            if (res.count > 0) {
                do {
                    val NIDIndex = res.getColumnIndex(NID)
                    evtInfo.NID = res.getString(NIDIndex)
                } while (res.moveToNext())
            }
        }
        res.close()
        db.close()
        return evtInfo
    }

    // Returns the commercial feed and column 13 as a Pair when one is set,
    // otherwise the eight feed amounts followed by the weight
    fun getLastEvtAlimentation (id_type_evt: Int, id_lieu: Int): Any {
        val db = this.readableDatabase
        var evtData = ArrayList<Int>()
        // The two ints are spliced into quoted literals, so type 5 at place 2 gives "= '5' and ...
        // = '2'". Sorting by timestamp with limit 1 reads only the newest event for that type and
        // place.
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    ID_Type_evt + " = '" + id_type_evt + "' and " +
                    ID_Lieu + " = '" + id_lieu + "' " +
                    "order by " + Date_evt_ts + " DESC limit 1", null)
        while (res.moveToNext()) {
            // When a commercial feed is set, the method returns at once with that name and column
            // 13, so callers of this Any result must check whether they got a Pair or a list.
            if(res.getString(res.getColumnIndex(Aliment_commerce)) != null)
                return Pair<String, Int>(res.getString(res.getColumnIndex(Aliment_commerce)), res.getInt(13))
            // Otherwise the list holds nine ints in a fixed order: Al1 to Al8 at indexes 0 to 7,
            // then the weight at index 8.
            evtData.add(res.getInt(res.getColumnIndex("Al1")))
            evtData.add(res.getInt(res.getColumnIndex("Al2")))
            evtData.add(res.getInt(res.getColumnIndex("Al3")))
            evtData.add(res.getInt(res.getColumnIndex("Al4")))
            evtData.add(res.getInt(res.getColumnIndex("Al5")))
            evtData.add(res.getInt(res.getColumnIndex("Al6")))
            evtData.add(res.getInt(res.getColumnIndex("Al7")))
            evtData.add(res.getInt(res.getColumnIndex("Al8")))
            evtData.add(res.getInt(res.getColumnIndex(Poids)))
        }
        res.close()
        db.close()
        // With no matching event, the list is nine zeros, the same shape, so callers can index 0
        // to 8 without checking the size.
        if(evtData.isEmpty())
            evtData = arrayListOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        return evtData
    }

    /**
     * Reads the newest event of type 8 for the given NID and returns an empty EvtClass when there
     * is none.
     */
    fun getLastEvtDateMiseBas(nid_mere: String): EvtClass {
        val db = this.readableDatabase
        var evtData = EvtClass()
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    ID_Type_evt + " = '8' and " +
                    NID + " = ? " +
                    "order by " + Date_evt_ts + " DESC limit 1", arrayOf(nid_mere))
        // Because of limit 1 the loop runs at most once, and getEvtData maps the current cursor
        // row.
        while (res.moveToNext()) {
            evtData = getEvtData(res)
        }
        res.close()
        db.close()
        return evtData
    }

    /**
     * Same pattern as getLastEvtDateMiseBas, for event type 17.
     */
    fun getLastEvtIdentification(nid_mere: String): EvtClass {
        val db = this.readableDatabase
        var evtData = EvtClass()
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    ID_Type_evt + " = '17' and " +
                    NID + " = ? " +
                    "order by " + Date_evt_ts + " DESC limit 1", arrayOf(nid_mere))
        while (res.moveToNext()) {
            evtData = getEvtData(res)
        }
        res.close()
        db.close()
        return evtData
    }

    /**
     * Same pattern, for event type 16.
     */
    fun getLastEvtReprod(nid: String): EvtClass {
        val db = this.readableDatabase
        var evtData = EvtClass()
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    ID_Type_evt + " = '16' and " +
                    NID + " = ? " +
                    "order by " + Date_evt_ts + " DESC limit 1", arrayOf(nid))
        while (res.moveToNext()) {
            evtData = getEvtData(res)
        }
        res.close()
        db.close()
        return evtData
    }

    /**
     * Offset skips that many of the newest type 1 events, so offset 1 returns the second most
     * recent; zero or a negative value adds no OFFSET clause.
     */
    fun getLastEvtSaillie(nid: String, offset: Int = 0): Pair<Long, EvtClass> {
        val db = this.readableDatabase
        var evtData = EvtClass()
        var dbts = 0L
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    ID_Type_evt + " = '1' and " +
                    NID + " = ? " +
                    "order by " + Date_evt_ts + " DESC limit 1" +
                    (if(offset>0) " offset $offset" else ""), arrayOf(nid))
        while (res.moveToNext()) {
            evtData = getEvtData(res)
        }
        res.close()
        db.close()
        return Pair(dbts,evtData)
    }

    /**
     * Returns at most eight events of any type for the animal, newest first, or an empty list when
     * it has none.
     */
    fun getEvts(nid: String): ArrayList<EvtClass> {
        val db = this.readableDatabase
        val evtList = ArrayList<EvtClass>()
        val res = db.rawQuery(
            "select * from " + EVT_TABLE + " where " +
                    NID + " = ? " +
                    "order by " + Date_evt_ts + " DESC limit 8", arrayOf(nid))
        while (res.moveToNext()) {
            val evtData = getEvtData(res)
            evtList.add(evtData)
        }
        res.close()
        db.close()
        return evtList
    }
}
