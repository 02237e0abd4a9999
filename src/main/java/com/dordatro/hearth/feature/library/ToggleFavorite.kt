/*
 * Flips a recipe's favorite flag by passing only its id to the repository's toggle call.
 */
package com.dordatro.hearth.feature.library

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe

/** Toggles a recipe's favorite flag. */
internal suspend fun toggleFavorite(repository: HearthRepository, recipe: Recipe) {
    repository.toggleFavorite(recipe.id)
}
