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

    // The same fields under the Java-style getter and setter forms that callers use
    @JvmName("DN_get") fun getDN() = DN
    @JvmName("Date_next_get") fun getDate_next() = Date_next
    @JvmName("Dernier_evt_repro_get") fun getDernier_evt_repro() = Dernier_evt_repro
    @JvmName("EID_get") fun getEID() = EID
    @JvmName("Famille_get") fun getFamille() = Famille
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
