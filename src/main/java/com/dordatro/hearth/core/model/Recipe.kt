/*
 * Holds one recipe's content and metadata as an immutable value, so changes are made through copy.
 */
package com.dordatro.hearth.core.model

/**
 * Only id, title, createdAt and updatedAt lack defaults, so a bare recipe is filed in "Mine" with
 * 20 cook minutes, 10 prep minutes and 4 servings.
 */
data class Recipe(
    val id: String,
    val title: String,
    val sourceUrl: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val folder: String = "Mine",
    val isFavorite: Boolean = false,
    val isArchived: Boolean = false,
    val cookTimeMin: Int = 20,
    val prepTimeMin: Int = 10,
    val defaultServings: Int = 4,
    val cuisine: String = "",
    val dietTags: List<String> = emptyList(),
    val costEstimate: Double? = null,
    val steps: List<Step> = emptyList(),
    val ingredients: List<Ingredient> = emptyList(),
    val notes: String = "",
    val nutrition: String? = null,
)
