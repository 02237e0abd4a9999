package com.dordatro.hearth.core.model

/** Ingredient line. */
data class Ingredient(
    val id: String,
    val name: String,
    val qty: Double,
    val unit: String,
    val aisle: Aisle = Aisle.Other,
    val perStep: Int? = null,
    val substitutes: List<String> = emptyList(),
)
