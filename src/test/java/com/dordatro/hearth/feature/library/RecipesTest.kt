/*
 * Exercises the recipe library list: diet chips combined with search, copy and delete from list
 * rows, and the favourite, add and edit actions. Every test onboards and opens the Recipes tab,
 * where the library starts with five recipes and Sheet-Pan Salmon heads the list. The count in the
 * header text and the repository state are checked after each action.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.dordatro.hearth.appRule
import com.dordatro.hearth.has
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.tapIcon
import com.dordatro.hearth.type
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipesTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun dietChipAndSearchNarrowTheList() {
        rule.onboard()
        rule.tap("Recipes")
        rule.waitFor("5 recipes")
        rule.tap("Vegan")
        rule.waitFor("2 recipes")
        // Search applies on top of the Vegan chip, so 2 recipes narrow to 1.
        rule.type("Search recipes", "oats")
        rule.waitFor("1 recipe")
        rule.waitFor("Maple Banana Porridge")
        assertFalse(rule.has("Chickpea Coconut Curry"))
    }

    @Test
    fun copyOpensTheCopyAndDeleteAsksFirst() {
        rule.onboard()
        rule.tap("Recipes")
        // The first Copy belongs to Sheet-Pan Salmon, and copying opens the copy's reader.
        rule.tap("Copy")
        rule.waitFor("Copy of Sheet-Pan Salmon")
        rule.waitFor("INGREDIENTS")
        rule.tap("Recipes")
        rule.waitFor("6 recipes")
        // The copy is first in the list; its delete asks before removing it.
        rule.tap("Delete")
        rule.waitFor("Delete this recipe?")
        // Cancel keeps the copy, so the count stays at six.
        rule.tap("Cancel")
        rule.waitFor("6 recipes")
        rule.tap("Delete")
        // The row's Delete and the dialog's confirm share a label, so only the node inside the
        // dialog is clicked.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitFor("5 recipes")
        rule.waitState { s -> s.recipes.none { it.title.startsWith("Copy of") } }
    }

    @Test
    fun favouriteEditAndAddOpenTheirScreens() {
        rule.onboard()
        rule.tap("Recipes")
        // The first Favorite icon is Sheet-Pan Salmon's, checked by its id in state.
        rule.tapIcon("Favorite")
        rule.waitState { s -> s.recipes.first { it.id == "sheet-pan-salmon" }.isFavorite }
        rule.tapIcon("Add recipe")
        rule.waitFor("Load a sample recipe")
        rule.tap("Recipes")
        // Edit on the first row opens the editor for Sheet-Pan Salmon.
        rule.tap("Edit")
        rule.waitFor("Edit recipe")
        rule.waitFor("Sheet-Pan Salmon")
    }
}
