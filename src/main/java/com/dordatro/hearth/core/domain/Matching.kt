/*
 * Decides which recipes can be cooked from the pantry. Names are normalized and then compared by
 * exact match, whole-word containment, then shared tokens. Recipes are tiered by missing count and
 * ranked.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.MatchTier
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.RecipeMatch

/**
 * Fuzzy pantry matching.
 */
object Matching {
    // Things that count as already on hand
    private val ALWAYS_HAVE = setOf("water", "ice", "hot water")

    /**
     * Lowercases, turns non-alphanumeric runs into spaces, drops filler words, then collapses
     * spaces; "Fresh Basil-Leaves" becomes "basil leaves".
     */
    fun normName(s: String): String =
        s.lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\b(the|fresh|dried|ground|canned|unsalted|large|small)\\b"), " ")
            .replace(Regex("\\s+"), " ").trim()

    /**
     * Keeps words over two letters and trims a plural s, so "eggs" becomes "egg" while "gas" and
     * "glass" stay.
     */
    private fun tokens(s: String): List<String> =
        normName(s).split(" ").filter { it.length > 2 }
            .map { if (it.endsWith("s") && it.length > 3 && !it.endsWith("ss")) it.dropLast(1) else it }

    /** True if two ingredient names plausibly refer to the same thing. */
    fun namesOverlap(a: String, b: String): Boolean {
        val na = normName(a); val nb = normName(b)
        if (na.isEmpty() || nb.isEmpty()) return false
        if (na == nb) return true
        // Whole-word substring check: "salt" overlaps "sea salt", "corn" not "peppercorns".
        if (" $na ".contains(" $nb ") || " $nb ".contains(" $na ")) return true
        // Shared-token fallback: "red onions" and "onion" both yield the token "onion".
        val ta = tokens(a).toSet(); val tb = tokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return false
        return tb.any { ta.contains(it) }
    }

    fun haveIngredient(ing: Ingredient, pantry: List<PantryItem>): Boolean {
        // Normalized names such as "Hot Water" count as on hand without any pantry item.
        if (normName(ing.name) in ALWAYS_HAVE) return true
        return pantry.any { (it.inStock || it.isStaple) && namesOverlap(ing.name, it.name) }
    }

    fun matchRecipe(recipe: Recipe, pantry: List<PantryItem>): RecipeMatch {
        val missing = mutableListOf<Ingredient>()
        var have = 0
        for (ing in recipe.ingredients) {
            if (haveIngredient(ing, pantry)) have++ else missing.add(ing)
        }
        // Flooring at 1 keeps matchAll's have/total ratio finite for a recipe with no ingredients.
        val total = recipe.ingredients.size.coerceAtLeast(1)
        val tier = when (missing.size) {
            0 -> MatchTier.NOW; 1, 2 -> MatchTier.CLOSE; else -> MatchTier.STRETCH
        }
        return RecipeMatch(recipe, have, total, missing, tier)
    }

    fun matchAll(recipes: List<Recipe>, pantry: List<PantryItem>): List<RecipeMatch> {
        val rank = mapOf(MatchTier.NOW to 0, MatchTier.CLOSE to 1, MatchTier.STRETCH to 2)
        // Archived recipes are skipped; sorting is by tier, then by a higher share on hand, so 4/5
        // comes before 3/5.
        return recipes
            .filter { !it.isArchived }
            .map { matchRecipe(it, pantry) }
            .sortedWith(compareBy({ rank.getValue(it.tier) }, { -(it.have.toDouble() / it.total) }))
    }
}
