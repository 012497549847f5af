package com.prilara.mobiporcu

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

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

    fun alertTable(newColumn: String) {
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
                userInfo.user = res.getString(res.getColumnIndex(USER))
                userInfo.user_code = res.getString(res.getColumnIndex(USER_CODE))
                userInfo.user_pwd = res.getString(res.getColumnIndex(USER_PWD))
                userInfo.last_dbts = res.getString(res.getColumnIndex(LAST_DBTS))
                userInfo.mac_baton = res.getString(res.getColumnIndex(MAC_BATON))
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
                                userInfo.user = cursor.getString(cursor.getColumnIndex(USER))
                                userInfo.user_code =
                                    cursor.getString(cursor.getColumnIndex(USER_CODE))
                                userInfo.user_pwd =cursor.getString(cursor.getColumnIndex(USER_PWD))
                                userInfo.last_dbts =cursor.getString(cursor.getColumnIndex(LAST_DBTS))
                                userInfo.mac_baton =cursor.getString(cursor.getColumnIndex(MAC_BATON))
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
        return db.delete(USER_TABLE, "ID = ?", arrayOf(id))
    }




}
