/*
 * Immutable list entry; id, name, unit, qty and aisle are required, the rest defaulted.
 */
package com.dordatro.hearth.core.model

data class ShoppingItem(
    val id: String,
    val name: String,
    val unit: String,
    val qty: Double,
    val aisle: Aisle,
    val checked: Boolean = false,
    val sourceRecipeIds: List<String> = emptyList(),
    val manual: Boolean = false,
)
