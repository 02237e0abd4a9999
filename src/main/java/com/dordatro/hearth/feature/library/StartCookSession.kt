package com.dordatro.hearth.feature.library

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe

/** Starts a cook session at the chosen servings, then opens cook mode. */
internal suspend fun startCookSession(
    repository: HearthRepository,
    recipe: Recipe,
    nav: NavHostController,
    servings: MutableIntState,
) {
    // Servings are read once, so later state changes don't affect this session.
    repository.startCook(recipe.id, servings.intValue)
    // Cook mode opens only after the start call returns without throwing.
    nav.navigate("cook/${recipe.id}")
}
