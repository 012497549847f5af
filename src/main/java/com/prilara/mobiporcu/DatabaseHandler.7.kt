/*
 * Stores farm event records in a single SQLite table and reads them back. insertEvt turns one
 * event's fields into a row. getEvtData maps a cursor row into an EvtClass, and the list methods
 * use it to collect every row or only the rows whose TO_UPDATE flag is 1. setUpdatedEvts rewrites
 * those flagged rows with the flag cleared, and getNbrOfEvtChanges counts them. Every method
 * depends on the companion's column-name strings, so those must be assigned before any call.
 * Methods that open their own database close it, while a database passed in by the caller is left
 * open.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * SQLiteOpenHelper subclass, so writableDatabase and readableDatabase give the connections that
 * every method below uses.
 */
class DatabaseHandler : SQLiteOpenHelper
{
    // Column names shared by every instance. Because they are lateinit, reading one before it has
    // been assigned throws UninitializedPropertyAccessException, and the first query or
    // ContentValues.put will fail.
    companion object
    {
        // Table and column names are assigned elsewhere in the class
        private lateinit var NID: String
        private lateinit var EID: String
        private lateinit var TO_UPDATE: String
        private lateinit var EVT_TABLE: String
        private lateinit var ID_Type_evt: String
        private lateinit var Date_evt: String
        private lateinit var Nb_sevres: String
        private lateinit var EID_Old: String
        private lateinit var Poids: String
        private lateinit var Nb_animaux: String
        private lateinit var Nb_morts: String
        private lateinit var Medicament: String
        private lateinit var Immat: String
        private lateinit var Date_repas: String
        private lateinit var Heure_repas: String
        private lateinit var Camion_vide: String
        private lateinit var Code_acheteur: String
        private lateinit var Trs_nom: String
        private lateinit var Trs_chauffeur: String
        private lateinit var Trs_agrement: String
        private lateinit var NID_Porcelet_adopte: String
        private lateinit var Histo_saillie: String
        private lateinit var ID_Abattoir: String
        private lateinit var Commentaire: String
        private lateinit var Heure_evt: String
        private lateinit var Aliment_commerce: String
        private lateinit var Echographie: String
        private lateinit var Rien_declarer: String
        private lateinit var Non_AOP: String
        private lateinit var Agree: String
        private lateinit var Sel_tetines: String
        private lateinit var Sel_robe: String
        private lateinit var Sel_pendines: String
        private lateinit var Sel_oreilles: String
        private lateinit var Sel_ceinture: String
        private lateinit var Sel_pattes: String
        private lateinit var Sel_fil: String
        private lateinit var Sel_tete: String
        private lateinit var Sel_taches: String
        private lateinit var Sel_flanc: String
        private lateinit var Sel_ventre: String
        private lateinit var Sel_arriere: String
        private lateinit var Sel_capi: String
        private lateinit var Sel_daretu: String
        private lateinit var Sel_davanti: String
        private lateinit var Vente: String
        private lateinit var Expert: String
        private lateinit var Standard: String
        private lateinit var Echantillon: String
        private lateinit var Automatique: String
        private lateinit var Date_evt_ts: String
        private lateinit var ID_Lieu: String
        private lateinit var NID_Verrat: String
    }


    // Writes one event row with about sixty positional parameters, so callers must pass them in
    // exactly this order. Nullable strings that are null are stored as SQL NULL. Nothing is
    // returned, and the row id or failure result of insert is discarded.
    fun insertEvt(nid : String, eid : String?, id_type_evt : Int, date_evt : String, eid_old : String?, nb_sevres : Int,
                  id_lieu : Int, al1 : Int, al2 : Int, al3 : Int, al4 : Int, al5 : Int, al6 : Int, al7 : Int,
                  al8 : Int, poids : Int, nb_animaux : Int, medicament : Int, nid_verrat : String?, nid_porcelet_adopte : String?,
                  immat : String?, date_repas : String?, heure_repas : String?, camion_vide : Int, code_acheteur : String?,
                  trs_nom : String?, trs_chauffeur : String?, trs_agrement : String?, histo_saillie : String?, heure_evt : String?,
                  aliment_commerce : String?, nb_morts : Int, id_abattoir : Int, echographie : String?, rien_declarer : Int,
                  non_aop : Int, agree : Int, sel_tetines : Int, sel_robe : String?, sel_pendines : Int, sel_oreilles : Int,
                  sel_ceinture : Int, sel_pattes : Int, sel_fil : Int, sel_tete : Int, sel_taches : Int, sel_flanc : Int,
                  sel_ventre : Int, sel_arriere : Int, sel_capi : Int, sel_daretu : Int, sel_davanti : Int, vente : Int, expert : String?,
                  standard : String?, echantillon : String?, automatique : Int, commentaire : String, to_update : Int, db : SQLiteDatabase?)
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
    // Columns 0 to 50 are read by position, so this depends on the table's column order.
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
            cv.put(Poids, res.getInt(13))
            cv.put(Nb_animaux, res.getInt(14))
            cv.put(Medicament, res.getInt(15))
            cv.put(NID_Verrat, res.getString(16))
            cv.put(NID_Porcelet_adopte, res.getString(17))
            cv.put(Immat, res.getString(18))
            cv.put(Date_repas, res.getString(19))
            cv.put(Heure_repas, res.getString(20))
            cv.put(Camion_vide, res.getString(21))
            cv.put(Code_acheteur, res.getString(22))
            cv.put(Trs_nom, res.getString(23))
            cv.put(Trs_chauffeur, res.getString(24))
            cv.put(Trs_agrement, res.getString(25))
            cv.put(Histo_saillie, res.getString(26))
            cv.put(Heure_evt, res.getString(27))
            cv.put(Aliment_commerce, res.getString(28))
            cv.put(Nb_morts, res.getInt(29))
            cv.put(ID_Abattoir, res.getInt(30))
            cv.put(Echographie, res.getString(31))
            cv.put(Rien_declarer, res.getInt(32))
            cv.put(Non_AOP, res.getInt(33))
            cv.put(Agree, res.getInt(34))
            cv.put(Sel_tetines, res.getInt(35))
            cv.put(Sel_robe, res.getString(36))
            cv.put(Sel_pendines, res.getInt(37))
            cv.put(Sel_oreilles, res.getInt(38))
            cv.put(Sel_ceinture, res.getInt(39))
            cv.put(Sel_pattes, res.getInt(40))
            cv.put(Sel_fil, res.getInt(41))
            cv.put(Sel_tete, res.getInt(42))
            cv.put(Sel_taches, res.getInt(43))
            cv.put(Sel_flanc, res.getInt(44))
            cv.put(Sel_ventre, res.getInt(45))
            cv.put(Sel_arriere, res.getInt(46))
            cv.put(Sel_capi, res.getInt(47))
            cv.put(Sel_daretu, res.getInt(48))
            cv.put(Sel_davanti, res.getInt(49))
            cv.put(Vente, res.getInt(50))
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
}
