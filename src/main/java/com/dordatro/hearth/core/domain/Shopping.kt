/*
 * Builds a shopping list from meal-plan slots, recipes, pantry stock and user-supplied items, then
 * groups it by aisle. buildShoppingList folds each slot's recipe ingredients into an
 * insertion-ordered map keyed by mergeKey. It then copies checked state from matching extras and
 * appends manual extras whose keys were never generated.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.AISLE_ORDER
import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.ShoppingItem

object Shopping {

    /** Merge key: normalized ingredient name + unit. Different units stay separate. */
    fun mergeKey(name: String, unit: String) = "${Matching.normName(name)}|${unit.trim().lowercase()}"

    /**
     * Build the shopping list: aggregate ingredients across meal-plan slots (rescaled to the slot's
     * servings), deduped by name+unit, minus pantry-stocked items if [skipPantry]; then append
     * manual items (merged by key, or as standalone extras).
     */
    fun buildShoppingList(
        slots: List<PlanSlot>,
        recipes: List<Recipe>,
        pantry: List<PantryItem>,
        skipPantry: Boolean,
        extras: List<ShoppingItem>,
    ): List<ShoppingItem> {
        // Slots whose recipeId matches no recipe are skipped silently.
        val byId = recipes.associateBy { it.id }
        // Insertion order keeps items in the order their ingredients first appear across slots.
        val generated = LinkedHashMap<String, ShoppingItem>()
        slots.forEach { slot ->
            val recipe = byId[slot.recipeId] ?: return@forEach
            recipe.ingredients.forEach { ing ->
                if (skipPantry && pantry.any { (it.inStock || it.isStaple) && Matching.namesOverlap(it.name, ing.name) }) return@forEach
                val qty = CookMath.rescaleQty(ing.qty, recipe.defaultServings, slot.servings)
                val key = mergeKey(ing.name, ing.unit)
                val existing = generated[key]
                // For example, flour in grams needing 2 in one slot and 3 in another becomes one
                // item of 5, and a repeated recipe id is listed once.
                generated[key] = if (existing != null) {
                    existing.copy(qty = existing.qty + qty,
                        sourceRecipeIds = if (recipe.id in existing.sourceRecipeIds) existing.sourceRecipeIds else existing.sourceRecipeIds + recipe.id)
                } else {
                    // The id is derived from the key, so the same ingredient gets the same id on
                    // every rebuild.
                    ShoppingItem(id = "shop-$key", name = ing.name, unit = ing.unit, qty = qty, aisle = ing.aisle,
                        sourceRecipeIds = listOf(recipe.id))
                }
            }
        }
        val result = generated.values.map { item ->
            val key = mergeKey(item.name, item.unit)
            // Only the checked flag comes from the first matching extra; its quantity and other
            // fields are ignored.
            if (key in extras.map { mergeKey(it.name, it.unit) }.toSet()) {
                val e = extras.firstOrNull { mergeKey(it.name, it.unit) == key }
                if (e != null) item.copy(checked = e.checked) else item
            } else item
        }.toMutableList()
        // Non-manual extras are dropped, as are manual ones already merged into a generated item.
        extras.forEach { e -> if (e.manual && !generated.containsKey(mergeKey(e.name, e.unit))) result.add(e) }
        return result
    }

    /** Items grouped by aisle, in [AISLE_ORDER], omitting empty aisles. */
    fun groupByAisle(items: List<ShoppingItem>): List<Pair<Aisle, List<ShoppingItem>>> =
        AISLE_ORDER.mapNotNull { aisle ->
            val group = items.filter { it.aisle == aisle }
            if (group.isEmpty()) null else aisle to group
        }
}
