/*
 * Checks Matching, which decides whether a pantry covers each recipe ingredient. matchRecipe
 * counts have and missing ingredients and picks a MatchTier. matchAll drops archived recipes and
 * orders the rest. The one pantry mixes the cases: salt is out of stock but a staple, garlic and
 * eggs are in stock, and onion is out of stock.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.MatchTier
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.Recipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchingTest {
    private val pantry = listOf(
        PantryItem("p1", "salt", "g", inStock = false, isStaple = true),
        PantryItem("p2", "garlic", "clove", inStock = true),
        PantryItem("p3", "onion", "", inStock = false),
        PantryItem("p4", "eggs", "", inStock = true),
    )

    /**
     * Builds a recipe whose ingredient ids are the recipe id plus the index, each with quantity 1
     * and no unit.
     */
    private fun recipe(id: String, vararg names: String, archived: Boolean = false) = Recipe(
        id = id, title = id, createdAt = 0, updatedAt = 0, isArchived = archived,
        ingredients = names.mapIndexed { i, n -> Ingredient("$id-$i", n, 1.0, "") },
    )

    @Test
    fun tiersCountMissingIngredients() {
        // "Salt" matches the pantry's "salt" despite the capital. It counts as on hand because
        // salt is a staple, even though it is out of stock. Water is absent from the pantry yet
        // still counts, which gives 3 of 3 and tier NOW.
        val now = Matching.matchRecipe(recipe("now", "Salt", "garlic", "water"), pantry)
        // Salt is on hand, while onion (out of stock) and leek (unknown) are missing. Two missing
        // still gives CLOSE, and they are listed in recipe order.
        val close = Matching.matchRecipe(recipe("close", "salt", "onion", "leek"), pantry)
        // Only garlic is on hand and three ingredients are missing, which gives STRETCH.
        val stretch = Matching.matchRecipe(recipe("stretch", "saffron", "tofu", "kale", "garlic"), pantry)

        assertEquals(MatchTier.NOW to 3, now.tier to now.have)
        assertEquals(MatchTier.CLOSE, close.tier)
        assertEquals(listOf("onion", "leek"), close.missing.map { it.name })
        assertEquals(MatchTier.STRETCH to 1, stretch.tier to stretch.have)
    }

    @Test
    fun aNameInsideAnotherWordIsNotOnHand() {
        val peppercorns = listOf(PantryItem("p5", "peppercorns", "", inStock = true))
        // "corn" sits inside "peppercorns" but is not a whole word there, so it does not match.
        // "sea salt" does match because "salt" appears as a whole word.
        assertFalse(Matching.haveIngredient(Ingredient("i1", "corn", 1.0, ""), peppercorns))
        assertTrue(Matching.haveIngredient(Ingredient("i2", "sea salt", 1.0, ""), pantry))
    }

    @Test
    fun matchAllDropsArchivedAndSortsByTierThenShareOnHand() {
        // Tier sets the main order. Within CLOSE, closeHigh holds 3 of 4 (garlic, eggs, salt) and
        // closeLow holds 1 of 3, so the larger share comes first. The archived recipe never
        // appears, even though it could be made now.
        val recipes = listOf(
            recipe("stretch", "saffron", "tofu", "kale"),
            recipe("closeLow", "saffron", "tofu", "garlic"),
            recipe("archived", "garlic", archived = true),
            recipe("closeHigh", "saffron", "garlic", "eggs", "salt"),
            recipe("now", "garlic"),
        )
        assertEquals(
            listOf("now", "closeHigh", "closeLow", "stretch"),
            Matching.matchAll(recipes, pantry).map { it.recipe.id },
        )
    }
}
