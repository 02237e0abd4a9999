/*
 * Checks the recipe reader: rescaling servings, sending ingredients to the shopping list, editing,
 * copying, deleting and printing. Each test opens Garlic Egg Fried Rice through openRecipe and
 * reads the results from the screen or from the repository state. Printing is checked through
 * LoadedWebView, a Robolectric shadow that keeps the last WebView given a page, because the print
 * code builds its WebView internally.
 */
package com.dordatro.hearth.feature.library

import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.dordatro.hearth.appRule
import com.dordatro.hearth.openRecipe
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Remembers the last WebView that loaded a page, which the print code does not hand out. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    @Implementation
    public override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // Stored after the real load, so lastLoadDataWithBaseURL already holds the page when a
        // test reads it.
        last = this
    }

    companion object {
        var last: LoadedWebView? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun servingsRescaleTheAmountsAndCookStartsThere() {
        rule.openRecipe("Garlic Egg Fried Rice")
        // Auto units follow the device, which is in the US here.
        rule.waitFor("2 cups (370g)")
        rule.tap("+")
        // Amounts scale linearly: 2 cups and 370g for 2 servings become 3 cups and 370 / 2 × 3 =
        // 555g for 3.
        rule.waitFor("3 cups (555g)")
        rule.tap("Cook")
        rule.waitFor("Step 1 / 5")
        // Cook Mode takes the servings chosen in the reader rather than the recipe's default.
        assertEquals(3, rule.repo.state.value.cook?.servings)
    }

    @Test
    fun ingredientTapAndListAddToTheShoppingList() {
        rule.openRecipe("Garlic Egg Fried Rice")
        // Tapping one ingredient adds only that one, with its amount in the name.
        rule.tap("soy sauce")
        rule.waitState { s -> s.shopping.map { it.name } == listOf("2 tbsp soy sauce") }
        rule.tap("List")
        // List adds the rest, so the list reaches 7 entries.
        rule.waitState { s -> s.shopping.size == 7 }
    }

    @Test
    fun editCopyAndDelete() {
        rule.openRecipe("Garlic Egg Fried Rice")
        rule.tap("Edit")
        rule.waitFor("Edit recipe")
        rule.tap("Discard")
        rule.waitFor("INGREDIENTS")
        rule.tap("Copy")
        rule.waitFor("Copy of Garlic Egg Fried Rice")
        rule.tap("Delete")
        // Delete also labels the reader's own button, so the match is limited to the confirmation
        // dialog's button.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        // Deleting the copy returns to the library with five recipes.
        rule.waitFor("5 recipes")
        rule.waitState { s -> s.recipes.none { it.title == "Copy of Garlic Egg Fried Rice" } }
    }

    @Test
    @Config(shadows = [LoadedWebView::class])
    fun printLoadsTheRecipePage() {
        rule.openRecipe("Garlic Egg Fried Rice")
        rule.tap("Print")
        // The !! throws if no WebView loaded a page, since last is set only in the shadow's load.
        val page = LoadedWebView.last!!.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h2>Garlic Egg Fried Rice</h2>"))
        assertTrue(page.contains("<li>Beat the eggs.</li>"))
        assertTrue(page.contains("soy sauce</li>"))
    }
}
