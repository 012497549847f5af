/*
 * Reads and updates a local SQLite store of animals and their dated events through the standard
 * Android SQLiteOpenHelper. The companion object holds the table and column names, and each query
 * below builds its SQL text from them. updateEvent finds one event by animal, event type and date
 * and overwrites the columns given to it. getEventsGrouped returns the 20 most recent (date, type,
 * count) groups of events. getAnimalsByDateAndType takes one of those date and type pairs and
 * loads the matching animals, so the two reads are meant to be used one after the other.
 */
package com.prilara.mobiporcu

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList

//SQLITE table creation
class DatabaseHandler(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * These strings are put straight into the SQL text below, so changing a value changes which
     * table or column every query uses, and the values must match the real schema.
     */
    companion object {

        //----------------------------------tables variables----------------------------------//
        //Main properties
        val DATABASE_NAME = "LDV"

        //table user
        val USER_TABLE = "user"
        val USER = "USER"
        val USER_CODE = "USER_CODE"
        val USER_PWD = "USER_PWD"
        val LAST_DBTS = "LAST_DBTS"
        val MAC_BATON = "MAC_BATON"
        val EID_AGREMENT = "EID_AGREMENT"

        //table animal
        val ANIMAL_TABLE = "animal_set"
        /**
         * NID is the key that links the tables: the join in getAnimalsByDateAndType matches animal
         * rows to event rows on it, and updateEvent uses it to find an event.
         */
        val NID = "NID" // identifiant longevity généré
        val EID = "EID" // identifiant mobiporcu port saisi
        val WkID = "WkID" // identifiant transport
        val Sexe = "Sexe" // M ou F
        val Type = "Type" // S ou R
        val DN = "DN" // date de naissance
        val Mort = "Mort" // pourquoi le porc est mort.
        val NID_Pere = "NID_Pere"
        val NID_Mere = "NID_Mere"
        val NID_Mere_Adoptive = "NID_Mere_Adoptive"
        val Famille = "Famille"
        val Dernier_evt_repro = "dernier_evt_repro" // que s'est il passé pour le type repro et la date pour montrer la date sur id_porcu
        val Statut = "Statut"
        val Date_next = "Date_next"
        val Parente = "Parente"
        val TO_UPDATE = "TO_UPDATE" // à O ou 1 suivant besoin copier d'un appareil à l'autre


        //table events
        val EVT_TABLE = "evenement"

        //identifiants
        val ID_Type_evt = "ID_Type_evt"
        /**
         * Dates are stored as text. The sort in getEventsGrouped cuts them by character position,
         * so they must have a two-digit day, a separator, a two-digit month, a separator and then
         * the year.
         */
        val Date_evt = "Date_evt"

        //main properties
        val Nb_sevres = "Nb_sevres"
        val EID_Old = "EID_Old"
        val Poids = "Poids"
        val Nb_animaux = "Nb_animaux"
        val Nb_morts = "Nb_morts"
        val Medicament = "Medicament"
        val Immat = "Immat"
        val Date_repas = "Date_repas"
        val Heure_repas = "Heure_repas"
        val Camion_vide = "Camion_vide"
        val Code_acheteur = "Code_acheteur"
        val Trs_nom = "Trs_nom"
        val Trs_chauffeur = "Trs_chauffeur"
        val Trs_agrement = "Trs_agrement"
        val NID_Porcelet_adopte = "NID_Porcelet_adopte"
        val Histo_saillie = "Histo_saillie"
        val ID_Abattoir = "ID_Abattoir"
        val Commentaire = "Commentaire"
        val Heure_evt = "Heure_evt"
        val Aliment_commerce = "Aliment_commerce"
        val Echographie = "Echographie"
        //Porc noir normand
        val Rien_declarer = "Rien_declarer"
        val Non_AOP = "Non_AOP"
        //Selection
        val Agree = "Agree"
        val Sel_tetines = "Sel_tetines"
        val Sel_robe = "Sel_robe"
        val Sel_pendines = "Sel_pendines"
        val Sel_oreilles = "Sel_oreilles"
        val Sel_ceinture = "Sel_ceinture"
        val Sel_pattes = "Sel_pattes"
        var Sel_fil = "Sel_fil"
        var Sel_tete = "Sel_tete"
        var Sel_taches = "Sel_taches"
        var Sel_flanc = "Sel_flanc"
        var Sel_ventre = "Sel_ventre"
        var Sel_arriere = "Sel_arriere"
        var Sel_capi = "Sel_capi"
        var Sel_daretu = "Sel_daretu"
        var Sel_davanti = "Sel_davanti"
        // Vente
        var Vente = "Vente"
        var Expert = "Expert"
        var Standard = "Standard"
        var Echantillon = "Echantillon"
        var Automatique = "Automatique"
        val Date_evt_ts = "Date_evt_ts"


        //table buon et plaque
        val BOUCLE_TABLE = "buon"
        //NID
        val Num_plaque = "Num_plaque" // l'emplacement sur la plaque de la boucle

        //table lieu
        val LIEU_TABLE = "lieu"
        val Nom = "Nom"
        val ID_Lieu = "ID_Lieu"
        val Inao = "Inao"
        val Nb_porcelets = "Nb_porcelets" // Max de porcelets autorisés dans le lieu
        val Utilisable = "Utilisable" // utilisé pourquoi faire synthèse par loge ou par salle
        val Surface = "Surface"

        //table formule
        val FORMULE_TABLE = "formule"
        val Formule = "Formule"
        //ID_Lieu
        //Date_evt_ts

        //table parente
        val PARENTE_TABLE = "parente"
        val NID_Verrat = "NID_Verrat"
        val WkID_Verrat = "WkID_Verrat"
        val Taux = "Taux"
        val Actif = "Actif"
    }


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
            // ID_Lieu, Vente and Mort are read from the animal row even though they are declared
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
}//Fin classe DataBaseHandler
