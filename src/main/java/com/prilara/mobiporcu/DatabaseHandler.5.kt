/*
 * Wraps the app's SQLite database and turns rows of the animal table into AnimalClass lists for
 * the screens. Each list method builds a WHERE clause, either by joining type letters picked in a
 * FilterClass or from a fixed pattern, then runs a raw query. It copies each row into an
 * AnimalClass by column position and closes the cursor and the database before returning. Rows
 * carry a TO_UPDATE flag: listNoUpdatedAnimals and getNbrOfAnimalChanges read the rows where it is
 * '1', and setAllUpdated clears it in one transaction together with setUpdatedEvts and
 * setUpdatedFormules. Table and column names come from the companion fields, so every query
 * depends on them holding the right names.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.ArrayList

/**
 * SQLiteOpenHelper opens the file lazily when writableDatabase or readableDatabase is first read.
 * Every method here except setUpdatedAnimals fetches that handle itself and closes it before
 * returning, so no connection is held between calls.
 */
class DatabaseHandler constructor(var context : Context) : SQLiteOpenHelper(context,
        DATABASE_NAME, null,
        DATABASE_VERSION
) {

    /**
     * Holds the table and column names that the queries, ContentValues keys and getColumnIndex
     * lookups interpolate. A wrong value here breaks every statement that uses it.
     */
    companion object
    {
        //Table Animal
        private lateinit var ANIMAL_TABLE: String
        private lateinit var NID: String
        private lateinit var EID: String
        private lateinit var WkID: String
        private lateinit var Sexe: String
        private lateinit var Type: String
        private lateinit var DN: String
        // Living rows hold 0 in this column, and most list queries compare it with 0. listVerrat,
        // listNoUpdatedAnimals and getNbrOfAnimalChanges do not filter on it.
        private lateinit var Mort: String
        private lateinit var NID_Pere: String
        private lateinit var NID_Mere: String
        private lateinit var NID_Mere_Adoptive: String
        private lateinit var Famille: String
        // listAllWaiting compares this integer with filterTypeEvt + 1, and it also matches 0 when
        // filterTypeEvt is 2.
        private lateinit var Dernier_evt_repro: String
        private lateinit var Statut: String
        // listAllWaiting reorders this text with substr at offsets 1, 4 and 7, so the value must
        // keep the fixed dd/mm/yyyy layout for the ordering to hold.
        private lateinit var Date_next: String
        private lateinit var Parente: String
        // Rows with '1' here are listed by listNoUpdatedAnimals and counted by
        // getNbrOfAnimalChanges. setUpdatedAnimals writes 0 back.
        private lateinit var TO_UPDATE: String
        private lateinit var Vente: String
        private lateinit var ID_Lieu: String
    }

    /**
     * Builds an OR chain of Type letters, one for each flag set in the filter, in the fixed order
     * V, T, P, O, C, H, X. Only the first clause is added without the " or " prefix.
     */
    fun listAllAnimalsWithFilter(filter: FilterClass) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        var request = ""


        if (filter.verrat)
        {
            request = "Type = 'V'"
        }
        if (filter.truie)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'T'"
            } else {
                "Type = 'T'"
            }
        }
        if (filter.porcelet)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'P'"
            } else {
                "Type = 'P'"
            }
        }
        if (filter.verracon)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'O'"
            } else {
                "Type = 'O'"
            }
        }
        if (filter.cochette)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'C'"
            } else {
                "Type = 'C'"
            }
        }
        if (filter.finition)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'H'"
            } else {
                "Type = 'H'"
            }
        }
        if (filter.croissance)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'X'"
            } else {
                "Type = 'X'"
            }
        }



        // Stays empty when no flag is set, so an all-false filter returns no rows rather than
        // every animal.
        var useList = ArrayList<AnimalClass>()

        // The early return closes the database here because the normal path's close at the end is
        // never reached.
        if (request == "")
        {
            db.close()
            return useList
        }
        else
        {
            // The Mort clause is appended only once at least one type letter is present. For
            // example, porcelet alone gives "Type = 'P' and Mort = 0".
            request = "$request and Mort = 0"
        }

        // Rows are sorted by Mort and then by WkID as text, as SQLite compares these columns.
        val res: Cursor = db.rawQuery(
                "select * from $ANIMAL_TABLE where $request ORDER BY $Mort " +
                        "ASC, $WkID", null)
        while (res.moveToNext()) {
            val newAnimalClass = AnimalClass()
            // Columns 0 to 14 are read by position, so this mapping assumes the table's declared
            // column order. Reordering or inserting a column shifts every field after it.
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            // Vente and Mort are looked up by name instead, so their values stay correct even if
            // their position in the table changes.
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    /**
     * Unlike listAllAnimalsWithFilter, this method reads no finition or croissance flag. When no
     * flag is set it still queries instead of returning early.
     */
    fun listAllAnimalsNotDeadWithFilter(filter : FilterClass) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        var request = ""


        if (filter.verrat)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'V'"
            } else {
                "Type = 'V'"
            }
        }
        if (filter.truie)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'T'"
            } else {
                "Type = 'T'"
            }
        }
        if (filter.porcelet)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'P'"
            } else {
                "Type = 'P'"
            }
        }
        if (filter.verracon)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'O'"
            } else {
                "Type = 'O'"
            }
        }
        if (filter.cochette)
        {
            request = if (request.isNotEmpty()) {
                "$request or Type = 'C'"
            } else {
                "Type = 'C'"
            }
        }

        // With no type chosen, the clause becomes just "Mort = 0", so every living animal of any
        // type is returned. With cochette alone, it becomes "Type = 'C' and Mort = 0".
        request = if (request.isNotEmpty()) {
            "$request and Mort = 0"
        } else {
            "Mort = 0"
        }

        // There is no ORDER BY here, so callers get rows in whatever order SQLite returns them.
        val res: Cursor = db.rawQuery(
                "select * from $ANIMAL_TABLE where $request", null)

        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext()) {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    /**
     * The filterTypeEvt value chooses between two queries. Both keep only rows with Mort 0 and
     * match Dernier_evt_repro against filterTypeEvt + 1, with SQLite doing the addition. For
     * example, filterTypeEvt 0 selects rows whose value is 1.
     */
    fun listAllWaiting(filterTypeEvt : Int) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        var useList = ArrayList<AnimalClass>()


            // Comparing the raw text would sort by day first, so the substr pieces put year, month
            // and day in that order before the comparison.
            val res : Cursor = if (filterTypeEvt != 2)
            {
                // dd/mm/yyyy dates are sorted as yyyymmdd
                db.rawQuery(
                        "select * from $ANIMAL_TABLE where $Mort = 0 and $Dernier_evt_repro = $filterTypeEvt + 1 order by " +
                                "substr("+Date_next+",7)||substr("+Date_next+",4,2)||substr("+Date_next+",1,2)", null)
            }
            else {
                // For filterTypeEvt 2, only types C and T are kept, and Dernier_evt_repro may be 0
                // or 3. This lets animals with no recorded event appear alongside those at step 3.
                // The list is ordered by WkID.
                db.rawQuery("select * from $ANIMAL_TABLE where $Mort = 0 and ($Type = 'C' or $Type = 'T')  and ($Dernier_evt_repro = 0 " +
                        "or $Dernier_evt_repro = $filterTypeEvt + 1) order by $WkID", null)
            }



            while (res.moveToNext()) {
                val newAnimalClass = AnimalClass()
                newAnimalClass.NID = res.getString(0)
                newAnimalClass.EID = res.getString(1)
                newAnimalClass.WkID = res.getString(2)
                newAnimalClass.Sexe = res.getString(3)
                newAnimalClass.Type = res.getString(4)
                newAnimalClass.DN = res.getString(5)
                newAnimalClass.NID_Pere = res.getString(6)
                newAnimalClass.NID_Mere = res.getString(7)
                newAnimalClass.NID_Mere_Adoptive = res.getString(8)
                newAnimalClass.ID_Lieu = res.getInt(9)
                newAnimalClass.Famille = res.getString(10)
                newAnimalClass.Dernier_evt_repro = res.getInt(11)
                newAnimalClass.Statut = res.getInt(12)
                newAnimalClass.Date_next = res.getString(13)
                newAnimalClass.Parente = res.getDouble(14)
                newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
                newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
                useList.add(newAnimalClass)
            }
            // The cursor is closed before the database, in the same order as in the other list
            // methods.
            res.close()

        db.close()
        return useList
    }

    /**
     * Returns every row of type V regardless of Mort, in the order SQLite returns them.
     */
    fun listVerrat() : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        val res : Cursor = db.rawQuery("select * from $ANIMAL_TABLE where Type = 'V'", null)
        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext())
        {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    fun listAnimalFromLieu(id_lieu : Int) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        // The id_lieu value is an Int, so only digits are placed inside the quotes.
        val res : Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $ID_Lieu = '$id_lieu' and $Mort = 0", null)
        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext())
        {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    fun listAnimalCroissanceFromLieu(id_lieu : Int) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        // The same location filter as listAnimalFromLieu is narrowed to type X, which is the
        // letter the croissance filter flag selects.
        val res : Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $ID_Lieu = '$id_lieu' and $Type = 'X' and $Mort = 0", null)
        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext())
        {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)
        }
        res.close()
        db.close()
        return useList
    }

    /**
     * Lists the rows still flagged with TO_UPDATE '1' from a read handle. It uses the same
     * condition as getNbrOfAnimalChanges, so the list size matches that count when nothing writes
     * in between.
     */
    fun listNoUpdatedAnimals () : ArrayList<AnimalClass>
    {
        val db = this.readableDatabase
        val res : Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $TO_UPDATE = '1'", null)
        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext())
        {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)

        }
        res.close()
        db.close()
        return useList
    }

    fun listPorceletsLastMiseBase(nid_mere : String,
                                  dn : String) : ArrayList<AnimalClass>
    {
        val db = this.writableDatabase
        // The mother's NID and the DN text are passed as bind arguments, so the query matches them
        // exactly as given. The result is the living animals with that mother and that DN value.
        val res : Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $NID_Mere = ? and $DN = ? and $Mort = 0", arrayOf(nid_mere, dn))
        var useList = ArrayList<AnimalClass>()
        while (res.moveToNext())
        {
            val newAnimalClass = AnimalClass()
            newAnimalClass.NID = res.getString(0)
            newAnimalClass.EID = res.getString(1)
            newAnimalClass.WkID = res.getString(2)
            newAnimalClass.Sexe = res.getString(3)
            newAnimalClass.Type = res.getString(4)
            newAnimalClass.DN = res.getString(5)
            newAnimalClass.NID_Pere = res.getString(6)
            newAnimalClass.NID_Mere = res.getString(7)
            newAnimalClass.NID_Mere_Adoptive = res.getString(8)
            newAnimalClass.ID_Lieu = res.getInt(9)
            newAnimalClass.Famille = res.getString(10)
            newAnimalClass.Dernier_evt_repro = res.getInt(11)
            newAnimalClass.Statut = res.getInt(12)
            newAnimalClass.Date_next = res.getString(13)
            newAnimalClass.Parente = res.getDouble(14)
            newAnimalClass.Vente = res.getInt(res.getColumnIndex(Vente))
            newAnimalClass.Mort = res.getInt(res.getColumnIndex(Mort))
            useList.add(newAnimalClass)

        }
        res.close()
        db.close()
        return useList
    }


    /**
     * Clears the update flags of animals, then calls setUpdatedEvts and setUpdatedFormules, all on
     * one handle inside one transaction.
     */
    fun setAllUpdated() {
        val db = this.writableDatabase
        // All writes made by the three calls stay pending until endTransaction. If any call
        // throws, setTransactionSuccessful is skipped, and endTransaction rolls all of them back
        // together.
        db.beginTransaction()
        try {

            setUpdatedAnimals(db)
            setUpdatedEvts(db)
            setUpdatedFormules(db)

            db.setTransactionSuccessful()


        }
        catch (e : Exception)
        {
            // Error in between database transaction
            Log.e("Crash: ", e.message)
        }
        finally {
            // The finally block ends the transaction and closes the handle on both the success
            // path and the failure path. An exception is only logged and is not rethrown to the
            // caller.
            db.endTransaction()
            db.close()
        }
    }


    // Rewrites every pending animal row with its update flag cleared
    fun setUpdatedAnimals(db : SQLiteDatabase) : Boolean {

        // The caller owns this db handle and its transaction, so this method neither opens nor
        // closes the database.
        val res: Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $TO_UPDATE = '1'", null)


        while (res.moveToNext()) {
            var contentValues = ContentValues()
            contentValues.put(NID, res.getString(0))
            contentValues.put(EID, res.getString(1))
            contentValues.put(WkID, res.getString(2))
            contentValues.put(Sexe, res.getString(3))
            contentValues.put(Type, res.getString(4))
            contentValues.put(DN, res.getString(5))
            contentValues.put(NID_Pere, res.getString(6))
            contentValues.put(NID_Mere, res.getString(7))
            contentValues.put(NID_Mere_Adoptive, res.getString(8))
            contentValues.put(ID_Lieu, res.getInt(9))
            contentValues.put(Famille, res.getString(10))
            contentValues.put(Dernier_evt_repro, res.getInt(11))
            contentValues.put(Statut, res.getInt(12))
            contentValues.put(Date_next, res.getString(13))
            contentValues.put(Parente, res.getDouble(14))
            // Vente is read here by position 15, while the list methods look it up by name.
            contentValues.put(Vente, res.getInt(15))
            contentValues.put(Mort, res.getInt(res.getColumnIndex(Mort)))
            // Every other column is written back with the value just read from the same row, so in
            // effect only this flag changes.
            contentValues.put(TO_UPDATE, 0)
            // Rows are matched on the NID from column 0. Each pending row gets its own UPDATE
            // while the cursor is still open.
            db.update(ANIMAL_TABLE, contentValues, "NID = ?", arrayOf(res.getString(0)))
        }
        res.close()
        // The method always returns true. Failures reach setAllUpdated as exceptions instead of
        // through this value.
        return true
    }





    /**
     * Counts the rows flagged with TO_UPDATE '1' using the cursor's row count. It fetches every
     * column of those rows just to count them, then closes the cursor and the database.
     */
    fun getNbrOfAnimalChanges(): Int {
        val db = this.readableDatabase
        val res: Cursor = db.rawQuery("select * from $ANIMAL_TABLE where $TO_UPDATE = '1'", null)
        val nbrAnimalModifie = res.count
        res.close()
        db.close()

        return nbrAnimalModifie
    }





}
