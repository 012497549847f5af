/*
 * Stores parente, animal and event records in an SQLite database through SQLiteOpenHelper. Table
 * and column names are kept in companion fields, which build both the SQL text and the
 * ContentValues keys. The bulk methods open one writable database and check whether each item
 * already exists, then insert or update it. All of this runs inside a single transaction that
 * commits only if the whole loop finishes. The single-row insert and update methods take an
 * optional open database: given one, they use it and leave it open, and given null, they open and
 * close their own.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHandler: SQLiteOpenHelper {

    /**
     * Table and column names shared by every query and ContentValues map. Each is lateinit, so
     * reading one before it has been assigned throws UninitializedPropertyAccessException.
     */
    companion object {
        // Tables
        private lateinit var PARENTE_TABLE: String

        // Animals
        private lateinit var NID: String

        //Parente
        private lateinit var NID_Verrat: String
        private lateinit var WkID_Verrat: String
        private lateinit var Taux: String
        private lateinit var Actif: String
    }

    /**
     * Writes one parente row. When db is null, the method opens a writable database just for this
     * insert and closes it afterwards. When db is given, as from insertAllParentes, the insert
     * joins that caller's transaction and closing is left to the caller.
     */
    fun insertParente(nid: String, nid_verrat: String, wkid_verrat: String, taux: Int, actif: Int, db: SQLiteDatabase?) {
        val contentValues = ContentValues()
        contentValues.put(NID, nid)
        contentValues.put(NID_Verrat, nid_verrat)
        contentValues.put(WkID_Verrat, wkid_verrat)
        contentValues.put(Taux, taux)
        contentValues.put(Actif, actif)
        if (db == null) {
            val dbTmp: SQLiteDatabase = this.writableDatabase
            dbTmp.insert(PARENTE_TABLE, null, contentValues)
            dbTmp.close()
        } else {
            db.insert(PARENTE_TABLE, null, contentValues)
        }
    }

    /**
     * Upserts a batch keyed by the pair NID and NID_Verrat, using one database handle and one
     * transaction for the whole list.
     */
    fun insertAllParentes(parentes: List<ParenteClass>) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            for (item in parentes) {
                // The !! reads throw on a null key. That exception, like any other in the loop, is
                // caught below, so setTransactionSuccessful is skipped and every row of the batch
                // is rolled back, not just the failing one.
                val checkParente = checkParente(item.NID!!, item.NID_Verrat!!, db)
                if (checkParente == null) {
                    insertParente(item.NID!!, item.NID_Verrat!!, item.wkID_Verrat!!, item.taux, item.actif, db)
                } else {
                    updateParente(item.NID!!, item.NID_Verrat!!, item.wkID_Verrat!!, item.taux, item.actif, db)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: java.lang.Exception) {
            Log.e("Crash: ", e.message)
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. The database is then
            // closed, so each batch call opens a fresh handle.
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Returns null when no row matches the pair; otherwise it returns a ParenteClass whose only
     * filled field is NID. Callers use just the null test to choose between insert and update.
     */
    private fun checkParente(nid: String, nid_verrat: String, db: SQLiteDatabase): ParenteClass? {
        val parenteInfo = ParenteClass()
        val selectQuery = "select * from " + PARENTE_TABLE + " where " + NID + " = ? and " + NID_Verrat + " = ?"
        val cursor: Cursor =
                db.rawQuery(selectQuery, arrayOf(nid, nid_verrat))
        cursor.use { cursor ->
            if (cursor.count == 0) {
                return null
            }
            cursor.moveToFirst()
            if (cursor.count > 0) {
                do {
                    parenteInfo.NID = cursor.getString(cursor.getColumnIndex(NID))
                } while (cursor.moveToNext())
            }
        }
        return parenteInfo
    }

    /**
     * Overwrites the row matching nid and nid_verrat with all five values, following the same
     * own-or-borrowed database rule as insertParente. The result is true on every path and does
     * not report how many rows changed.
     */
    fun updateParente(nid: String, nid_verrat: String, wkid_verrat: String, taux: Int, actif: Int, db: SQLiteDatabase? = null): Boolean {
        val data = ContentValues()
        data.put(NID, nid)
        data.put(NID_Verrat, nid_verrat)
        data.put(WkID_Verrat, wkid_verrat)
        data.put(Taux, taux)
        data.put(Actif, actif)
        if (db == null) {
            val dbTmp: SQLiteDatabase = this.writableDatabase
            dbTmp.update(
                    PARENTE_TABLE,
                    data,
                    "NID = ? AND NID_Verrat = ?",
                    arrayOf(nid, nid_verrat)
            )
            dbTmp.close()
        } else {
            db.update(
                    PARENTE_TABLE,
                    data,
                    "NID = ? AND NID_Verrat = ?",
                    arrayOf(nid, nid_verrat)
            )
        }
        return true
    }

    /**
     * Lists the rows for one NID, sorted by Taux in ascending order. Only an actif of 1 adds a
     * filter: with the default 1, only rows whose Actif is 1 come back. With 0 or any other value,
     * every row for that NID is returned, active or not.
     */
    fun listAllVerratParente(nid: String, actif: Int = 1): ArrayList<ParenteClass> {
        val db = this.writableDatabase
        var selectQuery = "select * from " + PARENTE_TABLE + " where " + NID + " = ?"
        if (actif == 1) {
            selectQuery = (selectQuery + " and " + Actif + " = " + actif)}
        selectQuery = (selectQuery + " order by Taux")
        val res = db.rawQuery(selectQuery, arrayOf(nid))
        val data: ArrayList<ParenteClass> = ArrayList<ParenteClass>()
        // moveToNext starts from before the first row, so it visits each row once and leaves the
        // list empty when nothing matches.
        while (res.moveToNext()) {
            val d = ParenteClass()
            d.NID = res.getString(res.getColumnIndex(NID))
            d.NID_Verrat = res.getString(res.getColumnIndex(NID_Verrat))
            d.wkID_Verrat = res.getString(res.getColumnIndex(WkID_Verrat))
            d.taux = res.getInt(res.getColumnIndex(Taux))
            d.actif = res.getInt(res.getColumnIndex(Actif))
            data.add(d)
        }
        res.close()
        // Closing here means the returned list is fully materialised and holds no cursor or
        // database reference.
        db.close()
        return data
    }

    /**
     * The same single-transaction upsert as insertAllParentes, keyed on NID alone. Any null among
     * the fields read with !! aborts the loop and rolls back the entire batch.
     */
    fun insertAllAnimals(animals: List<AnimalClass>) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            for (item in animals) {
                val checkAnimal = checkAnimal(item.NID!!, db)
                if (checkAnimal == null) {
                    insertAnimal(item.NID!!, item.EID!!, item.wkID!!, item.sexe!!, item.type!!, item.DN!!, item.NID_Pere, item.NID_Mere, item.NID_Mere_Adoptive, item.ID_Lieu, item.famille!!, item.dernier_evt_repro, item.statut, item.date_next, item.parente!!, item.vente, item.mort, 0, db)
                } else {
                    updateAnimal(item.NID!!, item.EID!!, item.wkID!!, item.sexe!!, item.type!!, item.DN!!, item.NID_Pere, item.NID_Mere, item.NID_Mere_Adoptive, item.ID_Lieu, item.famille!!, item.dernier_evt_repro, item.statut, item.date_next, item.parente!!, item.vente, item.mort, 0, db)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: java.lang.Exception) {
            Log.e("Crash: ", e.message)
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Upserts events in one transaction. checkEvt receives the whole item rather than a key, and
     * both branches pass the identical argument list, differing only in whether they insert or
     * update.
     */
    fun insertAllEvts(evts: List<EvtClass>) {
        val db = this.writableDatabase
        db.beginTransaction()
        try {
            for (item in evts) {
                val checkEvt = checkEvt(item, db)
                if (checkEvt == null) {
                    insertEvt(item.NID!!, item.EID, item.ID_Type_evt, item.date_evt!!, item.EID_Old, item.nb_sevres, item.ID_Lieu, item.al1, item.al2, item.al3, item.al4, item.al5, item.al6, item.al7, item.al8, item.poids, item.nb_animaux, item.medicament, item.NID_Verrat, item.NID_Porcelet_adopte, item.immat, item.date_repas, item.heure_repas, item.camion_vide, item.code_acheteur, item.trs_nom, item.trs_chauffeur, item.trs_agrement, item.histo_saillie, item.heure_evt, item.aliment_commerce, item.nb_morts, item.ID_Abattoir, item.echographie, item.rien_declarer, item.non_AOP, item.agree, item.sel_tetines, item.sel_robe, item.sel_pendines, item.sel_oreilles, item.sel_ceinture, item.sel_pattes, item.sel_fil, item.sel_tete, item.sel_taches, item.sel_flanc, item.sel_ventre, item.sel_arriere, item.sel_capi, item.sel_daretu, item.sel_davanti, item.vente, item.expert, item.standard, item.echantillon, item.automatique, item.commentaire!!, 0, db)
                } else {
                    updateEvt(item.NID!!, item.EID, item.ID_Type_evt, item.date_evt!!, item.EID_Old, item.nb_sevres, item.ID_Lieu, item.al1, item.al2, item.al3, item.al4, item.al5, item.al6, item.al7, item.al8, item.poids, item.nb_animaux, item.medicament, item.NID_Verrat, item.NID_Porcelet_adopte, item.immat, item.date_repas, item.heure_repas, item.camion_vide, item.code_acheteur, item.trs_nom, item.trs_chauffeur, item.trs_agrement, item.histo_saillie, item.heure_evt, item.aliment_commerce, item.nb_morts, item.ID_Abattoir, item.echographie, item.rien_declarer, item.non_AOP, item.agree, item.sel_tetines, item.sel_robe, item.sel_pendines, item.sel_oreilles, item.sel_ceinture, item.sel_pattes, item.sel_fil, item.sel_tete, item.sel_taches, item.sel_flanc, item.sel_ventre, item.sel_arriere, item.sel_capi, item.sel_daretu, item.sel_davanti, item.vente, item.expert, item.standard, item.echantillon, item.automatique, item.commentaire!!, 0, db)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: java.lang.Exception) {
            Log.e("Crash: ", e.message)
        } finally {
            db.endTransaction()
            db.close()
        }
    }

}
