/*
 * Places one recipe, with a serving count, at a week, year, day and meal slot.
 */
package com.dordatro.hearth.core.model

data class PlanSlot(
    val id: String,
    val week: Int,
    val year: Int,
    val day: Int,
    val meal: MealSlot,
    val recipeId: String,
    val servings: Int,
)
