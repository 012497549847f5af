/*
 * Gson target for a synchronisation payload; each nullable list binds to the JSON key named in its
 * annotation.
 */
package com.prilara.mobiporcu

import com.google.gson.annotations.SerializedName

data class SynchroClass (

    @SerializedName("animals")
    var animals: List<AnimalClass>? = null,

    @SerializedName("evts")
    var evts: List<EvtClass>? = null,

    @SerializedName("formules")
    var formules: List<FormuleClass>? = null)
