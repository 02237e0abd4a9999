package com.dordatro.hearth.core.model

/** Pantry item. */
data class PantryItem(
    val id: String,
    val name: String,
    val unit: String,
    val qty: Double = 1.0,
    val aisle: Aisle = Aisle.Other,
    val inStock: Boolean = true,
    val isStaple: Boolean = false,
)
