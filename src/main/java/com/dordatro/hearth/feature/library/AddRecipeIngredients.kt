package com.dordatro.hearth.feature.library

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe

/** Adds every ingredient of the recipe as a manual item, one after another. */
internal suspend fun addRecipeIngredients(recipe: Recipe, repository: HearthRepository) {
    // Each add finishes before the next starts; if one throws, the remaining ingredients aren't
    // added.
    recipe.ingredients.forEach { repository.addManualItem(it.name) }
}
