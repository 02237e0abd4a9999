/*
 * Checks HearthRepository against the app's real Room database under Robolectric. Each test
 * hydrates a fresh repository, and a second repository hydrated over the same database shows what
 * the first persisted. hydrateOver stores a chosen recipe list under the recipes key, as an
 * earlier run would have. This shows how hydration merges stored recipes with the seed: missing
 * seeds are appended, unedited seeds are refreshed with user flags kept, edited ones are kept, and
 * salmon gets the keto tag. The last test checks the week key across a year boundary.
 */
package com.dordatro.hearth.core.data

import androidx.test.core.app.ApplicationProvider
import com.dordatro.hearth.HearthApp
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.UnitSystem
import com.google.gson.Gson
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HearthRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<HearthApp>()
    private val db = app.container.database
    private val gson = Gson()

    /**
     * runBlocking waits for hydrate to return, so state.value is loaded when the repository is
     * handed back.
     */
    private fun hydrated() = HearthRepository(app, db).also { runBlocking { it.hydrate() } }

    private fun storedRecipes(): List<Recipe> =
        gson.fromJson(runBlocking { db.kv().get("recipes") }!!.value, RecipeListToken().type)

    /** Stores [recipes] (built from the seed) as a previous run would have, then hydrates a new repository. */
    private fun hydrateOver(build: (Map<String, Recipe>) -> List<Recipe>): List<Recipe> {
        // The seed comes from a first hydrate on a store with no recipes row, so it holds the
        // built-in recipes keyed by id.
        val seed = hydrated().state.value.recipes.associateBy { it.id }
        runBlocking { db.kv().put(KvEntity("recipes", gson.toJson(build(seed)))) }
        return hydrated().state.value.recipes
    }

    @Test
    fun firstHydrateSeedsRecipesAndPantryAndStoresThem() {
        val s = hydrated().state.value
        // The ids must appear in exactly this seed order.
        assertEquals(listOf("sheet-pan-salmon", "chickpea-curry", "pancakes", "oat-porridge", "egg-fried-rice"), s.recipes.map { it.id })
        assertEquals(10, s.pantry.size)
        assertEquals(s.recipes, storedRecipes())
        val pantryRow = runBlocking { db.kv().get("pantry") }!!.value
        assertEquals(s.pantry, gson.fromJson(pantryRow, PantryItemListToken().type))
    }

    @Test
    fun aSecondRepositoryRestoresWhatTheFirstPersisted() {
        val first = hydrated()
        runBlocking {
            first.completeOnboarding(UnitSystem.METRIC)
            first.toggleFavorite("oat-porridge")
            first.addManualItem("foil")
            first.assignPlan(2, MealSlot.DINNER, "chickpea-curry", 2)
        }
        val was = first.state.value

        val s = hydrated().state.value
        assertTrue(s.onboarded)
        assertEquals(UnitSystem.METRIC, s.settings.units)
        assertEquals(was.recipes, s.recipes)
        assertTrue(s.recipes.first { it.id == "oat-porridge" }.isFavorite)
        assertEquals(was.plan, s.plan)
        // The shopping list must hold the manual foil item and at least one item that is not
        // manual, derived from the plan.
        assertTrue(s.plan.isNotEmpty() && s.shopping.any { it.name == "foil" } && s.shopping.any { !it.manual })
        assertEquals(was.shopping, s.shopping)
    }

    @Test
    fun deletingEveryRecipeKeepsTheStoredPantry() {
        val first = hydrated()
        runBlocking {
            first.addPantry("saffron")
            // Every recipe is deleted, yet the stored pantry, with the added saffron, must come
            // back unchanged.
            first.state.value.recipes.forEach { first.deleteRecipe(it.id) }
        }
        assertEquals(first.state.value.pantry, hydrated().state.value.pantry)
    }

    @Test
    fun missingSeedRecipesAreAddedAfterStoredOnes() {
        val mine = Recipe(id = "mine", title = "Mine", createdAt = 5, updatedAt = 6)
        val recipes = hydrateOver { seed -> listOf(mine, seed.getValue("pancakes")) }
        // The stored recipes keep their order, the missing seeds follow in seed order, and the
        // merged list is written back.
        assertEquals(listOf("mine", "pancakes", "sheet-pan-salmon", "chickpea-curry", "oat-porridge", "egg-fried-rice"), recipes.map { it.id })
        assertEquals(recipes, storedRecipes())
    }

    @Test
    fun uneditedSeedCopyIsRefreshedKeepingUserFlags() {
        lateinit var seedPancakes: Recipe
        val recipes = hydrateOver { seed ->
            seedPancakes = seed.getValue("pancakes")
            // updatedAt stays as in the seed, while the edited case below bumps it. So here the
            // stored steps and notes give way to the seed's, and only isFavorite and isArchived
            // survive.
            listOf(seedPancakes.copy(steps = seedPancakes.steps.take(1), notes = "old", isFavorite = false, isArchived = true))
        }
        assertEquals(seedPancakes.copy(isFavorite = false, isArchived = true), recipes.first { it.id == "pancakes" })
    }

    @Test
    fun editedSeedCopyIsKept() {
        lateinit var edited: Recipe
        val recipes = hydrateOver { seed ->
            val curry = seed.getValue("chickpea-curry")
            // An updatedAt later than createdAt marks the recipe as edited, so the cut steps and
            // the notes are kept.
            edited = curry.copy(updatedAt = curry.createdAt + 1, steps = curry.steps.take(1), notes = "mine")
            listOf(edited)
        }
        assertEquals(edited, recipes.first { it.id == "chickpea-curry" })
    }

    @Test
    fun storedSalmonWithoutKetoGetsTheTag() {
        val recipes = hydrateOver { seed ->
            val salmon = seed.getValue("sheet-pan-salmon")
            // Although the recipe is marked as edited, keto is still appended after the existing
            // tag, and the tagged list is stored too.
            listOf(salmon.copy(updatedAt = salmon.createdAt + 1, dietTags = listOf("gluten-free")))
        }
        assertEquals(listOf("gluten-free", "keto"), recipes.first { it.id == "sheet-pan-salmon" }.dietTags)
        assertEquals(listOf("gluten-free", "keto"), storedRecipes().first { it.id == "sheet-pan-salmon" }.dietTags)
    }

    @Test
    fun aWeekAcrossNewYearKeepsOneKeyApartFromLastYearsWeek() {
        fun week(y: Int, m: Int, d: Int) = HearthRepository.currentWeek(GregorianCalendar(y, m, d))
        // The last days of one December and the first days of the next January fall in one week
        // and share a key. The same calendar position a year earlier gets a different key.
        assertEquals(week(2026, Calendar.DECEMBER, 29), week(2027, Calendar.JANUARY, 2))
        assertNotEquals(week(2026, Calendar.JANUARY, 1), week(2026, Calendar.DECEMBER, 29))
    }
}
