/*
 * Checks RecipeParser. parse turns pasted text or an HTML page into a Recipe, splitting out the
 * title, ingredient quantities and units, and steps with timers taken from durations in the text.
 * clone copies a recipe under a title that is not taken yet, with fresh ids. The fixtures are
 * literal text; parse results are read through .recipe.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecipeParserTest {

    @Test
    fun pastedTextIsSplitIntoTitleIngredientsAndTimedSteps() {
        val r = RecipeParser.parse(
            """
            Weeknight Soup

            Ingredients
            1½ cups flour
            250g sugar
            2 cloves garlic
            1 lemon

            Steps
            1. Mix everything.
            2. Simmer 10 minutes.
            3. Rest 5 minutes.
            4. Cool 4 minutes.
            """.trimIndent(),
        ).recipe

        assertEquals("Weeknight Soup", r.title)
        // "1½" becomes 1.5, plural units such as cups and cloves become singular, "250g" is split
        // into a number and a unit, and a count with no unit gets an empty unit.
        assertEquals(
            listOf(Triple(1.5, "cup", "flour"), Triple(250.0, "g", "sugar"), Triple(2.0, "clove", "garlic"), Triple(1.0, "", "lemon")),
            r.ingredients.map { Triple(it.qty, it.unit, it.name) },
        )
        assertEquals(listOf("Mix everything.", "Simmer 10 minutes.", "Rest 5 minutes.", "Cool 4 minutes."), r.steps.map { it.text })
        // Minute durations in a step become seconds: 10 → 600, 5 → 300 and 4 → 240. A step with no
        // duration has a null timer.
        assertEquals(listOf(null, 600, 300, 240), r.steps.map { it.timerSec })
        // Only timers of five minutes or more advance on their own.
        assertEquals(listOf(false, true, true, false), r.steps.map { it.isAutoAdvance })
    }

    @Test
    fun stepWordLinesAreKeptAsSteps() {
        // With no Steps heading, lines that start with "Step N" still end the ingredient list.
        // Each one becomes a step with its text kept whole, prefix included.
        val r = RecipeParser.parse("Toast\n\nIngredients\n2 slices bread\nStep 1 Toast the bread.\nStep 2 Butter it.").recipe
        assertEquals(listOf("bread"), r.ingredients.map { it.name })
        assertEquals(listOf("Step 1 Toast the bread.", "Step 2 Butter it."), r.steps.map { it.text })
    }

    @Test
    fun jsonLdRecipeWinsOverPageText() {
        // The Recipe node sits inside @graph and has @type written as an array. Its HowToSection
        // is flattened into its HowToSteps in order, ahead of the top-level step. The page's own
        // rice list and Stir step are ignored.
        val html = """
            <script type="application/ld+json">{"@context":"https://schema.org","@graph":[
              {"@type":"WebPage","name":"Some blog"},
              {"@type":["Recipe"],"name":"Tomato Pasta","recipeIngredient":["200 g pasta","2 tomatoes"],
               "recipeInstructions":[
                 {"@type":"HowToSection","name":"Sauce","itemListElement":[
                   {"@type":"HowToStep","text":"Chop the tomatoes."},{"@type":"HowToStep","text":"Cook 5 minutes."}]},
                 {"@type":"HowToStep","text":"Boil the pasta."}]}]}</script>
            <h1>My story</h1><p>Ingredients</p><ul><li>1 cup rice</li></ul><p>Method</p><ol><li>Stir.</li></ol>
        """.trimIndent()

        // The URL passed in becomes sourceUrl, and pages imported this way go into the "Imported"
        // folder.
        val r = RecipeParser.parse(html, "https://example.com/pasta").recipe

        assertEquals("Tomato Pasta", r.title)
        assertEquals(listOf("pasta", "tomatoes"), r.ingredients.map { it.name })
        assertEquals(listOf("Chop the tomatoes.", "Cook 5 minutes.", "Boil the pasta."), r.steps.map { it.text })
        assertEquals("https://example.com/pasta", r.sourceUrl)
        assertEquals("Imported", r.folder)
    }

    @Test
    fun sampleParses() {
        val r = RecipeParser.parse(RecipeParser.SAMPLE).recipe
        assertEquals("Lemon Garlic Chickpeas", r.title)
        assertEquals(6, r.ingredients.size)
        assertEquals(4, r.steps.size)
        assertEquals(10, r.cookTimeMin)
    }

    /**
     * The step lists its ingredient ids in reverse order, plus one id, "elsewhere", that belongs
     * to no ingredient of the recipe.
     */
    private val soup = Recipe(
        id = "soup", title = "Soup", createdAt = 1, updatedAt = 1, isFavorite = true,
        ingredients = listOf(Ingredient("soup-a", "leek", 1.0, ""), Ingredient("soup-b", "stock", 1.0, "l")),
        steps = listOf(Step("soup-s1", 0, "Cook.", ingredientIds = listOf("soup-b", "soup-a", "elsewhere"))),
    )

    @Test
    fun cloneGetsFreeCopyTitle() {
        // The copy takes the first free title from "Copy of X", "Copy of X (2)", "Copy of X (3)"
        // and so on, checked against the existing titles passed in.
        assertEquals("Copy of Soup", RecipeParser.clone(soup, listOf("Soup")).title)
        assertEquals("Copy of Soup (2)", RecipeParser.clone(soup, listOf("Copy of Soup")).title)
        assertEquals("Copy of Soup (3)", RecipeParser.clone(soup, listOf("Copy of Soup", "Copy of Soup (2)")).title)
        // A title that already starts with "Copy of" gets no second prefix when it is free.
        assertEquals("Copy of Soup", RecipeParser.clone(soup.copy(title = "Copy of Soup"), emptyList()).title)
    }

    @Test
    fun cloneGetsNewIdsWithStepReferencesRemapped() {
        val c = RecipeParser.clone(soup, emptyList())

        assertTrue(c.id != soup.id)
        assertTrue(c.ingredients.none { i -> soup.ingredients.any { it.id == i.id } })
        assertTrue(c.steps.single().id != soup.steps.single().id)
        // Step references follow the new ingredient ids in their original order. An id that
        // matches no ingredient is kept unchanged.
        assertEquals(listOf(c.ingredients[1].id, c.ingredients[0].id, "elsewhere"), c.steps.single().ingredientIds)
        // The copy does not inherit the favorite flag.
        assertFalse(c.isFavorite)
    }
}
