/*
 * Pairs an integer id with a medicament name, both set by the constructor.
 */
package com.prilara.mobiporcu

class MedicamentClass {
    constructor(id:Int , medicament: String ) {
        this.id = id
        this.medicament = medicament
    }
    var id : Int = 0

    var medicament: String
}
