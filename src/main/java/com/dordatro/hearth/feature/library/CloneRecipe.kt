package com.dordatro.hearth.feature.library

import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe

/** Duplicates a recipe and navigates to the new copy, if one was made. */
internal suspend fun cloneRecipe(
    repository: HearthRepository,
    recipe: Recipe,
    nav: NavHostController,
) {
    // A null result skips navigation; otherwise the returned value becomes the route.
    repository.cloneRecipe(recipe.id)?.let { nav.navigate("recipes/$it") }
}
