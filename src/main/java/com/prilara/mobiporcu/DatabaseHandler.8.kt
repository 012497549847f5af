/*
 * Rewrites one row of the EVENEMENTS table, either keeping the event's date or moving it to a new
 * one. Both update methods follow the same path: they parse the event date in
 * day/month/four-digit-year form, copy every argument into a ContentValues under its column name,
 * and store the parsed instant in milliseconds. They then update the single row matched by NID,
 * event type and date. The companion constants are the shared column names for both the values and
 * the WHERE clause. ParseException from a malformed date escapes before any row is touched,
 * because parsing comes first.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gets its connections from SQLiteOpenHelper.writableDatabase and writes only to the EVENEMENTS
 * table, one event row per call.
 */
class DatabaseHandler : SQLiteOpenHelper {

    //ACCES à Sqlite

    companion object {

        //EVENEMENTS
        private val EVT_TABLE = "EVENEMENTS"
        /**
         * Column names serve both as ContentValues keys and inside the WHERE text, so each string
         * must match the table's real column exactly or SQLite rejects the update.
         */
        private val ID_Type_evt = "ID_Type_evt"
        private val Date_evt = "Date_evt"
        private val Nb_sevres = "Nb_sevres"
        private val ID_Lieu = "ID_Lieu"
        private val NID_Verrat = "NID_Verrat"
        private val Poids = "Poids"
        private val Date_repas = "Date_repas"
        private val Heure_repas = "Heure_repas"
        private val Heure_evt = "Heure_evt"
        private val Nb_animaux = "Nb_animaux"
        private val Medicament = "Medicament"
        private val Immat = "Immat"
        private val Camion_vide = "Camion_vide"
        private val Code_acheteur = "Code_acheteur"
        private val Trs_nom = "Trs_nom"
        private val Trs_chauffeur = "Trs_chauffeur"
        private val Trs_agrement = "Trs_agrement"
        private val NID_Porcelet_adopte = "NID_Porcelet_adopte"
        private val Histo_saillie = "Histo_saillie"
        /**
         * Holds the event date as epoch milliseconds taken from Date.time, next to the text form
         * kept in Date_evt.
         */
        private val Date_evt_ts = "Date_evt_ts"
        private val Aliment_commerce = "Aliment_commerce"
        private val Nb_morts = "Nb_morts"
        private val ID_Abattoir = "ID_Abattoir"
        private val Echographie = "Echographie"
        private val Rien_declarer = "Rien_declarer"
        private val Non_AOP = "Non_AOP"
        private val Agree = "Agree"
        private val Sel_tetines = "Sel_tetines"
        private val Sel_robe = "Sel_robe"
        private val Sel_pendines = "Sel_pendines"
        private val Sel_oreilles = "Sel_oreilles"
        private val Sel_ceinture = "Sel_ceinture"
        private val Sel_pattes = "Sel_pattes"
        private val Sel_fil = "Sel_fil"
        private val Sel_tete = "Sel_tete"
        private val Sel_taches = "Sel_taches"
        private val Sel_flanc = "Sel_flanc"
        private val Sel_ventre = "Sel_ventre"
        private val Sel_arriere = "Sel_arriere"
        private val Sel_capi = "Sel_capi"
        private val Sel_daretu = "Sel_daretu"
        private val Sel_davanti = "Sel_davanti"
        private val Vente = "Vente"
        private val Expert = "Expert"
        private val Standard = "Standard"
        private val Echantillon = "Echantillon"
        private val Automatique = "Automatique"
        private val Commentaire = "Commentaire"
        /**
         * Receives the caller's to_update flag as given; neither method computes or checks it.
         */
        private val TO_UPDATE = "TO_UPDATE"
        /**
         * NID, ID_Type_evt and Date_evt together form the lookup key in both update methods, so an
         * event can only be found if all three match the stored row.
         */
        private val NID = "NID"
        private val EID = "EID"
        private val EID_Old = "EID_Old"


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

}
