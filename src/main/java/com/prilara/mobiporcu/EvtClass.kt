/*
 * Holds one event record as a plain mutable object that can be serialized, with shared fields
 * first and then groups of type-specific fields, each group headed by its own comment. Every Int
 * starts at 0 and every String at null, so a new instance reads as empty until its fields are set.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class EvtClass: Serializable {
    var ID_Type_evt: Int = 0
    var To_update: Int = 0

    var EID: String? = null
    var NID: String? = null
    var EID_Old: String? = null
    var NID_Verrat: String? = null
    var Medicament: Int = 0

    var Automatique: Int = 0
    var Date_evt: String? = null
    var Heure_evt: String? = null
    var Nb_animaux: Int = 0
    var ID_Lieu: Int = 0

    var Standard: String? = null
    var Commentaire: String? = null
    var Poids: Int = 0

    //Specifics fields
    //Probleme
    var Sel_oreilles: Int = 0
    var Sel_capi: Int = 0
    var Sel_flanc: Int = 0
    var Sel_pattes: Int = 0
    var Sel_ceinture: Int = 0
    var Sel_pendines: Int = 0
    var Sel_tetines: Int = 0
    var Sel_davanti: Int = 0

    var Sel_daretu: Int = 0
    var Sel_taches: Int = 0
    var Sel_fil: Int = 0
    var Sel_tete: Int = 0
    var Sel_arriere: Int = 0
    var Sel_ventre: Int = 0
    /**
     * Sel_robe is the only String among the Sel_ fields; the others are all Int.
     */
    var Sel_robe: String? = null

    //Abattage
    var Rien_declarer: Int = 0
    var Non_AOP: Int = 0
    var Camion_vide: Int = 0
    var Aliment_commerce: String? = null
    var Echantillon: String? = null

    //Abattoir
    var ID_Abattoir: Int = 0
    var Code_acheteur: String? = null
    var Expert: String? = null
    var Immat: String? = null
    var Trs_nom: String? = null
    var Trs_chauffeur: String? = null
    var Trs_agrement: String? = null

    //Mises bas
    var Nb_sevres: Int = 0
    var Date_repas: String? = null
    var Heure_repas: String? = null
    var NID_Porcelet_adopte: String? = null
    var Nb_morts: Int = 0
    var Vente: Int = 0

    //Saillie
    var Agree: Int = 0
    var Histo_saillie: String? = null
    var Echographie: String? = null

    /**
     * Unlike the nullable Strings, this nullable Long starts at 0 rather than null, so a null
     * check alone does not show whether it was set.
     */
    var Date_evt_ts: Long? = 0

    //Aliment
    var Al1: Int = 0
    var Al2: Int = 0
    var Al3: Int = 0
    var Al4: Int = 0
    var Al5: Int = 0
    var Al6: Int = 0
    var Al7: Int = 0
    var Al8: Int = 0
}
