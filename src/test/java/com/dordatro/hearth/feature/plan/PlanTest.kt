/*
 * Covers the week plan and its shopping list: assigning a recipe to a cell fills the list,
 * clearing the cell empties it, and the list screen groups items, ticks them, takes new items and
 * marks everything bought. The second test seeds the plan directly through assignPlan on the
 * repository, so it starts on the list screen with known items.
 */
package com.dordatro.hearth.feature.plan

import com.dordatro.hearth.appRule
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.has
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.type
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun assignFilteredRecipeRebuildsTheListAndClearEmptiesIt() {
        rule.onboard()
        rule.tap("Plan")
        // The first + is the Monday breakfast cell.
        rule.tap("+")
        rule.waitFor("Assign Mon breakfast")
        // The Vegan chip filters the picker, hiding Sheet-Pan Salmon.
        rule.tap("Vegan")
        rule.waitFor("Maple Banana Porridge")
        assertFalse(rule.has("Sheet-Pan Salmon"))
        rule.tap("Maple Banana Porridge")
        // The list comes from the plan; salt is a pantry staple and is skipped.
        rule.waitState { s -> s.plan.size == 1 && s.shopping.map { it.name } == listOf("rolled oats", "water", "banana", "maple syrup", "cinnamon") }
        // Tapping the filled cell opens its options, among them Clear slot.
        rule.tap("Maple Banana Porridge")
        rule.tap("Clear slot")
        rule.waitState { s -> s.plan.isEmpty() && s.shopping.isEmpty() }
        rule.tap("Shopping list")
        // An empty plan shows the empty-list hint.
        rule.waitFor("Plan a few meals and this list writes itself.")
    }

    @Test
    fun shoppingListGroupsTicksAddsAndMarksAllBought() {
        rule.onboard()
        // Day 0 is Monday; porridge for two gives five items to buy.
        runBlocking { rule.repo.assignPlan(0, MealSlot.BREAKFAST, "oat-porridge", 2) }
        rule.tap("Plan")
        rule.tap("Shopping list")
        rule.waitFor("Auto-merged · 5 left")
        rule.waitFor("PRODUCE")
        rule.waitFor("SPICES")
        // Ticking banana lowers the count left by one.
        rule.tap("banana", substring = true)
        rule.waitFor("Auto-merged · 4 left")
        rule.type("Add an item", "coffee")
        rule.tap("Add")
        rule.waitFor("Auto-merged · 5 left")
        rule.waitFor("coffee", substring = true)
        // Mark bought ticks everything still left.
        rule.tap("Mark bought")
        rule.waitFor("Auto-merged · 0 left")
    }
}
