/*
 * Deletes a recipe through the repository, then resets the caller's confirmation flag and opens
 * the recipes route.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe

/** Deletes the recipe and returns to the library. */
internal suspend fun deleteRecipeAndExit(
    repository: HearthRepository,
    recipe: Recipe,
    nav: NavHostController,
    confirmDelete: MutableState<Boolean>,
) {
    repository.deleteRecipe(recipe.id)
    // Reset only after deletion returns; a thrown failure leaves it true.
    confirmDelete.value = false
    nav.navigate("recipes")
}
