/*
 * Holds a Formule name with eight Al Int values and To_update; all numbers start at zero and the
 * name at null.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class FormuleClass: Serializable {
    var Formule: String? = null

    var Al1: Int = 0
    var Al2: Int = 0
    var Al3: Int = 0
    var Al4: Int = 0
    var Al5: Int = 0
    var Al6: Int = 0
    var Al7: Int = 0
    var Al8: Int = 0

    var To_update: Int = 0
}
