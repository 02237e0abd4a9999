package com.dordatro.hearth.feature.library

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Ingredient

/** Adds a single ingredient, prefixed with the shown text, as a manual item. */
internal suspend fun addIngredientItem(
    repository: HearthRepository,
    shown: String,
    ingredient: Ingredient,
) {
    // Joined by one space, so "2 cups" and "flour" give "2 cups flour".
    repository.addManualItem("$shown ${ingredient.name}")
}
