package com.dordatro.hearth.core.model

/** Meal-plan slots. */
enum class MealSlot { BREAKFAST, LUNCH, DINNER, SIDES }
