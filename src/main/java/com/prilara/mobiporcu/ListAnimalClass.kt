/*
 * A Serializable wrapper around an ArrayList of AnimalClass that starts empty.
 */
package com.prilara.mobiporcu

import java.io.Serializable

class ListAnimalClass: Serializable {
    var list: ArrayList<AnimalClass> = ArrayList()
}
