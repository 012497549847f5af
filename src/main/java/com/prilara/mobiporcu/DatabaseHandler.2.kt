/*
 * Wraps the app's SQLite database and gives the rest of the program read and write access to four
 * tables: Boucle, Formule, Lieu and Animal, with Animal used only in a join. Most methods open
 * their own connection and close it before returning. The bulk loaders, insertAllBoucles and
 * insertAllFormules, instead pass one connection into the single-row helpers, so that a whole
 * batch runs inside one transaction. Formule rows carry a to_update flag: rows stored with 1 are
 * listed and counted as pending, and setUpdatedFormules resets them to 0 on a connection the
 * caller supplies.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * The open helper gets its file name and schema version from the companion object, so raising
 * DATABASE_VERSION is what causes SQLiteOpenHelper to run its upgrade path on an existing
 * database.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        val DATABASE_NAME = "mobiporcu.db"
        /**
         * Taken from the build configuration, so the schema version changes with the build and not
         * with this file.
         */
        val DATABASE_VERSION = BuildConfig.NEWEST_DB_VERSION

        /**
         * Table and column names shared by every query below; a renamed column must be changed
         * here and also in the literal "Al1".."Al8", "Mort" and "AnimalCount" strings, which
         * bypass these constants.
         */
        private val ANIMAL_TABLE = "Animal"
        private val NID = "NID"
        private val TO_UPDATE = "to_update"

        private val BOUCLE_TABLE = "Boucle"
        private val Num_plaque = "Num_plaque"

        private val FORMULE_TABLE = "Formule"
        /**
         * Serves both as the Formule table's key column and, in the where clauses, as the literal
         * "Formule = ?".
         */
        private val Formule = "Formule"

        private val LIEU_TABLE = "Lieu"
        private val ID_Lieu = "ID_Lieu"
        private val Nom = "Nom"
        private val Inao = "Inao"
        private val Nb_porcelets = "Nb_porcelets"
        private val Utilisable = "Utilisable"
        private val Surface = "Surface"
    }

    /**
     * When db is null this opens and closes its own connection; when a connection is passed, it
     * neither commits nor closes it, which is what lets insertAllBoucles group many inserts into
     * one transaction.
     */
    fun insertBoucle(nid:String, num_plaque:Int, db: SQLiteDatabase?){
        val contentValues = ContentValues()
        contentValues.put(NID, nid) //String
        contentValues.put(Num_plaque, num_plaque) // int

        if(db==null){
            val dbTmp = this.writableDatabase
            dbTmp.insert(BOUCLE_TABLE,null, contentValues)
            dbTmp.close()
        } else {
            db.insert(BOUCLE_TABLE,null, contentValues)
        }

    }
    /**
     * All inserts share one transaction: if any element throws, for example when NID is null and
     * the !! check fails, setTransactionSuccessful is skipped and endTransaction rolls back the
     * whole batch. The exception is only logged, so the caller is not told that nothing was saved.
     */
    fun insertAllBoucles(boucles: List<BoucleClass>){
        val db = this.writableDatabase
        db.beginTransaction()

        try{
            boucles.forEach {
                // Passing db keeps insertBoucle from opening and closing a second connection in
                // the middle of the transaction.
                insertBoucle(it.NID!!, it.Num_plaque, db)
            }
            db.setTransactionSuccessful()
        } catch (e: Exception){
            Log.e("Crash: ", e.message)
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Reads the smallest plate number stored in Boucle; the default of 1 is returned only if the
     * cursor yields no row.
     */
    fun getMinPlaqueValue():Int{
        var minPlaque: Int = 1
        val db = this.writableDatabase
        // An aggregate without GROUP BY returns exactly one row, so the loop below runs once.
        val res = db.rawQuery("select min(" + Num_plaque +") from " + BOUCLE_TABLE, null)
        while(res.moveToNext()) {
            minPlaque = res.getInt(0)
        }
        res.close()
        db.close()

        return minPlaque
    }

    /**
     * Same as getMinPlaqueValue, but with max(): the default 1 is kept only when no row comes
     * back.
     */
    fun getMaxPlaqueValue():Int{
        var maxPlaque: Int = 1
        val db = this.writableDatabase
        val res = db.rawQuery("select max(" + Num_plaque +") from " + BOUCLE_TABLE, null)
        while(res.moveToNext()) {
            maxPlaque = res.getInt(0)

        }
        res.close()
        db.close()

        return maxPlaque
    }

    fun listAllBouclesFromPlaque(plaque:Int):ArrayList<BoucleClass>{
        //Récupère toutes les boucles pour une plaque en particulier en triant par NID.
        val db = this.writableDatabase
        // The Int plate is concatenated straight into the SQL; because it is an Int, the text can
        // only be a number.
        val res = db.rawQuery("select * from " + BOUCLE_TABLE + " where " + Num_plaque + " = " + plaque + " ORDER BY " + NID + " ASC", null)

        var useList = ArrayList<BoucleClass>()

        while(res.moveToNext()){
            var newBoucleClass = BoucleClass()
            newBoucleClass.NID = res.getString(res.getColumnIndex(NID))
            newBoucleClass.Num_plaque = res.getInt(res.getColumnIndex(Num_plaque))

            useList.add(newBoucleClass)
        }
        res.close()
        db.close()
        return useList
    }

    /**
     * Same mapping as listAllBouclesFromPlaque, but with no plate filter, so every Boucle row
     * comes back sorted by NID.
     */
    fun listAllBoucles():ArrayList<BoucleClass>{
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + BOUCLE_TABLE + " ORDER BY " + NID + " ASC", null)

        var useList = ArrayList<BoucleClass>()

        while(res.moveToNext()){
            var newBoucleClass = BoucleClass()
            newBoucleClass.NID = res.getString(res.getColumnIndex(NID))
            newBoucleClass.Num_plaque = res.getInt(res.getColumnIndex(Num_plaque))

            useList.add(newBoucleClass)
        }
        res.close()
        db.close()
        return useList
    }

    fun deleteBoucle(nid:String){
        //Supprime la boucle ayant ce NID.
        val db = this.writableDatabase

        // Deletes every row whose NID matches; passing the value as a bound argument keeps its
        // characters out of the SQL text.
        db.delete(BOUCLE_TABLE, "NID = ?", arrayOf(nid))
    }

    /**
     * Upserts a downloaded list: each formula is looked up on the same transactional connection
     * and then inserted or updated, always with to_update = 0. For example, if "F1" already exists
     * and "F2" does not, F1 is updated and F2 inserted. Any exception rolls back the whole list,
     * and the error is only logged.
     */
    fun insertAllFormules(formules: List<FormuleClass>){
        val db = this.writableDatabase
        db.beginTransaction()

        try{
            formules.forEach {
                if(checkFormule(it.Formule!!, db) == null){
                    insertFormule(it.Formule!!,it.Al1,it.Al2,it.Al3,it.Al4,it.Al5,it.Al6,it.Al7,it.Al8, 0, db)
                } else {
                    updateFormule(it.Formule!!,it.Al1,it.Al2,it.Al3,it.Al4,it.Al5,it.Al6,it.Al7,it.Al8, 0, db)
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception){
            Log.e("Crash: ", e.message)
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Every allocation value defaults to 0, and db works as in insertBoucle: null means open,
     * write and close a private connection.
     */
    fun insertFormule(formule: String, al1: Int = 0, al2: Int = 0, al3: Int = 0, al4: Int = 0, al5: Int = 0, al6: Int = 0, al7: Int = 0, al8: Int = 0, to_update: Int = 0, db: SQLiteDatabase? = null){
        val contentValues = ContentValues()
        contentValues.put(Formule, formule)
        contentValues.put("Al1", al1)
        contentValues.put("Al2", al2)
        contentValues.put("Al3", al3)
        contentValues.put("Al4", al4)
        contentValues.put("Al5", al5)
        contentValues.put("Al6", al6)
        contentValues.put("Al7", al7)
        contentValues.put("Al8", al8)
        contentValues.put(TO_UPDATE, to_update)

        if(db==null){
            val dbTmp = this.writableDatabase
            dbTmp.insert(FORMULE_TABLE,null, contentValues)
            dbTmp.close()
        } else {
            db.insert(FORMULE_TABLE,null, contentValues)
        }
    }

    /**
     * Rewrites every column of the row with this Formule key, the key itself included. The result
     * is true even when no row matched.
     */
    fun updateFormule(formule: String, al1: Int = 0, al2: Int = 0, al3: Int = 0, al4: Int = 0, al5: Int = 0, al6: Int = 0, al7: Int = 0, al8: Int = 0, to_update: Int = 0, db: SQLiteDatabase? = null):Boolean{
        val contentValues = ContentValues()
        contentValues.put(Formule, formule)
        contentValues.put("Al1", al1)
        contentValues.put("Al2", al2)
        contentValues.put("Al3", al3)
        contentValues.put("Al4", al4)
        contentValues.put("Al5", al5)
        contentValues.put("Al6", al6)
        contentValues.put("Al7", al7)
        contentValues.put("Al8", al8)
        contentValues.put(TO_UPDATE, to_update)

        if(db==null){
            val dbTmp = this.writableDatabase
            dbTmp.update(FORMULE_TABLE, contentValues, "Formule = ?", arrayOf(formule))
            dbTmp.close()
        } else {
            db.update(FORMULE_TABLE, contentValues, "Formule = ?", arrayOf(formule))
        }
        return true
    }

    /**
     * Returns null when no row has this key; otherwise it returns a FormuleClass in which only
     * Formule is read from the row, so the Al values are not loaded. The use block closes the
     * cursor on every path.
     */
    fun checkFormule(formule: String, db: SQLiteDatabase? = null): FormuleClass? {
        var formuleInfo = FormuleClass()

        val cursor = if(db==null){
            val dbTmp = this.writableDatabase
            dbTmp.rawQuery("select * from " + FORMULE_TABLE + " where " + Formule + " = ?", arrayOf(formule))
        } else {
            db.rawQuery("select * from " + FORMULE_TABLE + " where " + Formule + " = ?", arrayOf(formule))
        }

        // When several rows share the key, the loop keeps overwriting the field, so the last row
        // wins.
        return cursor.use{
            if(it.count != 0){
                it.moveToFirst()

                if(it.count > 0){
                    do {
                        formuleInfo.Formule = it.getString(it.getColumnIndex(Formule))
                    } while (it.moveToNext())
                }
                formuleInfo
            } else {
                null
            }
        }
    }

    /**
     * Reads columns by position, so it relies on the Formule table storing Formule followed by
     * Al1..Al8 as its first nine columns. With three stored formulas the list has four entries,
     * the first being the zeroed placeholder.
     */
    fun listAllFormule():ArrayList<FormuleClass>{
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + FORMULE_TABLE , null)

        var useList = ArrayList<FormuleClass>()

        //Ajout d'une formule par défaut en tête de liste.
        var formuleData = FormuleClass()
        formuleData.Formule = "Pas de formule"
        formuleData.Al1 = 0
        formuleData.Al2 = 0
        formuleData.Al3 = 0
        formuleData.Al4 = 0
        formuleData.Al5 = 0
        formuleData.Al6 = 0
        formuleData.Al7 = 0
        formuleData.Al8 = 0

        useList.add(formuleData)

        while(res.moveToNext()){
            formuleData = FormuleClass()
            formuleData.Formule = res.getString(0)
            formuleData.Al1 = res.getInt(1)
            formuleData.Al2 = res.getInt(2)
            formuleData.Al3 = res.getInt(3)
            formuleData.Al4 = res.getInt(4)
            formuleData.Al5 = res.getInt(5)
            formuleData.Al6 = res.getInt(6)
            formuleData.Al7 = res.getInt(7)
            formuleData.Al8 = res.getInt(8)

            useList.add(formuleData)
        }

        res.close()
        db.close()

        return useList
    }

    /**
     * Lists formulas whose to_update flag is 1, with the same positional column mapping as
     * listAllFormule but without the placeholder.
     */
    fun listNoUpdatedFormule():ArrayList<FormuleClass>{
        val db = this.readableDatabase
        val res = db.rawQuery("select * from " + FORMULE_TABLE + " where " + TO_UPDATE + " = '1'" , null)

        var useList = ArrayList<FormuleClass>()

        while(res.moveToNext()){
            var formuleData = FormuleClass()

            formuleData.Formule = res.getString(0)
            formuleData.Al1 = res.getInt(1)
            formuleData.Al2 = res.getInt(2)
            formuleData.Al3 = res.getInt(3)
            formuleData.Al4 = res.getInt(4)
            formuleData.Al5 = res.getInt(5)
            formuleData.Al6 = res.getInt(6)
            formuleData.Al7 = res.getInt(7)
            formuleData.Al8 = res.getInt(8)

            useList.add(formuleData)
        }

        res.close()
        db.close()

        return useList
    }

    /**
     * Clears the pending flag by rewriting each row with to_update = 0 and its own unchanged
     * values. It uses the caller's connection and closes only the cursor, so the caller owns any
     * transaction and must close the database. The result is always true.
     */
    fun setUpdatedFormules(db: SQLiteDatabase): Boolean{

        val res = db.rawQuery("select * from " + FORMULE_TABLE + " where " + TO_UPDATE + " = '1'" , null)

        while(res.moveToNext()){
            val contentValues = ContentValues()

            contentValues.put(Formule, res.getString(0))
            contentValues.put("Al1", res.getInt(1))
            contentValues.put("Al2", res.getInt(2))
            contentValues.put("Al3", res.getInt(3))
            contentValues.put("Al4", res.getInt(4))
            contentValues.put("Al5", res.getInt(5))
            contentValues.put("Al6", res.getInt(6))
            contentValues.put("Al7", res.getInt(7))
            contentValues.put("Al8", res.getInt(8))
            contentValues.put(TO_UPDATE, 0)

            db.update(FORMULE_TABLE, contentValues, "Formule = ?", arrayOf(res.getString(0)))
        }

        res.close()

        return true
    }
    /**
     * Looks the name up in sqlite_master; any row found means the table exists.
     */
    private fun checkIfTableExists(db: SQLiteDatabase, table: String):Boolean{
        val sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='$table'"
        val mCursor = db.rawQuery(sql, null)

        if(mCursor.count>0){
            mCursor.close()
            return true
        }
        mCursor.close()
        return false
    }

    /**
     * Counts pending formulas, returning 0 when the Formule table does not yet exist, so it can be
     * called before the table has been created.
     */
    fun getNbrOfFormuleChanges():Int{
        val db = this.readableDatabase

        if(! checkIfTableExists(db, FORMULE_TABLE))
            return 0

        val res = db.rawQuery("select * from " + FORMULE_TABLE + " where " + TO_UPDATE + " = '1'" , null)
        // Only the cursor's row count is used; the row data itself is never read.
        val count = res.count

        res.close()
        db.close()

        return count
    }

    /**
     * Inserts one place from its six fields on a newly opened writable connection.
     */
    fun insertLieu(id_lieu: Int, nom: String, inao: String, nb_porcelets: Int, utilisable:Int, surface:Double){
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(ID_Lieu,id_lieu)
        contentValues.put(Nom,nom)
        contentValues.put(Inao,inao)
        contentValues.put(Nb_porcelets,nb_porcelets)
        contentValues.put(Utilisable,utilisable)
        contentValues.put(Surface,surface)

        db.insert(LIEU_TABLE,null, contentValues)
    }

    /**
     * Matches the row by ID_Lieu passed as a string argument and rewrites all six columns. The
     * result is true whatever the number of rows affected.
     */
    fun updateLieu(id_lieu: Int, nom: String, inao: String, nb_porcelets: Int, utilisable:Int, surface:Double):Boolean{
        val db = this.writableDatabase

        val contentValues = ContentValues()

        contentValues.put(ID_Lieu,id_lieu)
        contentValues.put(Nom,nom)
        contentValues.put(Inao,inao)
        contentValues.put(Nb_porcelets,nb_porcelets)
        contentValues.put(Utilisable,utilisable)
        contentValues.put(Surface,surface)

        db.update(LIEU_TABLE, contentValues, "ID_Lieu = ?", arrayOf(id_lieu.toString()))

        db.close()
        return true
    }

    /**
     * Returns null when no place has this ID; otherwise a LieuClass with only ID_Lieu filled. The
     * use block closes the cursor, and then also closes the database once the result is ready.
     */
    fun checkLieu(id_lieu: Int): LieuClass? {
        val db = this.readableDatabase
        var lieuInfo = LieuClass()

        return db.rawQuery("select * from " + LIEU_TABLE + " where " + ID_Lieu + " = '$id_lieu'", null)
            .use {
                if(it.count != 0){
                    it.moveToFirst()

                    if(it.count > 0){
                        do {
                            lieuInfo.ID_Lieu = it.getInt(it.getColumnIndex(ID_Lieu))
                        } while (it.moveToNext())
                    }
                    lieuInfo
                } else {
                    null
                }
            }.also {
                db.close()
            }
    }

    /**
     * Maps columns by name, not by position, so the order of the Lieu table's columns does not
     * matter here.
     */
    fun listAllLieux():ArrayList<LieuClass>{
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + LIEU_TABLE + "" , null)

        var useList = ArrayList<LieuClass>()

        while(res.moveToNext()){
            var lieuClass = LieuClass()

            lieuClass.ID_Lieu = res.getInt(res.getColumnIndex((ID_Lieu)))
            lieuClass.Nom = res.getString(res.getColumnIndex(Nom))
            lieuClass.Inao = res.getString(res.getColumnIndex(Inao))
            lieuClass.Nb_porcelets = res.getInt(res.getColumnIndex(Nb_porcelets))
            lieuClass.Utilisable = res.getInt(res.getColumnIndex(Utilisable))
            lieuClass.Surface = res.getDouble(res.getColumnIndex(Surface))

            useList.add(lieuClass)
        }

        res.close()
        db.close()

        return useList
    }

    /**
     * Only places that hold at least one animal with Mort = 0 appear, because the inner join and
     * the where clause drop the others. For example, a place with three animals, one with Mort =
     * 1, gets Total 2, and a place whose animals all have Mort = 1 is left out.
     */
    fun listAllLieuxWithCount():ArrayList<LieuClass>{
        val db = this.writableDatabase
        // select * over the join yields ID_Lieu from both tables; the join condition makes them
        // equal, so whichever one getColumnIndex picks gives the same value.
        val res = db.rawQuery("select *, COUNT(a.ID_Lieu) as AnimalCount from " + LIEU_TABLE + " as l inner join " + ANIMAL_TABLE + " as a on l.ID_Lieu = a.ID_Lieu where a.Mort = 0 GROUP BY a.ID_Lieu" , null)

        var useList = ArrayList<LieuClass>()

        while(res.moveToNext()){
            var lieuClass = LieuClass()

            lieuClass.ID_Lieu = res.getInt(res.getColumnIndex((ID_Lieu)))
            lieuClass.Nom = res.getString(res.getColumnIndex(Nom))
            lieuClass.Inao = res.getString(res.getColumnIndex(Inao))
            lieuClass.Nb_porcelets = res.getInt(res.getColumnIndex(Nb_porcelets))
            lieuClass.Utilisable = res.getInt(res.getColumnIndex(Utilisable))
            lieuClass.Surface = res.getDouble(res.getColumnIndex(Surface))
            // AnimalCount is the per-place count of animals left after the Mort filter, computed
            // by the GROUP BY.
            lieuClass.Total = res.getInt(res.getColumnIndex("AnimalCount"))

            useList.add(lieuClass)
        }

        res.close()
        db.close()

        return useList
    }


}
