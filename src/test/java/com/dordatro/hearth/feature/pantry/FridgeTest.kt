/*
 * Drives the fridge screen, checking that changes to stock change what can be cooked now or is
 * close, and that a match opens its recipe.
 */
package com.dordatro.hearth.feature.pantry

import com.dordatro.hearth.appRule
import com.dordatro.hearth.onboard
import com.dordatro.hearth.tap
import com.dordatro.hearth.type
import com.dordatro.hearth.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FridgeTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun stockAndAddChangeWhatCanBeMadeAndAMatchOpens() {
        rule.onboard()
        rule.tap("More")
        rule.tap("Fridge & pantry")
        rule.waitFor("8 in stock")
        rule.waitFor("Cook now: 1  ·  Close: 1")
        // Tapping an item toggles it: garlic leaves stock, 8 becomes 7, and the one cookable
        // recipe drops out.
        rule.tap("garlic")
        rule.waitFor("7 in stock")
        rule.waitFor("Cook now: 0", substring = true)
        rule.tap("garlic")
        rule.type("Add an item", "coconut milk")
        rule.tap("Add to fridge")
        rule.waitFor("9 in stock")
        // Adding coconut milk turns a recipe into a near match that lacks only curry powder.
        rule.waitFor("Need curry powder")
        rule.tap("Garlic Egg Fried Rice")
        rule.waitFor("INGREDIENTS")
    }
}
