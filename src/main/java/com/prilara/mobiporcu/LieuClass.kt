/*
 * Holds a location record whose nullable numbers start non-null: Nb_porcelets at -1, the others at
 * zero.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class LieuClass: Serializable {
    var ID_Lieu: Int = 0
    var Nom: String? = null
    var Inao: String? = null
    var Nb_porcelets: Int? = -1
    var Utilisable: Int? = 0
    var Surface: Double? = 0.0

    var Total: Int? = 0

    // The same field under the Java-style forms that callers use
    @JvmName("ID_Lieu_set") fun setID_Lieu(v: Int) { ID_Lieu = v }
    @JvmName("ID_Lieu_get") fun getID_Lieu() = ID_Lieu
}
