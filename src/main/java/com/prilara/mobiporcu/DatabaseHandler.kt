package com.prilara.mobiporcu

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("Range")
class DatabaseHandler(private val context: Context, private val version: Int) : SQLiteOpenHelper(context, DATABASE_NAME, null, version)
{
    companion object {
        var DATABASE_NAME = "MYDatabase.db"

        //user
        private var USER_TABLE = "User_cfl"
        var USER = "User"
        var USER_CODE = "User_code"
        var USER_PWD = "User_pwd"
        var LAST_DBTS = "Last_dbts"
        var MAC_BATON = "Mac_baton"
        var EID_AGREMENT = "EID_agrement"

        //Animal
        private var ANIMAL_TABLE = "Animal"
        var NID = "NID"
        var EID = "EID"
        var WkID = "WkID"
        private var Sexe = "Sexe"
        private var Type = "Type"
        private var DN = "DN"
        private var Mort = "Mort"
        private var NID_Pere = "NID_Pere"
        private var NID_Mere = "NID_Mere"
        private var NID_Mere_Adoptive = "NID_Mere_Adoptive"
        private var Famille = "Famille"
        private var Dernier_evt_repro = "Dernier_evt_repro"
        private var Statut = "Statut"
        private var Date_next = "Date_next"
        private var Parente = "Parente"
        private var TO_UPDATE = "To_update"
        //Event
        private var EVT_TABLE = "Evt"
        private var ID_Type_evt = "ID_Type_evt"
        private var Date_evt = "Date_evt"
        private var Nb_sevres = "Nb_sevres"
        private var EID_Old = "EID_Old"
        private var Poids = "Poids"
        private var Nb_animaux = "Nb_animaux"
        private var Nb_morts = "Nb_morts"
        private var Medicament = "Medicament"
        private var Immat = "Immat"
        private var Date_repas = "Date_repas"
        private var Heure_repas = "Heure_repas"
        private var Camion_vide = "Camion_vide"
        private var Code_acheteur = "Code_acheteur"
        private var Trs_nom = "Trs_nom"
        private var Trs_chauffeur = "Trs_chauffeur"
        private var Trs_agrement = "Trs_agrement"
        private var NID_Porcelet_adopte = "NID_Porcelet_adopte"
        private var Histo_saillie = "Histo_saillie"
        private var ID_Abattoir = "ID_Abattoir"
        private var Commentaire = "Commentaire"
        private var Heure_evt = "Heure_evt"
        private var Aliment_commerce = "Aliment_commerce"
        private var Echographie = "Echographie"
        private var Rien_declarer = "Rien_declarer"
        private var Non_AOP = "Non_AOP"
        private var Agree = "Agree"
        private var Sel_tetines = "Sel_tetines"
        private var Sel_robe = "Sel_robe"
        private var Sel_pendines = "Sel_pendines"
        private var Sel_oreilles = "Sel_oreilles"
        private var Sel_ceinture = "Sel_ceinture"
        private var Sel_pattes = "Sel_pattes"
        private var Sel_fil = "Sel_fil"
        private var Sel_tete = "Sel_tete"
        private var Sel_taches = "Sel_taches"
        private var Sel_flanc = "Sel_flanc"
        private var Sel_ventre = "Sel_ventre"
        private var Sel_arriere = "Sel_arriere"
        private var Sel_capi = "Sel_capi"
        private var Sel_daretu = "Sel_daretu"
        private var Sel_davanti = "Sel_davanti"
        private var Vente = "Vente"
        private var Expert = "Expert"
        private var Standard = "Standard"
        private var Echantillon = "Echantillon"
        private var Automatique = "Automatique"
        private var Date_evt_ts = "Date_evt_ts"
        private var BOUCLE_TABLE = "Boucle"
        private var Num_plaque = "Num_plaque"
        private var LIEU_TABLE = "Lieu"
        private var Nom = "Nom"
        private var ID_Lieu = "ID_Lieu"
        private var Inao = "Inao"
        private var Nb_porcelets = "Nb_porcelets"
        private var Utilisable = "Utilisable"
        private var Surface = "Surface"
        private var FORMULE_TABLE = "Formules"
        private var Formule = "Formule"
        private var PARENTE_TABLE = "Parente"
        var NID_Verrat = "NID_Verrat"
        var WkID_Verrat = "WkID_Verrat"
        var Taux = "Taux"
        private var Actif = "Actif"
    }

    override fun onCreate(db: SQLiteDatabase) {
        createUserTable(db)
        createAnimalTable(db)
        createEventTable(db)
        createBoucleTable(db)
        createLieuTable(db)
        createParenteTable(db)
        createFormuleTable(db)
    }

