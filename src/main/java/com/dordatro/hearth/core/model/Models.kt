/*
 * Fixes display orderings for aisles, meals and weekdays, and resolves an appearance preference to
 * a dark-mode flag.
 */
package com.dordatro.hearth.core.model

/** Stable aisle ordering. */
val AISLE_ORDER = listOf(
    Aisle.Produce, Aisle.Dairy, Aisle.Meat, Aisle.Bakery,
    Aisle.Provisions, Aisle.Spices, Aisle.Frozen, Aisle.Other,
)

/**
 * Follows enum declaration order.
 */
val MEALS = MealSlot.entries
val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** Resolve appearance given system-dark preference. */
fun Appearance.isDark(systemDark: Boolean): Boolean =
    when (this) {
        Appearance.LIGHT -> false
        Appearance.DARK -> true
        // Only SYSTEM depends on the passed flag.
        Appearance.SYSTEM -> systemDark
    }
