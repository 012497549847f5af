/*
 * Serializable, fully mutable record of one animal; every field starts as null or zero, so an
 * instance can be filled in piecemeal and passed between components as one object.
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
}
