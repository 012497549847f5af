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

    // The same fields under the Java-style setter form that callers use
    @JvmName("Agree_set") fun setAgree(v: Int) { Agree = v }
    @JvmName("Al1_set") fun setAl1(v: Int) { Al1 = v }
    @JvmName("Al2_set") fun setAl2(v: Int) { Al2 = v }
    @JvmName("Al3_set") fun setAl3(v: Int) { Al3 = v }
    @JvmName("Al4_set") fun setAl4(v: Int) { Al4 = v }
    @JvmName("Al5_set") fun setAl5(v: Int) { Al5 = v }
    @JvmName("Al6_set") fun setAl6(v: Int) { Al6 = v }
    @JvmName("Al7_set") fun setAl7(v: Int) { Al7 = v }
    @JvmName("Al8_set") fun setAl8(v: Int) { Al8 = v }
    @JvmName("Aliment_commerce_set") fun setAliment_commerce(v: String?) { Aliment_commerce = v }
    @JvmName("Automatique_set") fun setAutomatique(v: Int) { Automatique = v }
    @JvmName("Camion_vide_set") fun setCamion_vide(v: Int) { Camion_vide = v }
    @JvmName("Code_acheteur_set") fun setCode_acheteur(v: String?) { Code_acheteur = v }
    @JvmName("Commentaire_set") fun setCommentaire(v: String?) { Commentaire = v }
    @JvmName("Date_evt_set") fun setDate_evt(v: String?) { Date_evt = v }
    @JvmName("Date_evt_ts_set") fun setDate_evt_ts(v: Long?) { Date_evt_ts = v }
    @JvmName("Date_repas_set") fun setDate_repas(v: String?) { Date_repas = v }
    @JvmName("EID_set") fun setEID(v: String?) { EID = v }
    @JvmName("EID_Old_set") fun setEID_Old(v: String?) { EID_Old = v }
    @JvmName("Echantillon_set") fun setEchantillon(v: String?) { Echantillon = v }
    @JvmName("Echographie_set") fun setEchographie(v: String?) { Echographie = v }
    @JvmName("Expert_set") fun setExpert(v: String?) { Expert = v }
    @JvmName("Heure_evt_set") fun setHeure_evt(v: String?) { Heure_evt = v }
    @JvmName("Heure_repas_set") fun setHeure_repas(v: String?) { Heure_repas = v }
    @JvmName("Histo_saillie_set") fun setHisto_saillie(v: String?) { Histo_saillie = v }
    @JvmName("ID_Abattoir_set") fun setID_Abattoir(v: Int) { ID_Abattoir = v }
    @JvmName("ID_Lieu_set") fun setID_Lieu(v: Int) { ID_Lieu = v }
    @JvmName("ID_Type_evt_set") fun setID_Type_evt(v: Int) { ID_Type_evt = v }
    @JvmName("Immat_set") fun setImmat(v: String?) { Immat = v }
    @JvmName("Medicament_set") fun setMedicament(v: Int) { Medicament = v }
    @JvmName("NID_set") fun setNID(v: String?) { NID = v }
    @JvmName("NID_Porcelet_adopte_set") fun setNID_Porcelet_adopte(v: String?) { NID_Porcelet_adopte = v }
    @JvmName("NID_Verrat_set") fun setNID_Verrat(v: String?) { NID_Verrat = v }
    @JvmName("Nb_animaux_set") fun setNb_animaux(v: Int) { Nb_animaux = v }
    @JvmName("Nb_morts_set") fun setNb_morts(v: Int) { Nb_morts = v }
    @JvmName("Nb_sevres_set") fun setNb_sevres(v: Int) { Nb_sevres = v }
    @JvmName("Non_AOP_set") fun setNon_AOP(v: Int) { Non_AOP = v }
    @JvmName("Poids_set") fun setPoids(v: Int) { Poids = v }
    @JvmName("Rien_declarer_set") fun setRien_declarer(v: Int) { Rien_declarer = v }
    @JvmName("Sel_arriere_set") fun setSel_arriere(v: Int) { Sel_arriere = v }
    @JvmName("Sel_capi_set") fun setSel_capi(v: Int) { Sel_capi = v }
    @JvmName("Sel_ceinture_set") fun setSel_ceinture(v: Int) { Sel_ceinture = v }
    @JvmName("Sel_daretu_set") fun setSel_daretu(v: Int) { Sel_daretu = v }
    @JvmName("Sel_davanti_set") fun setSel_davanti(v: Int) { Sel_davanti = v }
    @JvmName("Sel_fil_set") fun setSel_fil(v: Int) { Sel_fil = v }
    @JvmName("Sel_flanc_set") fun setSel_flanc(v: Int) { Sel_flanc = v }
    @JvmName("Sel_oreilles_set") fun setSel_oreilles(v: Int) { Sel_oreilles = v }
    @JvmName("Sel_pattes_set") fun setSel_pattes(v: Int) { Sel_pattes = v }
    @JvmName("Sel_pendines_set") fun setSel_pendines(v: Int) { Sel_pendines = v }
    @JvmName("Sel_robe_set") fun setSel_robe(v: String?) { Sel_robe = v }
    @JvmName("Sel_taches_set") fun setSel_taches(v: Int) { Sel_taches = v }
    @JvmName("Sel_tete_set") fun setSel_tete(v: Int) { Sel_tete = v }
    @JvmName("Sel_tetines_set") fun setSel_tetines(v: Int) { Sel_tetines = v }
    @JvmName("Sel_ventre_set") fun setSel_ventre(v: Int) { Sel_ventre = v }
    @JvmName("Standard_set") fun setStandard(v: String?) { Standard = v }
    @JvmName("Trs_agrement_set") fun setTrs_agrement(v: String?) { Trs_agrement = v }
    @JvmName("Trs_chauffeur_set") fun setTrs_chauffeur(v: String?) { Trs_chauffeur = v }
    @JvmName("Trs_nom_set") fun setTrs_nom(v: String?) { Trs_nom = v }
    @JvmName("Vente_set") fun setVente(v: Int) { Vente = v }
}
