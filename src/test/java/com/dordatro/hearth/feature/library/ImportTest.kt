/*
 * Drives the recipe import screen end to end in the running app under Robolectric, checking both
 * what the screen shows and the repository's importDraft and recipes. openImport walks from
 * onboarding to the Recipes tab's add action and waits for the Import screen, so every test starts
 * there with the five starting recipes in the library. Each test then feeds the paste field some
 * text, a blank, a local web address, a new blank recipe or the built-in sample, and follows the
 * draft through review to Save or Discard.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dordatro.hearth.AppRule
import com.dordatro.hearth.appRule
import com.dordatro.hearth.has
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.tapIcon
import com.dordatro.hearth.type
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The text the paste field shows before anything is typed; type uses it to find that field.
 */
private const val PASTE = "https://…  or recipe text, or ingredient lines"

private fun AppRule.openImport() {
    onboard()
    tap("Recipes")
    tapIcon("Add recipe")
    waitFor("Import")
}

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun pastedTextParsesIntoTheReview() {
        rule.openImport()
        // Blank lines separate the title, ingredient and step sections; the assertion below
        // expects only the names "bread" and "tomato", with the amounts split off.
        rule.type(PASTE, "Tomato Toast\n\nIngredients\n2 slices bread\n1 tomato\n\nSteps\n1. Toast the bread 3 minutes.\n2. Top with tomato.")
        rule.tap("Parse")
        rule.waitFor("Review import")
        rule.waitFor("Tomato Toast")
        assertEquals(listOf("bread", "tomato"), rule.repo.state.value.importDraft!!.recipe.ingredients.map { it.name })
    }

    @Test
    fun sampleLoadsAndWhitespaceDoesNothing() {
        rule.openImport()
        // Whitespace only: Parse must leave importDraft null and must not open the review.
        rule.type(PASTE, "   \n  ")
        rule.tap("Parse")
        assertNull(rule.repo.state.value.importDraft)
        assertFalse(rule.has("Review import"))
        rule.tap("Load a sample recipe")
        rule.waitFor("Review import")
        rule.waitFor("Lemon Garlic Chickpeas")
    }

    @Test
    fun pageAddressIsFetchedAndItsErrorShown() {
        val page = """<html><script type="application/ld+json">{"@type":"Recipe","name":"Fetched Stew",
            "recipeIngredient":["1 onion","2 carrots"],"recipeInstructions":["Chop.","Simmer 20 minutes."]}</script></html>"""
        // Port 0 lets the OS pick a free port, read back from server.address, so runs never clash;
        // the server lives only inside the try and is stopped in finally.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The page carries its recipe as a JSON-LD block; the content length is sent as the
            // byte count before the body is written.
            createContext("/stew") { ex -> page.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            // A length of -1 sends the 404 with no body.
            createContext("/gone") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            rule.openImport()
            rule.type(PASTE, "$base/gone")
            rule.tap("Parse")
            rule.waitFor("That page returned 404. Try pasting the recipe text instead.")
            // The field now holds the failing address, so that text locates it for the
            // replacement.
            rule.type("$base/gone", "$base/stew")
            rule.tap("Parse")
            rule.waitFor("Review import")
            rule.waitFor("Fetched Stew")
            rule.tap("Save")
            rule.waitFor("Print")
            // The saved recipe keeps the address it was fetched from as sourceUrl.
            assertEquals("$base/stew", rule.repo.state.value.recipes.first { it.title == "Fetched Stew" }.sourceUrl)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun newBlankIsEditedAndSavedThenOpens() {
        rule.openImport()
        rule.tap("New blank")
        rule.waitFor("Review import")
        rule.type("Title", "Green Salad")
        // The first node with Servings text is the field; clearing it first keeps the typed 2 from
        // being appended to the old value.
        rule.onAllNodesWithText("Servings").onFirst().apply { performTextClearance(); performTextInput("2") }
        // The first toggle is the one whose tap gives the ["vegan"] diet tags asserted below.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.tap("+ Add ingredient")
        rule.tap("+ Add step")
        rule.type("Notes", "Dress at the table.")
        // One tap on each add gives two of each, so a blank draft starts with one ingredient and
        // one step.
        rule.waitState { it.importDraft!!.recipe.ingredients.size == 2 && it.importDraft!!.recipe.steps.size == 2 }
        // Removes one ingredient, leaving the single one asserted below while the steps stay at 2.
        rule.tap("✕")
        // The third editable field; the qty assertion of 2.0 shows it is the remaining
        // ingredient's amount.
        rule.onAllNodes(hasSetTextAction())[2].apply { performScrollTo(); performTextClearance(); performTextInput("2") }
        rule.tap("Save")
        rule.waitFor("Print")
        val saved = rule.repo.state.value.recipes.first()
        assertEquals("Green Salad", saved.title)
        assertEquals(2, saved.defaultServings)
        assertEquals(listOf("vegan"), saved.dietTags)
        assertEquals("Dress at the table.", saved.notes)
        assertEquals(listOf(1, 2), listOf(saved.ingredients.size, saved.steps.size))
        assertEquals(2.0, saved.ingredients.single().qty, 0.0)
    }

    @Test
    fun discardDropsTheDraft() {
        rule.openImport()
        rule.tap("Load a sample recipe")
        rule.waitFor("Review import")
        rule.tap("Discard")
        // Discard goes back to the Import screen.
        rule.waitFor("Load a sample recipe")
        assertNull(rule.repo.state.value.importDraft)
        // The sample was never saved, so the library still holds its five recipes.
        assertEquals(5, rule.repo.state.value.recipes.size)
    }
}
