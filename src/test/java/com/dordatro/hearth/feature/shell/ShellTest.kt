/*
 * Tests the app shell: onboarding, the bottom navigation, the Cook tab and a wide layout. The
 * first two tests begin on the onboarding screen without calling onboard and check which unit
 * choice is stored: Get cooking keeps the chosen units, while the sample-recipes path leaves the
 * settings at their defaults. The Cook tab opens the first favourite in Cook Mode, or the recipe
 * list when the library is empty, and in both cases one Back returns to Today.
 */
package com.dordatro.hearth.feature.shell

import com.dordatro.hearth.appRule
import com.dordatro.hearth.has
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.UnitSystem
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.tapIcon
import com.dordatro.hearth.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun getCookingStoresTheChosenUnits() {
        // Picks a unit system before finishing onboarding.
        rule.tap("Imperial")
        rule.tap("Get cooking")
        rule.waitFor("What's cooking tonight?")
        assertEquals(UnitSystem.IMPERIAL, rule.repo.state.value.settings.units)
    }

    @Test
    fun sampleRecipesLeaveTheSettingsUnchanged() {
        rule.tap("Metric")
        rule.tap("Start with the sample recipes instead")
        rule.waitFor("What's cooking tonight?")
        // Metric was tapped, yet the settings equal a fresh Settings(), so this path does not
        // store the choice.
        assertEquals(Settings(), rule.repo.state.value.settings)
    }

    @Test
    fun bottomBarOpensEachTabAndCookOpensTheFavourite() {
        rule.onboard()
        rule.tap("Recipes")
        rule.waitFor("5 recipes")
        rule.tap("Plan")
        rule.waitFor("tap a cell to assign a recipe", substring = true)
        rule.tap("More")
        rule.waitFor("Fridge & pantry")
        rule.tap("Today")
        rule.waitFor("What's cooking tonight?")
        // Nothing cooked yet: the first favourite, the pancakes, opens in Cook Mode.
        rule.tapIcon("Cook")
        rule.waitFor("Whisk the flour", substring = true)
        rule.waitFor("Step 1 / 5")
        // One Back leaves Cook Mode: the Cook tab pushed a single cook screen.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("What's cooking tonight?")
        assertFalse(rule.has("Step 1 / 5"))
    }

    @Test
    fun cookTabWithNoRecipesOpensTheListAndOneBackLeavesIt() {
        rule.onboard()
        // Empties the library through the repository so the Cook tab has nothing to open.
        runBlocking { rule.repo.state.value.recipes.forEach { rule.repo.deleteRecipe(it.id) } }
        rule.tapIcon("Cook")
        rule.waitFor("0 recipes")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitFor("What's cooking tonight?")
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideWindowUsesTheRail() {
        rule.onboard()
        rule.waitFor("Cook, minus the noise.")
        rule.tap("Plan")
        rule.waitFor("tap a cell to assign a recipe", substring = true)
    }
}
