/*
 * Holds the combined outcome of a synchronisation as one immutable value.
 */
package com.prilara.mobiporcu

class MbprcuModel {

    /**
     * As a data class, its equality and copy cover every list, both alert lists and the user.
     */
    data class SynchroResult(
        val animals : List<AnimalClass>,
        val evts : List<EvtClass>,
        val boucles: List<BoucleClass>,
        val lieux : List<LieuClass>,
        val parente : List<ParenteClass>,
        val formules : List<FormuleClass>,
        val alertes : List<String>,
        val alertes_wbprc : List<String>,
        val user : User
        )



}
