/*
 * Serializable mutable pair of an NID string and an integer Num_plaque.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class BoucleClass: Serializable {
    var NID: String? = null
    var Num_plaque: Int = 0

    // The same field under the Java-style forms that callers use
    @JvmName("NID_get") fun getNID() = NID
}
