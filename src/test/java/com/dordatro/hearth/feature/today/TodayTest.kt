/*
 * Checks the Today screen: the fridge tile opens the fridge, the favourites card unstars a recipe,
 * and tonight's planned dinner opens its recipe.
 */
package com.dordatro.hearth.feature.today

import com.dordatro.hearth.appRule
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.tapIcon
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun fridgeTileOpensTheFridge() {
        rule.onboard()
        rule.tap("1 recipe matches your fridge")
        rule.waitFor("Fridge & pantry")
    }

    @Test
    fun favouriteCardUnstarsAndTonightOpensTheRecipe() {
        rule.onboard()
        rule.waitFor("FAVORITES  (1)")
        // Unstarring the only favourite empties the card and leaves no favourites in state.
        rule.tapIcon("Favorite")
        rule.waitFor("Star a recipe to pin it here.")
        rule.waitState { s -> s.recipes.none { it.isFavorite } }

        // Turns Calendar's Sunday-first 1..7 into the plan's Monday-first 0..6: Monday 2 gives (2
        // + 5) % 7 = 0 and Sunday 1 gives 6.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Dinner is planned for today, so Today lists it.
        runBlocking { rule.repo.assignPlan(today, MealSlot.DINNER, "chickpea-curry", 4) }
        rule.waitFor("On the plan for dinner")
        rule.tap("Chickpea Coconut Curry")
        rule.waitFor("INGREDIENTS")
    }
}
