/*
 * Serializable, fully mutable record of one animal; every field but ID_Lieu starts as null or zero,
 * so an instance can be filled in piecemeal and passed between components as one object.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class AnimalClass: Serializable {
    var EID: String? = null
    var NID: String? = null
    var DN: String? = null
    var NID_Mere: String? = null
    var NID_Pere: String? = null
    var Famille: String? = null
    var Type: String? = null
    var Sexe: String? = null
    var Mort: Int = 0
    var Statut: Int = 0
    var Vente: Int = 0
    var Dernier_evt_repro: Int = 0
    var Date_next: String? = null
    var To_update: Int = 0
    /**
     * Starts at -1, unlike the other integer fields, which start at 0.
     */
    var ID_Lieu: Int = -1
    var WkID: String? = null
    var NID_Mere_Adoptive: String? = null
    var Parente: Double? = 0.0

    // The same fields under the other forms that callers use: Java-style setters and getters, lower-case names
    @JvmName("DN_get") fun getDN() = DN
    @JvmName("Date_next_get") fun getDate_next() = Date_next
    @JvmName("Dernier_evt_repro_get") fun getDernier_evt_repro() = Dernier_evt_repro
    @JvmName("EID_get") fun getEID() = EID
    @JvmName("Famille_get") fun getFamille() = Famille
    @JvmName("ID_Lieu_get") fun getID_Lieu() = ID_Lieu
    @JvmName("Mort_get") fun getMort() = Mort
    @JvmName("NID_get") fun getNID() = NID
    @JvmName("NID_Mere_get") fun getNID_Mere() = NID_Mere
    @JvmName("NID_Mere_Adoptive_get") fun getNID_Mere_Adoptive() = NID_Mere_Adoptive
    @JvmName("NID_Pere_get") fun getNID_Pere() = NID_Pere
    @JvmName("Parente_get") fun getParente() = Parente
    @JvmName("Sexe_get") fun getSexe() = Sexe
    @JvmName("Statut_get") fun getStatut() = Statut
    @JvmName("Type_get") fun getType() = Type
    @JvmName("Vente_get") fun getVente() = Vente
    @JvmName("WkID_get") fun getWkID() = WkID
    var dN: String? @JvmName("dN_") get() = DN; @JvmName("dN_") set(v) { DN = v }
    var date_next: String? @JvmName("date_next_") get() = Date_next; @JvmName("date_next_") set(v) { Date_next = v }
    var dernier_evt_repro: Int @JvmName("dernier_evt_repro_") get() = Dernier_evt_repro; @JvmName("dernier_evt_repro_") set(v) { Dernier_evt_repro = v }
    var dn: String? @JvmName("dn_") get() = DN; @JvmName("dn_") set(v) { DN = v }
    var eID: String? @JvmName("eID_") get() = EID; @JvmName("eID_") set(v) { EID = v }
    var eid: String? @JvmName("eid_") get() = EID; @JvmName("eid_") set(v) { EID = v }
    var famille: String? @JvmName("famille_") get() = Famille; @JvmName("famille_") set(v) { Famille = v }
    var iD_Lieu: Int @JvmName("iD_Lieu_") get() = ID_Lieu; @JvmName("iD_Lieu_") set(v) { ID_Lieu = v }
    var id_Lieu: Int @JvmName("id_Lieu_") get() = ID_Lieu; @JvmName("id_Lieu_") set(v) { ID_Lieu = v }
    var mort: Int @JvmName("mort_") get() = Mort; @JvmName("mort_") set(v) { Mort = v }
    var nID: String? @JvmName("nID_") get() = NID; @JvmName("nID_") set(v) { NID = v }
    var nID_Mere: String? @JvmName("nID_Mere_") get() = NID_Mere; @JvmName("nID_Mere_") set(v) { NID_Mere = v }
    var nID_Mere_Adoptive: String? @JvmName("nID_Mere_Adoptive_") get() = NID_Mere_Adoptive; @JvmName("nID_Mere_Adoptive_") set(v) { NID_Mere_Adoptive = v }
    var nID_Pere: String? @JvmName("nID_Pere_") get() = NID_Pere; @JvmName("nID_Pere_") set(v) { NID_Pere = v }
    var nid: String? @JvmName("nid_") get() = NID; @JvmName("nid_") set(v) { NID = v }
    var nid_Mere: String? @JvmName("nid_Mere_") get() = NID_Mere; @JvmName("nid_Mere_") set(v) { NID_Mere = v }
    var nid_Pere: String? @JvmName("nid_Pere_") get() = NID_Pere; @JvmName("nid_Pere_") set(v) { NID_Pere = v }
    var parente: Double? @JvmName("parente_") get() = Parente; @JvmName("parente_") set(v) { Parente = v }
    var sexe: String? @JvmName("sexe_") get() = Sexe; @JvmName("sexe_") set(v) { Sexe = v }
    var statut: Int @JvmName("statut_") get() = Statut; @JvmName("statut_") set(v) { Statut = v }
    var type: String? @JvmName("type_") get() = Type; @JvmName("type_") set(v) { Type = v }
    var vente: Int @JvmName("vente_") get() = Vente; @JvmName("vente_") set(v) { Vente = v }
    var wkID: String? @JvmName("wkID_") get() = WkID; @JvmName("wkID_") set(v) { WkID = v }
    @JvmName("DN_set") fun setDN(v: String?) { DN = v }
    @JvmName("Date_next_set") fun setDate_next(v: String?) { Date_next = v }
    @JvmName("Dernier_evt_repro_set") fun setDernier_evt_repro(v: Int) { Dernier_evt_repro = v }
    @JvmName("EID_set") fun setEID(v: String?) { EID = v }
    @JvmName("Famille_set") fun setFamille(v: String?) { Famille = v }
    @JvmName("ID_Lieu_set") fun setID_Lieu(v: Int) { ID_Lieu = v }
    @JvmName("Mort_set") fun setMort(v: Int) { Mort = v }
    @JvmName("NID_set") fun setNID(v: String?) { NID = v }
    @JvmName("NID_Mere_set") fun setNID_Mere(v: String?) { NID_Mere = v }
    @JvmName("NID_Mere_Adoptive_set") fun setNID_Mere_Adoptive(v: String?) { NID_Mere_Adoptive = v }
    @JvmName("NID_Pere_set") fun setNID_Pere(v: String?) { NID_Pere = v }
    @JvmName("Parente_set") fun setParente(v: Double?) { Parente = v }
    @JvmName("Sexe_set") fun setSexe(v: String?) { Sexe = v }
    @JvmName("Statut_set") fun setStatut(v: Int) { Statut = v }
    @JvmName("Type_set") fun setType(v: String?) { Type = v }
    @JvmName("Vente_set") fun setVente(v: Int) { Vente = v }
    @JvmName("WkID_set") fun setWkID(v: String?) { WkID = v }
}
