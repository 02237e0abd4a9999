/*
 * Checks Shopping.buildShoppingList, which scales each planned recipe from its default servings to
 * the slot's servings and merges the same name and unit across recipes. It can drop what the
 * pantry covers and folds in existing items. groupByAisle is checked separately. Every test builds
 * from the same two plan slots, two recipes and pantry.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.ShoppingItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShoppingTest {
    /**
     * Crepes default to 2 servings and are planned for 4, so their quantities double.
     */
    private val crepes = Recipe(
        id = "crepes", title = "Crepes", createdAt = 0, updatedAt = 0, defaultServings = 2,
        ingredients = listOf(
            Ingredient("c1", "flour", 100.0, "g", Aisle.Provisions),
            Ingredient("c2", "milk", 200.0, "ml", Aisle.Dairy),
            Ingredient("c3", "salt", 1.0, "tsp", Aisle.Spices),
        ),
    )
    /**
     * Bread defaults to 4 servings and is planned for 2, so its quantities halve. It lists flour
     * twice, in different units and capitalisations.
     */
    private val bread = Recipe(
        id = "bread", title = "Bread", createdAt = 0, updatedAt = 0, defaultServings = 4,
        ingredients = listOf(
            Ingredient("b1", "Flour", 200.0, "g", Aisle.Provisions),
            Ingredient("b2", "flour", 1.0, "cup", Aisle.Provisions),
            Ingredient("b3", "tomato", 2.0, "", Aisle.Produce),
        ),
    )
    private val slots = listOf(
        PlanSlot("s1", 1, 2025, 0, MealSlot.DINNER, "crepes", servings = 4),
        PlanSlot("s2", 1, 2025, 1, MealSlot.DINNER, "bread", servings = 2),
    )
    private val pantry = listOf(
        PantryItem("p1", "salt", "g", inStock = false, isStaple = true),
        PantryItem("p2", "milk", "ml", inStock = true),
        PantryItem("p3", "tomato", "", inStock = false),
    )

    private fun build(skipPantry: Boolean, extras: List<ShoppingItem> = emptyList()) =
        Shopping.buildShoppingList(slots, listOf(crepes, bread), pantry, skipPantry, extras)

    @Test
    fun rescalesToSlotServingsAndMergesByNameAndUnit() {
        // Flour in grams is 100×2 + 200×0.5 = 300, with "Flour" and "flour" merged under "flour".
        // Flour in cups stays a separate line at 1×0.5 = 0.5. Milk is 200×2 = 400, salt is 1×2 = 2
        // tsp and tomato is 2×0.5 = 1.
        val list = build(skipPantry = false).associate { "${it.name}|${it.unit}" to it.qty }
        assertEquals(
            mapOf("flour|g" to 300.0, "milk|ml" to 400.0, "salt|tsp" to 2.0, "flour|cup" to 0.5, "tomato|" to 1.0),
            list,
        )
        // The merged flour line lists its source recipes in slot order.
        assertEquals(listOf("crepes", "bread"), build(false).first { it.unit == "g" }.sourceRecipeIds)
    }

    @Test
    fun pantryStockAndStaplesAreSkippedOnlyWhenAsked() {
        // Skipping removes milk, which is in stock, and salt, which is a staple even though it is
        // out of stock. Tomato is out of stock and no staple, so it stays.
        assertEquals(listOf("flour", "flour", "tomato"), build(skipPantry = true).map { it.name })
        assertTrue(build(skipPantry = false).map { it.name }.containsAll(listOf("salt", "milk")))
    }

    @Test
    fun manualExtrasAreKeptAndCheckedFlagsCarryOver() {
        // foil is a manual extra. The manual "Tomato" is already bought. basil was generated
        // earlier and is not manual.
        val foil = ShoppingItem("m1", "foil", "", 1.0, Aisle.Other, manual = true)
        val tomatoBought = ShoppingItem("m2", "Tomato", "", 1.0, Aisle.Other, checked = true, manual = true)
        val staleGenerated = ShoppingItem("g1", "basil", "", 1.0, Aisle.Produce)

        val list = build(skipPantry = true, extras = listOf(foil, tomatoBought, staleGenerated))

        // foil is kept and placed after the generated items. basil is dropped because it is not
        // manual. The manual Tomato adds no line of its own.
        assertEquals(listOf("flour", "flour", "tomato", "foil"), list.map { it.name })
        // Its checked flag carries over to the generated tomato, matched by name whatever the
        // letter case.
        assertTrue(list.first { it.name == "tomato" }.checked)
    }

    @Test
    fun groupByAisleFollowsAisleOrderAndSkipsEmptyAisles() {
        // Makes one item per aisle, with the aisle's name as both id and name.
        fun item(a: Aisle) = ShoppingItem(a.name, a.name, "", 1.0, a)
        val groups = Shopping.groupByAisle(listOf(Aisle.Other, Aisle.Provisions, Aisle.Meat, Aisle.Produce, Aisle.Other).map(::item))
        // Groups come out as Produce, Meat, Provisions, Other whatever the input order. Aisles
        // with no items get no group.
        assertEquals(listOf(Aisle.Produce, Aisle.Meat, Aisle.Provisions, Aisle.Other), groups.map { it.first })
        // The two Other items share one group.
        assertEquals(2, groups.last().second.size)
    }
}
