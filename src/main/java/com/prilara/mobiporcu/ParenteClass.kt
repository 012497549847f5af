/*
 * Serializable mutable record tying an NID to NID_Verrat and WkID_Verrat, with integer Taux and
 * Actif fields.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class ParenteClass  : Serializable{

    var NID  : String? = null
    var Taux : Int = 0
    var Actif : Int = 0

    var NID_Verrat : String? = null
    var WkID_Verrat : String? = null


    }
