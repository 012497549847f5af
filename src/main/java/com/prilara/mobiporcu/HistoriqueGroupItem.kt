/*
 * An immutable date, type id and count, compared by value.
 */
package com.prilara.mobiporcu

data class HistoriqueGroupItem(
    val date: String,
    val typeId: Int,
    val count: Int
)
