/*
 * Pairs a recipe with its have and total counts, the missing ingredients and a MatchTier.
 */
package com.dordatro.hearth.core.model

data class RecipeMatch(
    val recipe: Recipe,
    val have: Int,
    val total: Int,
    val missing: List<Ingredient>,
    val tier: MatchTier,
)
