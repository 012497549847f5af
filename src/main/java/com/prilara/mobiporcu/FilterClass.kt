/*
 * Holds seven independent Boolean switches that all start false, kept in a Serializable object so
 * they can be stored and passed as one value.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class FilterClass: Serializable {
    var verrat: Boolean = false
    var verracon: Boolean = false
    var porcelet: Boolean = false
    var croissance: Boolean = false
    var finition: Boolean = false
    var cochette: Boolean = false
    var truie: Boolean = false
}