    fun createEventTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + EVT_TABLE + " (" + NID + " TEXT, " + EID + " TEXT, " + "EID_OLD" + " TEXT, " + ID_Type_evt + " INTEGER, "
                + Date_evt + " TEXT, " + Nb_sevres + " TEXT, " + ID_Lieu + " INT,Al1 INT, Al2 INT, Al3 INT, Al4 INT, Al5 INT, Al6 INT, Al7 INT, Al8 INT, " +
                   "$Poids INT, $Nb_animaux INT, $Medicament INT," + NID_Verrat + " TEXT, " + NID_Porcelet_adopte + " TEXT, " +
                Immat + " TEXT, " + Date_repas + " TEXT, " + Heure_repas + ", " + Camion_vide + " INT, " + Code_acheteur +
                " TEXT, " + Trs_nom + " TEXT, " + Trs_chauffeur + " TEXT, " + Trs_agrement + " TEXT, " +
                Histo_saillie + " TEXT, " + Heure_evt + " TEXT, " + Aliment_commerce + " TEXT, " + Nb_morts + " INT, " + ID_Abattoir + " INT, " +
                Echographie + " TEXT, " + Rien_declarer + " INT, " + Non_AOP + " INT, " + Agree + " INT," +
                Sel_tetines + " Int, "+Sel_robe+" TEXT, "+Sel_pendines+" Int, "+Sel_oreilles+" INT, "+
                Sel_ceinture+ " INT, "+Sel_pattes+ " INT, "+Sel_fil+ " INT, "+Sel_tete+ " INT, "+Sel_taches+ " INT, "+Sel_flanc+ " INT, "+
                Sel_ventre+ " INT, "+Sel_arriere+ " INT, "+Sel_capi+ " INT, "+Sel_daretu+ " INT, "+Sel_davanti+ " INT,"+
                Vente+" INT, "+
                Expert+" TEXT, "+Standard+" TEXT, "+Echantillon+" TEXT, "+Automatique+" INT,"+
                "Commentaire TEXT, " + TO_UPDATE +
                " INT, " + Date_evt_ts + " INTEGER)")
    }

    fun createUserTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + USER_TABLE + " (" + USER + " TEXT, " +
                    USER_CODE + " TEXT, " + USER_PWD + " TEXT, " +
                    LAST_DBTS + " TEXT, " + MAC_BATON + " TEXT, " + EID_AGREMENT + " TEXT)"
        )
    }

    fun createAnimalTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + ANIMAL_TABLE + " (" + NID + " TEXT PRIMARY KEY, " +
               EID + " TEXT, " + WkID + " TEXT, " + Sexe + " INT, " + Type + " TEXT, " +
               DN + " TEXT, " + NID_Pere + " TEXT, " + NID_Mere + " TEXT, " + NID_Mere_Adoptive + " TEXT, "+ ID_Lieu + " INT, " + Famille +
                " TEXT, " + Dernier_evt_repro + " INT, " + Statut + " INT, " + Date_next + " TEXT, " + Parente + " REAL, " + Vente +
                  " INT, " + Mort + " INT, TO_UPDATE INT)"
        )
    }

    fun createBoucleTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + BOUCLE_TABLE + " (" + NID + " TEXT PRIMARY KEY, " +
                    Num_plaque + " INT)"
        )
    }

    fun createLieuTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + LIEU_TABLE + " (" + ID_Lieu + " INT PRIMARY KEY, " +
               Nom + " TEXT, " + Inao + " TEXT, " + Nb_porcelets +
                 " INT, " + Utilisable + " INT, " + Surface + " REAL)"
        )
    }

    fun createParenteTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + PARENTE_TABLE + " (" +
                    NID + " TEXT, " + NID_Verrat + " TEXT, " + WkID_Verrat + " TEXT, " + Taux + " INT, " + Actif + " INT)"
        )
    }

    fun createFormuleTable(db: SQLiteDatabase) {
        db.execSQL("create table if not exists " + FORMULE_TABLE + " (" +
                Formule + " TEXT, Al1 INT, Al2 INT, Al3 INT, Al4 INT, Al5 INT, Al6 INT, Al7 INT, Al8 INT, TO_UPDATE INT)" )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $USER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $ANIMAL_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $EVT_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $BOUCLE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $LIEU_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $PARENTE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $FORMULE_TABLE")
        onCreate(db)

    }

 fun isTableExists (tableName : String, openDb : Boolean) : Boolean{
     var db = this.writableDatabase
     if (openDb) {
         if (db == null || !db.isOpen) {db = this.readableDatabase}
         if (!db.isReadOnly) {db.close(); db = this.readableDatabase }
     }
     val query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
        val cursor: Cursor? = db.rawQuery(query, arrayOf(tableName))
         return (cursor?.use { cursor ->
             (cursor.count > 0)
         } ?: false)
     }

    fun alterTable(newColumn: String) {
        val db = this.writableDatabase
        db.execSQL("alter table $USER_TABLE add $newColumn")
    }

    fun showTables() {
        val db = this.writableDatabase
        val c = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table'",
            null
        )
        if (c.moveToFirst()) {
            while (!c.isAfterLast) {
                Toast.makeText(context, "Table Name=> " + c.getString(0), Toast.LENGTH_LONG)
                    .show()
                c.moveToNext()
            }
        }
    }

    fun insertNewUser(user: String, user_code: String, user_pwd: String) {
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(USER, user)
        contentValues.put(USER_CODE, user_code)
        contentValues.put(USER_PWD, user_pwd)
        contentValues.put(LAST_DBTS,0)
        contentValues.put(MAC_BATON,"")
        contentValues.put(EID_AGREMENT, "")
        db.insert(USER_TABLE, null, contentValues)
        db.close()
    }

    fun listOfUser(): ArrayList<User> {
        val db = this.writableDatabase
        val userList = ArrayList<User>()
        val res = db.rawQuery("select * from " + USER_TABLE, null)
        while (res.moveToNext()) {
            val userInfo = User()
                userInfo.User = res.getString(res.getColumnIndex(USER))
                userInfo.User_code = res.getString(res.getColumnIndex(USER_CODE))
                userInfo.User_pwd = res.getString(res.getColumnIndex(USER_PWD))
                userInfo.Last_dbts = res.getString(res.getColumnIndex(LAST_DBTS))
                userInfo.Mac_baton = res.getString(res.getColumnIndex(MAC_BATON))
                userInfo.EID_agrement = res.getString(res.getColumnIndex(EID_AGREMENT))
                userList.add(userInfo)
        }
        res.close()
        db.close()
        return userList
    }

    fun checkIfUserIsLogged(user_code: String): User {
        val db = this.readableDatabase
        val userInfo = User()
        db.rawQuery(
            "select * from $USER_TABLE where $USER_CODE = ?",
            arrayOf(user_code)
        ).use { cursor ->
            if (cursor.count != 0) {
                if (cursor.moveToFirst()) {
                    if (cursor.count > 0) {
                        do {
                                userInfo.User = cursor.getString(cursor.getColumnIndex(USER))
                                userInfo.User_code =
                                    cursor.getString(cursor.getColumnIndex(USER_CODE))
                                userInfo.User_pwd =cursor.getString(cursor.getColumnIndex(USER_PWD))
                                userInfo.Last_dbts =cursor.getString(cursor.getColumnIndex(LAST_DBTS))
                                userInfo.Mac_baton =cursor.getString(cursor.getColumnIndex(MAC_BATON))
                                userInfo.EID_agrement =cursor.getString(cursor.getColumnIndex(EID_AGREMENT))
                        }
                        while (cursor.moveToNext())
                    }
                }
            }
        }
        db.close()
        return userInfo
    }

    fun updateUser(user: String, user_code: String, user_pwd: String, last_dbts: String, mac : String, eid_agrement: String): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(USER, user)
        contentValues.put(USER_CODE, user_code)
        contentValues.put(USER_PWD, user_pwd)
        contentValues.put(LAST_DBTS, last_dbts)
        contentValues.put(MAC_BATON,mac)
        contentValues.put(EID_AGREMENT, eid_agrement)
        db.update(USER_TABLE, contentValues, "USER_CODE = ?", arrayOf(user_code))

        return true
    }

    fun deleteUser(id: String): Int {
        val db = this.writableDatabase
        return db.delete(USER_TABLE, "$USER_CODE = ?", arrayOf(id))
    }

    /**
     * When db is null this opens and closes its own connection; when a connection is passed, it
     * neither commits nor closes it, which is what lets insertAllBoucles group many inserts into
     * one transaction.
     */
    fun insertBoucle(nid:String, num_plaque:Int, db: SQLiteDatabase? = null){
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


    /**
     * Writes one parente row. When db is null, the method opens a writable database just for this
     * insert and closes it afterwards. When db is given, as from insertAllParentes, the insert
     * joins that caller's transaction and closing is left to the caller.
     */
    fun insertParente(nid: String, nid_verrat: String, wkid_verrat: String, taux: Int, actif: Int, db: SQLiteDatabase? = null) {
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
                    insertParente(item.NID!!, item.NID_Verrat!!, item.WkID_Verrat!!, item.Taux, item.Actif, db)
                } else {
                    updateParente(item.NID!!, item.NID_Verrat!!, item.WkID_Verrat!!, item.Taux, item.Actif, db)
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
            d.WkID_Verrat = res.getString(res.getColumnIndex(WkID_Verrat))
            d.Taux = res.getInt(res.getColumnIndex(Taux))
            d.Actif = res.getInt(res.getColumnIndex(Actif))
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
                    insertAnimal(item.NID!!, item.EID!!, item.WkID!!, item.Sexe!!, item.Type!!, item.DN!!, item.NID_Pere, item.NID_Mere, item.NID_Mere_Adoptive, item.ID_Lieu, item.Famille!!, item.Dernier_evt_repro, item.Statut, item.Date_next, item.Parente!!, item.Vente, item.Mort, 0, db)
                } else {
                    updateAnimal(item.NID!!, item.EID!!, item.WkID!!, item.Sexe!!, item.Type!!, item.DN!!, item.NID_Pere, item.NID_Mere, item.NID_Mere_Adoptive, item.ID_Lieu, item.Famille!!, item.Dernier_evt_repro, item.Statut, item.Date_next, item.Parente!!, item.Vente, item.Mort, 0, db)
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
                // The server numbers event types from 1 (getEvtData adds 1 when sending); the table from 0
                item.ID_Type_evt -= 1
                val checkEvt = checkEvt(item, db)
                if (checkEvt == null) {
                    insertEvt(item.NID!!, item.EID, item.ID_Type_evt, item.Date_evt!!, item.EID_Old, item.Nb_sevres, item.ID_Lieu, item.Al1, item.Al2, item.Al3, item.Al4, item.Al5, item.Al6, item.Al7, item.Al8, item.Poids, item.Nb_animaux, item.Medicament, item.NID_Verrat, item.NID_Porcelet_adopte, item.Immat, item.Date_repas, item.Heure_repas, item.Camion_vide, item.Code_acheteur, item.Trs_nom, item.Trs_chauffeur, item.Trs_agrement, item.Histo_saillie, item.Heure_evt, item.Aliment_commerce, item.Nb_morts, item.ID_Abattoir, item.Echographie, item.Rien_declarer, item.Non_AOP, item.Agree, item.Sel_tetines, item.Sel_robe, item.Sel_pendines, item.Sel_oreilles, item.Sel_ceinture, item.Sel_pattes, item.Sel_fil, item.Sel_tete, item.Sel_taches, item.Sel_flanc, item.Sel_ventre, item.Sel_arriere, item.Sel_capi, item.Sel_daretu, item.Sel_davanti, item.Vente, item.Expert, item.Standard, item.Echantillon, item.Automatique, item.Commentaire!!, 0, db)
                } else {
                    updateEvt(item.NID!!, item.EID, item.ID_Type_evt, item.Date_evt!!, item.EID_Old, item.Nb_sevres, item.ID_Lieu, item.Al1, item.Al2, item.Al3, item.Al4, item.Al5, item.Al6, item.Al7, item.Al8, item.Poids, item.Nb_animaux, item.Medicament, item.NID_Verrat, item.NID_Porcelet_adopte, item.Immat, item.Date_repas, item.Heure_repas, item.Camion_vide, item.Code_acheteur, item.Trs_nom, item.Trs_chauffeur, item.Trs_agrement, item.Histo_saillie, item.Heure_evt, item.Aliment_commerce, item.Nb_morts, item.ID_Abattoir, item.Echographie, item.Rien_declarer, item.Non_AOP, item.Agree, item.Sel_tetines, item.Sel_robe, item.Sel_pendines, item.Sel_oreilles, item.Sel_ceinture, item.Sel_pattes, item.Sel_fil, item.Sel_tete, item.Sel_taches, item.Sel_flanc, item.Sel_ventre, item.Sel_arriere, item.Sel_capi, item.Sel_daretu, item.Sel_davanti, item.Vente, item.Expert, item.Standard, item.Echantillon, item.Automatique, item.Commentaire!!, 0, db)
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
        parente: Double, vente: Int, mort: Int, to_update: Int, db: SQLiteDatabase? = null) {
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
            // example, porcelet alone gives "(Type = 'P') and Mort = 0".
            request = "($request) and Mort = 0"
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
        // type is returned. With cochette alone, it becomes "(Type = 'C') and Mort = 0".
        request = if (request.isNotEmpty()) {
            "($request) and Mort = 0"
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
                // or 3. This lets animals with no recorded event appear alongside those at 3.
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

    fun listPorceletsLastMiseBas(nid_mere : String,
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






    /**
     * Puts every field, nullable ones included, so a null nid_pere or date_next clears the stored
     * value rather than keeping the old one. It returns true whatever update reports, including
     * when no row matched nid.
     */
    fun updateAnimal (nid: String, eid: String, wkid: String, sexe: String, type: String, dn: String, nid_pere: String?, nid_mere: String?, nid_mere_adoptive: String?, id_lieu: Int, famille: String, dernier_evt_repro: Int, statut: Int, date_next: String?, parente: Double, vente: Int, mort: Int, to_update: Int, db: SQLiteDatabase? = null): Boolean {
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
                    evtInfo.NID = res.getString(res.getColumnIndex(NID))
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
                    evtInfo.NID = res.getString(res.getColumnIndex(NID))
                } while (res.moveToNext())
            }
        }
        res.close()
        db.close()
        return evtInfo
    }

    // Returns the commercial feed and the weight as a Pair when one is set,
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
            // When a commercial feed is set, the method returns at once with that name and the
            // weight, so callers of this Any result must check whether they got a Pair or a list.
            if(res.getString(res.getColumnIndex(Aliment_commerce)) != null)
                return Pair<String, Int>(res.getString(res.getColumnIndex(Aliment_commerce)), res.getInt(res.getColumnIndex(Poids)))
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

    // Writes one event row with about sixty parameters, passed in this order or by name; those
    // between date_evt and commentaire default to 0 or null. Nullable strings that are null are stored as SQL NULL. Nothing is
    // returned, and the row id or failure result of insert is discarded.
    fun insertEvt(nid : String, eid : String?, id_type_evt : Int, date_evt : String, eid_old : String? = null, nb_sevres : Int = 0,
                  id_lieu : Int = 0, al1 : Int = 0, al2 : Int = 0, al3 : Int = 0, al4 : Int = 0, al5 : Int = 0, al6 : Int = 0, al7 : Int = 0,
                  al8 : Int = 0, poids : Int = 0, nb_animaux : Int = 0, medicament : Int = 0, nid_verrat : String? = null, nid_porcelet_adopte : String? = null,
                  immat : String? = null, date_repas : String? = null, heure_repas : String? = null, camion_vide : Int = 0, code_acheteur : String? = null,
                  trs_nom : String? = null, trs_chauffeur : String? = null, trs_agrement : String? = null, histo_saillie : String? = null, heure_evt : String? = null,
                  aliment_commerce : String? = null, nb_morts : Int = 0, id_abattoir : Int = 0, echographie : String? = null, rien_declarer : Int = 0,
                  non_aop : Int = 0, agree : Int = 0, sel_tetines : Int = 0, sel_robe : String? = null, sel_pendines : Int = 0, sel_oreilles : Int = 0,
                  sel_ceinture : Int = 0, sel_pattes : Int = 0, sel_fil : Int = 0, sel_tete : Int = 0, sel_taches : Int = 0, sel_flanc : Int = 0,
                  sel_ventre : Int = 0, sel_arriere : Int = 0, sel_capi : Int = 0, sel_daretu : Int = 0, sel_davanti : Int = 0, vente : Int = 0, expert : String? = null,
                  standard : String? = null, echantillon : String? = null, automatique : Int = 0, commentaire : String, to_update : Int, db : SQLiteDatabase? = null)
    {
        // date_evt must start with day/month/year text. Otherwise parse throws ParseException
        // before anything is written, and the text is read in the device's default locale.
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val output : Date = formatter.parse(date_evt)
        val cv = ContentValues()
        cv.put(NID, nid)
        cv.put(EID, eid)
        cv.put(EID_Old, eid_old)
        cv.put(ID_Type_evt, id_type_evt)
        // The raw date text is kept as well as the timestamp, because setUpdatedEvts later finds
        // rows by matching this exact text.
        cv.put(Date_evt, date_evt)
        cv.put(Nb_sevres, nb_sevres)
        cv.put(ID_Lieu, id_lieu)
        // The Al1 to Al8 columns are named by literal strings rather than companion fields, so a
        // rename must be made here and in both readers.
        cv.put("Al1", al1)
        cv.put("Al2", al2)
        cv.put("Al3", al3)
        cv.put("Al4", al4)
        cv.put("Al5", al5)
        cv.put("Al6", al6)
        cv.put("Al7", al7)
        cv.put("Al8", al8)
        cv.put(Poids, poids)
        cv.put(Nb_animaux, nb_animaux)
        cv.put(Medicament, medicament)
        cv.put(NID_Verrat, nid_verrat)
        cv.put(NID_Porcelet_adopte, nid_porcelet_adopte)
        cv.put(Immat, immat)
        cv.put(Date_repas, date_repas)
        cv.put(Heure_repas, heure_repas)
        cv.put(Camion_vide, camion_vide)
        cv.put(Code_acheteur, code_acheteur)
        cv.put(Trs_nom, trs_nom)
        cv.put(Trs_chauffeur, trs_chauffeur)
        cv.put(Trs_agrement, trs_agrement)
        cv.put(Histo_saillie, histo_saillie)
        cv.put(Heure_evt, heure_evt)
        cv.put(Aliment_commerce, aliment_commerce)
        cv.put(Nb_morts, nb_morts)
        cv.put(ID_Abattoir, id_abattoir)
        cv.put(Echographie, echographie)
        cv.put(Rien_declarer, rien_declarer)
        cv.put(Non_AOP, non_aop)
        cv.put(Agree, agree)
        cv.put(Sel_tetines, sel_tetines)
        cv.put(Sel_robe, sel_robe)
        cv.put(Sel_pendines, sel_pendines)
        cv.put(Sel_oreilles, sel_oreilles)
        cv.put(Sel_ceinture, sel_ceinture)
        cv.put(Sel_pattes, sel_pattes)
        cv.put(Sel_fil, sel_fil)
        cv.put(Sel_tete, sel_tete)
        cv.put(Sel_taches, sel_taches)
        cv.put(Sel_flanc, sel_flanc)
        cv.put(Sel_ventre, sel_ventre)
        cv.put(Sel_arriere, sel_arriere)
        cv.put(Sel_capi, sel_capi)
        cv.put(Sel_daretu, sel_daretu)
        cv.put(Sel_davanti, sel_davanti)
        cv.put(Vente, vente)
        cv.put(Expert, expert)
        cv.put(Standard, standard)
        cv.put(Echantillon, echantillon)
        cv.put(Automatique, automatique)
        cv.put(Commentaire, commentaire)
        // Only rows stored with 1 here are picked up by listNoUpdatedEvts, setUpdatedEvts and
        // getNbrOfEvtChanges.
        cv.put(TO_UPDATE, to_update)
        // Milliseconds since the epoch for midnight of that day in the device's default time zone,
        // so the same date text yields different numbers in different zones.
        cv.put(Date_evt_ts, output.time)
        // With no database given, a writable one is opened and closed just for this insert. With a
        // database given, the caller keeps ownership, so many inserts can share one open
        // connection.
        if(db == null) {
            val dbTmp = writableDatabase
            dbTmp.insert(EVT_TABLE, null, cv)
            dbTmp.close()
        }
        else
        {
            db.insert(EVT_TABLE, null, cv)
        }

    }

    // Copies the cursor's current row into a new EvtClass, so the caller must already have moved
    // the cursor onto a row. Most columns are found by name. If a name is absent, getColumnIndex
    // gives -1 and the getter throws.
    fun getEvtData(res : Cursor) : EvtClass
    {
        val evtData = EvtClass()
        evtData.setNID(res.getString(res.getColumnIndex(NID)))
        evtData.setEID(res.getString(res.getColumnIndex(EID)))
        // This column is read by position, not by name, so it depends on EID_Old being the third
        // column that select * returns.
        evtData.setEID_Old(res.getString(2))
        // The stored type is read as text, parsed, and raised by one, so a stored 3 comes back as
        // 4. A NULL or non-numeric value throws here.
        evtData.setID_Type_evt(res.getString(res.getColumnIndex(ID_Type_evt)).toInt()+1)
        evtData.setDate_evt(res.getString(res.getColumnIndex(Date_evt)))
        evtData.setNb_sevres(res.getInt(res.getColumnIndex(Nb_sevres)))
        evtData.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
        evtData.setAl1(res.getInt(res.getColumnIndex("Al1")))
        evtData.setAl2(res.getInt(res.getColumnIndex("Al2")))
        evtData.setAl3(res.getInt(res.getColumnIndex("Al3")))
        evtData.setAl4(res.getInt(res.getColumnIndex("Al4")))
        evtData.setAl5(res.getInt(res.getColumnIndex("Al5")))
        evtData.setAl6(res.getInt(res.getColumnIndex("Al6")))
        evtData.setAl7(res.getInt(res.getColumnIndex("Al7")))
        evtData.setAl8(res.getInt(res.getColumnIndex("Al8")))
        evtData.setPoids(res.getInt(res.getColumnIndex(Poids)))
        evtData.setNb_animaux(res.getInt(res.getColumnIndex(Nb_animaux)))
        evtData.setMedicament(res.getInt(res.getColumnIndex(Medicament)))
        evtData.setNID_Verrat(res.getString(res.getColumnIndex(NID_Verrat)))
        evtData.setNID_Porcelet_adopte(res.getString(res.getColumnIndex(NID_Porcelet_adopte)))
        evtData.setImmat(res.getString(res.getColumnIndex(Immat)))
        evtData.setDate_repas(res.getString(res.getColumnIndex(Date_repas)))
        evtData.setHeure_repas(res.getString(res.getColumnIndex(Heure_repas)))
        evtData.setCamion_vide(res.getInt(res.getColumnIndex(Camion_vide)))
        evtData.setCode_acheteur(res.getString(res.getColumnIndex(Code_acheteur)))
        evtData.setTrs_nom(res.getString(res.getColumnIndex(Trs_nom)))
        evtData.setTrs_chauffeur(res.getString(res.getColumnIndex(Trs_chauffeur)))
        evtData.setTrs_agrement(res.getString(res.getColumnIndex(Trs_agrement)))
        evtData.setHisto_saillie(res.getString(res.getColumnIndex(Histo_saillie)))
        evtData.setHeure_evt(res.getString(res.getColumnIndex(Heure_evt)))
        evtData.setAliment_commerce(res.getString(res.getColumnIndex(Aliment_commerce)))
        evtData.setNb_morts(res.getInt(res.getColumnIndex(Nb_morts)))
        evtData.setID_Abattoir(res.getInt(res.getColumnIndex(ID_Abattoir)))
        evtData.setEchographie(res.getString(res.getColumnIndex(Echographie)))
        evtData.setRien_declarer(res.getInt(res.getColumnIndex(Rien_declarer)))
        evtData.setNon_AOP(res.getInt(res.getColumnIndex(Non_AOP)))
        evtData.setAgree(res.getInt(res.getColumnIndex(Agree)))
        evtData.setSel_tetines(res.getInt(res.getColumnIndex(Sel_tetines)))
        evtData.setSel_robe(res.getString(res.getColumnIndex(Sel_robe)))
        evtData.setSel_pendines(res.getInt(res.getColumnIndex(Sel_pendines)))
        evtData.setSel_oreilles(res.getInt(res.getColumnIndex(Sel_oreilles)))
        evtData.setSel_ceinture(res.getInt(res.getColumnIndex(Sel_ceinture)))
        evtData.setSel_pattes(res.getInt(res.getColumnIndex(Sel_pattes)))
        evtData.setSel_fil(res.getInt(res.getColumnIndex(Sel_fil)))
        evtData.setSel_tete(res.getInt(res.getColumnIndex(Sel_tete)))
        evtData.setSel_taches(res.getInt(res.getColumnIndex(Sel_taches)))
        evtData.setSel_flanc(res.getInt(res.getColumnIndex(Sel_flanc)))
        evtData.setSel_ventre(res.getInt(res.getColumnIndex(Sel_ventre)))
        evtData.setSel_arriere(res.getInt(res.getColumnIndex(Sel_arriere)))
        evtData.setSel_capi(res.getInt(res.getColumnIndex(Sel_capi)))
        evtData.setSel_daretu(res.getInt(res.getColumnIndex(Sel_daretu)))
        evtData.setSel_davanti(res.getInt(res.getColumnIndex(Sel_davanti)))
        evtData.setVente(res.getInt(res.getColumnIndex(Vente)))
        evtData.setExpert(res.getString(res.getColumnIndex(Expert)))
        evtData.setStandard(res.getString(res.getColumnIndex(Standard)))
        evtData.setEchantillon(res.getString(res.getColumnIndex(Echantillon)))
        evtData.setAutomatique(res.getInt(res.getColumnIndex(Automatique)))
        evtData.setCommentaire(res.getString(res.getColumnIndex(Commentaire)))
        // Read as a long because insertEvt stored the millisecond value from Date.time.
        evtData.setDate_evt_ts(res.getLong(res.getColumnIndex(Date_evt_ts)))
        return(evtData)
    }

    // Returns every event row in table order, or an empty list if the table is empty. It opens a
    // writable connection even though it only reads, and it closes both the cursor and the
    // connection before returning.
    fun listAllEvts() : ArrayList<EvtClass>
    {
        val db = this.writableDatabase
        val res = db.rawQuery("select * from " + EVT_TABLE, null)
        val useList = ArrayList<EvtClass>()
        while(res.moveToNext())
        {
            val evtData = getEvtData(res)
            useList.add(evtData)
        }
        res.close()
        db.close()
        return(useList)
    }

    // Same mapping as listAllEvts, limited to rows whose TO_UPDATE is 1. These are the same rows
    // that getNbrOfEvtChanges counts.
    fun listNoUpdatedEvts() : ArrayList<EvtClass>
    {
        val db = this.readableDatabase

        // The flag is compared against the text '1'. Whether that matches a row stored with the
        // integer 1 depends on the column's SQLite type affinity.
        val res = db.rawQuery("select * from "+ EVT_TABLE + " where " + TO_UPDATE + " = '1'", null)
        val useList = ArrayList<EvtClass>()
        while(res.moveToNext())
        {
            val evtData = getEvtData(res)
            useList.add(evtData)
        }
        res.close()
        db.close()
        return(useList)
    }

    // For each flagged row, writes the row's values back with TO_UPDATE set to 0. It uses the
    // caller's open connection and never closes it, so it can run inside the caller's transaction.
    // Columns 0 to 52 are read by position, so this depends on the table's column order.
    fun setUpdatedEvts(db : SQLiteDatabase) : Boolean
    {
        val res = db.rawQuery("select * from "+ EVT_TABLE + " where " + TO_UPDATE + " = '1'", null)
        while(res.moveToNext())
        {
            val cv = ContentValues()
            // Positions 0, 3 and 4 hold NID, the type and the date text. They are read again below
            // as the WHERE arguments.
            cv.put(NID, res.getString(0))
            cv.put(EID, res.getString(1))
            cv.put(EID_Old, res.getString(2))
            // Unlike getEvtData, no one is added here, so the stored type is written back
            // unchanged.
            cv.put(ID_Type_evt, res.getString(3).toInt())
            cv.put(Date_evt, res.getString(4))
            cv.put(Nb_sevres, res.getInt(5))
            cv.put(ID_Lieu, res.getInt(6))
            cv.put("Al1", res.getInt(7))
            cv.put("Al2", res.getInt(8))
            cv.put("Al3", res.getInt(9))
            cv.put("Al4", res.getInt(10))
            cv.put("Al5", res.getInt(11))
            cv.put("Al6", res.getInt(12))
            cv.put("Al7", res.getInt(13))
            cv.put("Al8", res.getInt(14))
            cv.put(Poids, res.getInt(15))
            cv.put(Nb_animaux, res.getInt(16))
            cv.put(Medicament, res.getInt(17))
            cv.put(NID_Verrat, res.getString(18))
            cv.put(NID_Porcelet_adopte, res.getString(19))
            cv.put(Immat, res.getString(20))
            cv.put(Date_repas, res.getString(21))
            cv.put(Heure_repas, res.getString(22))
            cv.put(Camion_vide, res.getString(23))
            cv.put(Code_acheteur, res.getString(24))
            cv.put(Trs_nom, res.getString(25))
            cv.put(Trs_chauffeur, res.getString(26))
            cv.put(Trs_agrement, res.getString(27))
            cv.put(Histo_saillie, res.getString(28))
            cv.put(Heure_evt, res.getString(29))
            cv.put(Aliment_commerce, res.getString(30))
            cv.put(Nb_morts, res.getInt(31))
            cv.put(ID_Abattoir, res.getInt(32))
            cv.put(Echographie, res.getString(33))
            cv.put(Rien_declarer, res.getInt(34))
            cv.put(Non_AOP, res.getInt(35))
            cv.put(Agree, res.getInt(36))
            cv.put(Sel_tetines, res.getInt(37))
            cv.put(Sel_robe, res.getString(38))
            cv.put(Sel_pendines, res.getInt(39))
            cv.put(Sel_oreilles, res.getInt(40))
            cv.put(Sel_ceinture, res.getInt(41))
            cv.put(Sel_pattes, res.getInt(42))
            cv.put(Sel_fil, res.getInt(43))
            cv.put(Sel_tete, res.getInt(44))
            cv.put(Sel_taches, res.getInt(45))
            cv.put(Sel_flanc, res.getInt(46))
            cv.put(Sel_ventre, res.getInt(47))
            cv.put(Sel_arriere, res.getInt(48))
            cv.put(Sel_capi, res.getInt(49))
            cv.put(Sel_daretu, res.getInt(50))
            cv.put(Sel_davanti, res.getInt(51))
            cv.put(Vente, res.getInt(52))
            // From here on, columns are found by name rather than by position.
            cv.put(Expert, res.getString(res.getColumnIndex(Expert)))
            cv.put(Standard, res.getString(res.getColumnIndex(Standard)))
            cv.put(Echantillon, res.getString(res.getColumnIndex(Echantillon)))
            cv.put(Automatique, res.getInt(res.getColumnIndex(Automatique)))
            cv.put(Commentaire, res.getString(res.getColumnIndex("Commentaire")))
            // The only value that really changes. Once it is written, the row no longer matches
            // the TO_UPDATE = '1' filter used by the list and count methods.
            cv.put(TO_UPDATE, 0)
            cv.put(Date_evt_ts, res.getLong(res.getColumnIndex("Date_evt_ts")))
            // Debug log of each row's timestamp under the tag SET UPDATED.
            Log.d("SET UPDATED", res.getLong(res.getColumnIndex("Date_evt_ts")).toString())
            // Rows are matched on NID, type and date text together. If two events share all three,
            // each pass updates both, and each pass copies the current row's values into both.
            db.update(EVT_TABLE, cv, "NID = ?" + " AND " + ID_Type_evt + " = ?" + " AND " + Date_evt + " = ?", arrayOf(res.getString(0), res.getString(3), res.getString(4)))
        }
        res.close()
        // Returns true in every case, including when no rows are flagged. The row counts returned
        // by update are not checked.
        return(true)
    }

    // Number of rows still flagged with TO_UPDATE = 1. It is 0 after setUpdatedEvts has run, and
    // the connection it opens is closed before returning.
    fun getNbrOfEvtChanges() : Int
    {
        val db = this.readableDatabase
        val res = db.rawQuery("select * from " + EVT_TABLE + " where " + TO_UPDATE + " = '1'", null)
        // Cursor.count steps through the whole result to count it, so every column of every
        // flagged row is read just to get this number.
        val nbr = res.count
        res.close()
        db.close()
        return(nbr)
    }

    //Mise à jour d'un evenement, avec changement de sa date
    fun updateEvtWithNewDate(nid: String, eid: String?,  id_type_evt: Int, date_evt:String,
                       new_date_evt:String, eid_old: String? = null, nb_sevres: Int = 0, id_lieu: Int = 0, al1: Int = 0, al2: Int = 0, al3: Int = 0, al4: Int = 0, al5: Int = 0, al6: Int = 0, al7: Int = 0, al8: Int = 0,
                       poids: Int = 0, nb_animaux: Int = 0, medicament: Int = 0, nid_verrat: String?=null, nid_porcelet_adopte: String?=null, immat: String?=null, date_repas: String?=null,
                       heure_repas: String?=null, camion_vide: Int=0, code_acheteur: String?=null, trs_nom: String?=null, trs_chauffeur: String?=null, trs_agrement: String?=null,
                       histo_saillie: String?=null, heure_evt: String?=null, aliment_commerce: String?=null, nb_morts: Int=0, id_abattoir: Int=0, echographie: String?=null,
                       rien_declarer: Int=0, non_aop: Int=0, agree: Int=0, sel_tetines: Int=0, sel_robe: String?=null, sel_pendines: Int=0, sel_oreilles: Int=0, sel_ceinture: Int=0, sel_pattes: Int=0,
                       sel_fil: Int=0, sel_tete: Int=0, sel_taches: Int=0, sel_flanc: Int=0, sel_ventre: Int=0, sel_arriere: Int=0, sel_capi: Int=0, sel_daretu: Int=0, sel_davanti: Int=0, vente: Int=0,
                       expert: String?=null, standard: String?=null, echantillon: String?=null, automatique: Int=0, commentaire: String, to_update: Int):Boolean{

        // The pattern expects day and month as two digits and the year as four, separated by
        // slashes, and it must match how Date_evt text is stored for the WHERE clause to find the
        // row.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Parsing runs before the database is opened, so a malformed date_evt throws
        // ParseException without leaving a connection open or changing any row.
        val date = sdf.parse(date_evt)

        // writableDatabase opens the helper's cached database, creating or upgrading it on first
        // use.
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(NID, nid)
        // A null eid is stored as SQL NULL, replacing any value already in the column, because
        // every column is written on each call.
        values.put(EID,eid)
        values.put(EID_Old, eid_old)
        values.put(ID_Type_evt, id_type_evt)
        // The new date is written into Date_evt while the WHERE clause below still matches on
        // date_evt, so the row is found under its old date and moved to the new one. Example:
        // date_evt "01/02/…" and new_date_evt "03/02/…" locate the row by the first text and store
        // the second.
        values.put(Date_evt, new_date_evt)
        values.put(Nb_sevres, nb_sevres)
        values.put(ID_Lieu, id_lieu)
        // Al1 to Al8 have no companion constants, so renaming those columns means editing these
        // literal keys in both update methods.
        values.put("Al1", al1)
        values.put("Al2", al2)
        values.put("Al3", al3)
        values.put("Al4", al4)
        values.put("Al5", al5)
        values.put("Al6", al6)
        values.put("Al7", al7)
        values.put("Al8", al8)
        values.put(Poids, poids)
        values.put(Nb_animaux, nb_animaux)
        // Defaults of 0 or null for all optional arguments mean a caller who omits a field
        // overwrites that column with 0 or NULL, not with its previous value.
        values.put(Medicament, medicament) //medicament
        values.put(NID_Verrat, nid_verrat)
        values.put(NID_Porcelet_adopte, nid_porcelet_adopte)
        values.put(Immat, immat)
        values.put(Date_repas, date_repas)
        values.put(DatabaseHandler.Heure_repas, heure_repas)
        values.put(Camion_vide, camion_vide)
        values.put(Code_acheteur, code_acheteur)
        values.put(Trs_nom, trs_nom)
        values.put(Trs_chauffeur, trs_chauffeur)
        values.put(Trs_agrement, trs_agrement)
        values.put(Histo_saillie, histo_saillie)
        values.put(Heure_evt, heure_evt)
        values.put(Aliment_commerce, aliment_commerce)
        values.put(Nb_morts, nb_morts)
        values.put(ID_Abattoir, id_abattoir)
        values.put(Echographie, echographie)
        values.put(Rien_declarer, rien_declarer)
        values.put(Non_AOP, non_aop)
        values.put(Agree, agree)
        values.put(Sel_tetines, sel_tetines) //Sel_tetines
        values.put(Sel_robe, sel_robe) //Sel_robe
        values.put(Sel_pendines, sel_pendines) //Sel_pendines
        values.put(Sel_oreilles, sel_oreilles) //Sel_oreilles
        values.put(Sel_ceinture, sel_ceinture) //Sel_ceinture
        values.put(Sel_pattes, sel_pattes) //Sel_pattes
        values.put(Sel_fil, sel_fil) //Sel_fil
        values.put(Sel_tete, sel_tete) //Sel_tete
        values.put(Sel_taches, sel_taches) //Sel_taches
        values.put(Sel_flanc, sel_flanc) //Sel_flanc
        values.put(Sel_ventre, sel_ventre) //Sel_ventre
        values.put(Sel_arriere, sel_arriere) //Sel_arriere
        values.put(Sel_capi, sel_capi) //Sel_capi
        values.put(Sel_daretu, sel_daretu) //Sel_daretu
        values.put(Sel_davanti, sel_davanti) //Sel_davanti
        values.put(Vente, vente)
        values.put(Expert, expert)
        values.put(Standard, standard)
        values.put(Echantillon, echantillon)
        values.put(Automatique, automatique)


        values.put(Commentaire, commentaire)
        values.put(TO_UPDATE, to_update)


        // date.time is milliseconds since the epoch for midnight of date_evt in the default time
        // zone.
        values.put(Date_evt_ts, date.time);
        // L'evenement est retrouvé par son NID, son type et son ancienne date
        db.update(EVT_TABLE, values, "NID = ? AND " + ID_Type_evt + " = ? AND " + Date_evt + " = ?", arrayOf(nid,
                id_type_evt.toString(), date_evt))
        // Closing here releases the helper's cached connection, and the next writableDatabase call
        // reopens it.
        db.close() // Closing database connection
        // The row count returned by update is not read, so true comes back whether zero, one or
        // several rows matched.
        return true
    }//end updateEvtWithNewDate

    //Mise à jour d'un evenement
    fun updateEvt(nid: String, eid: String?,  id_type_evt: Int, date_evt: String,
                            eid_old: String? = null, nb_sevres: Int = 0, id_lieu: Int = 0, al1: Int = 0, al2: Int = 0, al3: Int = 0, al4: Int = 0, al5: Int = 0, al6: Int = 0, al7: Int = 0, al8: Int = 0,
                            poids: Int = 0, nb_animaux: Int = 0, medicament: Int = 0, nid_verrat: String?=null, nid_porcelet_adopte: String?=null, immat: String?=null, date_repas: String?=null,
                            heure_repas: String?=null, camion_vide: Int=0, code_acheteur: String?=null, trs_nom: String?=null, trs_chauffeur: String?=null, trs_agrement: String?=null,
                            histo_saillie: String?=null, heure_evt: String?=null, aliment_commerce: String?=null, nb_morts: Int=0, id_abattoir: Int=0, echographie: String?=null,
                            rien_declarer: Int=0, non_aop: Int=0, agree: Int=0, sel_tetines: Int=0, sel_robe: String?=null, sel_pendines: Int=0, sel_oreilles: Int=0, sel_ceinture: Int=0, sel_pattes: Int=0,
                            sel_fil: Int=0, sel_tete: Int=0, sel_taches: Int=0, sel_flanc: Int=0, sel_ventre: Int=0, sel_arriere: Int=0, sel_capi: Int=0, sel_daretu: Int=0, sel_davanti: Int=0, vente: Int=0,
                            expert: String?=null, standard: String?=null, echantillon: String?=null, automatique: Int=0, commentaire: String, to_update: Int, db: SQLiteDatabase? = null):Boolean{
        // The finally block is empty, so ParseException or SQLite errors reach the caller
        // unchanged and no cleanup runs.
        try{
            // Uses the same pattern as updateEvtWithNewDate, so both methods read and match
            // Date_evt text in the same form.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val date = sdf.parse(date_evt)

            // This connection is taken before the db argument is considered and is the one used
            // below.
            val db2 = this.writableDatabase;
            val values = ContentValues()
            values.put(NID, nid)
            values.put(EID,eid)
            values.put(EID_Old, eid_old)
            values.put(ID_Type_evt, id_type_evt)
            // The date written here is the same text used in the WHERE clause, so the row keeps
            // its key and only its other columns change.
            values.put(Date_evt, date_evt)
            values.put(Nb_sevres, nb_sevres)
            // Apart from the date handling and the connection reuse, the keys and values match
            // updateEvtWithNewDate, so a new column has to be added in both places.
            values.put(DatabaseHandler.ID_Lieu, id_lieu)
            values.put("Al1", al1)
            values.put("Al2", al2)
            values.put("Al3", al3)
            values.put("Al4", al4)
            values.put("Al5", al5)
            values.put("Al6", al6)
            values.put("Al7", al7)
            values.put("Al8", al8)
            values.put(Poids, poids)
            values.put(Nb_animaux, nb_animaux)
            values.put(Medicament, medicament) //medicament
            values.put(NID_Verrat, nid_verrat)
            values.put(NID_Porcelet_adopte, nid_porcelet_adopte)
            values.put(Immat, immat)
            values.put(Date_repas, date_repas)
            values.put(Heure_repas, heure_repas)
            values.put(Camion_vide, camion_vide)
            values.put(Code_acheteur, code_acheteur)
            values.put(Trs_nom, trs_nom)
            values.put(Trs_chauffeur, trs_chauffeur)
            values.put(Trs_agrement, trs_agrement)
            values.put(Histo_saillie, histo_saillie)
            values.put(Heure_evt, heure_evt)
            values.put(Aliment_commerce, aliment_commerce)
            values.put(Nb_morts, nb_morts)
            values.put(ID_Abattoir, id_abattoir)
            values.put(Echographie, echographie)
            values.put(Rien_declarer, rien_declarer)
            values.put(Non_AOP, non_aop)
            values.put(Agree, agree)
            values.put(Sel_tetines, sel_tetines) //Sel_tetines
            values.put(Sel_robe, sel_robe) //Sel_robe
            values.put(Sel_pendines, sel_pendines) //Sel_pendines
            values.put(Sel_oreilles, sel_oreilles) //Sel_oreilles
            values.put(Sel_ceinture, sel_ceinture) //Sel_ceinture
            values.put(Sel_pattes, sel_pattes) //Sel_pattes
            values.put(Sel_fil, sel_fil) //Sel_fil
            values.put(Sel_tete, sel_tete) //Sel_tete
            values.put(Sel_taches, sel_taches) //Sel_taches
            values.put(Sel_flanc, sel_flanc) //Sel_flanc
            values.put(Sel_ventre, sel_ventre) //Sel_ventre
            values.put(Sel_arriere, sel_arriere) //Sel_arriere
            values.put(Sel_capi, sel_capi) //Sel_capi
            values.put(Sel_daretu, sel_daretu) //Sel_daretu
            values.put(Sel_davanti, sel_davanti) //Sel_davanti
            values.put(Vente, vente)
            values.put(Expert, expert)
            values.put(Standard, standard)
            values.put(Echantillon, echantillon)
            values.put(Automatique, automatique)


            values.put(Commentaire, commentaire)
            // The TO_UPDATE column receives the to_update value passed by the caller.
            values.put(DatabaseHandler.TO_UPDATE, to_update)
            // getTime() gives the same epoch-milliseconds value as date.time in the other method,
            // so Date_evt_ts always reflects date_evt.
            values.put(DatabaseHandler.Date_evt_ts, date.getTime())


            // Sans base ouverte, une connexion temporaire est ouverte puis fermée
            if (db2 == null) {
                val db3 = this.writableDatabase;
                db3.update(EVT_TABLE, values, "NID = ? AND " + ID_Type_evt + " = ? AND " + Date_evt + " = ?", arrayOf(nid,
                        id_type_evt.toString(), date_evt))
                db3.close() // Closing database connection

            }else {

                // Example of the WHERE arguments: nid "FR123", id_type_evt 4 and date_evt give the
                // array ["FR123", "4", date_evt], since every bound argument is passed as text.
                // The connection is not closed on this path, so it stays open for later calls
                // through the helper.
                db2.update(EVT_TABLE, values, "NID = ? AND " + ID_Type_evt + " = ? AND " + Date_evt + " = ?", arrayOf(nid,
                        id_type_evt.toString(), date_evt))

            }

            // Reached only after update returns without throwing, and the number of rows it
            // reports is not used.
            return true;
        }finally {
        }
    }//end updateEvt


    // Methode "mise à jour" d'un evenenemnt
    fun updateEvent(nid: String, idTypeEvt: Int, dateEvt: String, newValues: ContentValues): Boolean {
        // Each method opens its own connection and closes it before returning.
        val db = this.writableDatabase
        val whereClause = "$NID = ? AND $ID_Type_evt = ? AND $Date_evt = ?"
        val whereArgs = arrayOf(nid, idTypeEvt.toString(), dateEvt)
        // Every event row that matches the animal, the type and the date is changed, not just the
        // first one. If no row matches, nothing is written and false is returned.
        val rowsUpdated = db.update(EVT_TABLE, newValues, whereClause, whereArgs)
        db.close()
        return rowsUpdated > 0
    }

    // Fonction pour récupérer les aggrégations d'events (Date, Type, Nb)
    fun getEventsGrouped(): ArrayList<HistoriqueGroupItem> {
        val db = this.readableDatabase
        // The date is rebuilt as year, month, day so it sorts in time order and not in text order.
        // For example, "05/03/2024" becomes "2024"+"03"+"05" = "20240305", which sorts after
        // "20231231". LIMIT 20 keeps only the 20 newest date and type groups, and nb is the number
        // of events in each group.
        val query = "SELECT $Date_evt, $ID_Type_evt, COUNT(*) as nb FROM $EVT_TABLE GROUP BY $Date_evt, $ID_Type_evt ORDER BY substr($Date_evt,7)||substr($Date_evt,4,2)||substr($Date_evt,1,2) DESC LIMIT 20"
        val res = db.rawQuery(query, null)
        val list = arrayListOf<HistoriqueGroupItem>()
        while (res.moveToNext()) {
            // A null date becomes an empty string, so HistoriqueGroupItem always gets a string.
            val date = res.getString(res.getColumnIndex(Date_evt)) ?: ""
            val typeId = res.getInt(res.getColumnIndex(ID_Type_evt))
            val count = res.getInt(res.getColumnIndex("nb"))
            list.add(HistoriqueGroupItem(date, typeId, count))
        }
        res.close()
        db.close()
        return list
    }

    /**
     * Loads every animal that has at least one event of typeId on the given date, using the same
     * date text that getEventsGrouped returns.
     */
    fun getAnimalsByDateAndType(date: String, typeId: Int): ArrayList<AnimalClass> {
        val db = this.readableDatabase
        // DISTINCT makes sure an animal with several matching events on that day appears only
        // once. The date is bound as a parameter, while typeId is an Int and is written into the
        // query text.
        val query = "SELECT DISTINCT a.* FROM $ANIMAL_TABLE a INNER JOIN $EVT_TABLE e ON a.$NID = e.$NID WHERE e.$Date_evt = ? AND e.$ID_Type_evt = $typeId"
        val res = db.rawQuery(query, arrayOf(date))
        val list = arrayListOf<AnimalClass>()
        while (res.moveToNext()) {
            // Each column is found by its name with getColumnIndex, so the order of the columns in
            // the table does not matter. The names must still exist in the animal table.
            val animal = AnimalClass()
            animal.setNID(res.getString(res.getColumnIndex(NID)))
            animal.setEID(res.getString(res.getColumnIndex(EID)))
            animal.setWkID(res.getString(res.getColumnIndex(WkID)))
            animal.setSexe(res.getString(res.getColumnIndex(Sexe)))
            animal.setType(res.getString(res.getColumnIndex(Type)))
            animal.setDN(res.getString(res.getColumnIndex(DN)))
            animal.setNID_Pere(res.getString(res.getColumnIndex(NID_Pere)))
            animal.setNID_Mere(res.getString(res.getColumnIndex(NID_Mere)))
            animal.setNID_Mere_Adoptive(res.getString(res.getColumnIndex(NID_Mere_Adoptive)))
            // ID_Lieu and Vente are read from the animal row even though they are declared
            // under other table headings above, so the animal table must have these columns too.
            animal.setID_Lieu(res.getInt(res.getColumnIndex(ID_Lieu)))
            animal.setFamille(res.getString(res.getColumnIndex(Famille)))
            animal.setDernier_evt_repro(res.getInt(res.getColumnIndex(Dernier_evt_repro)))
            animal.setStatut(res.getInt(res.getColumnIndex(Statut)))
            animal.setDate_next(res.getString(res.getColumnIndex(Date_next)))
            // Parente is read as a floating-point value, while the other number fields are read as
            // integers.
            animal.setParente(res.getDouble(res.getColumnIndex(Parente)))
            animal.setVente(res.getInt(res.getColumnIndex(Vente)))
            animal.setMort(res.getInt(res.getColumnIndex(Mort)))
            list.add(animal)
        }
        res.close()
        db.close()
        return list
    }
}
