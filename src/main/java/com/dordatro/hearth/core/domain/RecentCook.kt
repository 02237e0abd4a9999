/*
 * Pairs a recipe id with a Long at value for recent cooks.
 */
package com.dordatro.hearth.core.domain

data class RecentCook(val recipeId: String, val at: Long)
