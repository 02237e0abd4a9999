/*
 * Checks the backup format in Backup. Bad input must make parse throw IllegalArgumentException
 * with a message a user can read. toJson followed by parse must give back a backup that fills
 * every section. sanitizeFilename must always return a name that ends in .json.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.Appearance
import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.ShoppingItem
import com.dordatro.hearth.core.model.Step
import com.dordatro.hearth.core.model.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest {

    /**
     * Calls Backup.parse and returns the message of the IllegalArgumentException it has to throw.
     * The assertion fails if parse returns normally or throws some other type.
     */
    private fun parseError(raw: String) = assertThrows(IllegalArgumentException::class.java) { Backup.parse(raw) }.message

    @Test
    fun parseRejectsNonJsonAndNonBackups() {
        assertEquals("That file is not valid JSON.", parseError("this is not json {"))
        // This input is valid JSON that holds only the kind marker, or only a recipes object. Both
        // are refused with the same message, so parse needs more than either field alone.
        assertEquals("This does not look like a Hearth backup.", parseError("""{"kind":"hearth.backup.v1"}"""))
        assertEquals("This does not look like a Hearth backup.", parseError("""{"recipes":{}}"""))
    }

    @Test
    fun toJsonRoundTrips() {
        val backup = HearthBackup(
            exportedAt = "2025-01-01T00:00:00Z",
            recipes = listOf(
                Recipe(
                    id = "r", title = "R", createdAt = 1, updatedAt = 2, dietTags = listOf("vegan"),
                    ingredients = listOf(Ingredient("i", "oats", 0.5, "cup", Aisle.Provisions)),
                    steps = listOf(Step("s", 0, "Cook 5 min", timerSec = 300, ingredientIds = listOf("i"))),
                ),
            ),
            pantry = listOf(PantryItem("p", "salt", "g", isStaple = true)),
            plan = listOf(PlanSlot("x", 3, 2025, 1, MealSlot.LUNCH, "r", 2)),
            shopping = listOf(ShoppingItem("m", "foil", "", 1.0, Aisle.Other, checked = true, manual = true)),
            settings = Settings(units = UnitSystem.METRIC, appearance = Appearance.DARK),
            recentlyCooked = listOf(RecentCook("r", 42)),
        )
        // The parsed result is compared with the original through equals, so every section must
        // survive the round trip. That includes the step's timer, the ingredient links, the enums
        // and the checked and manual flags.
        assertEquals(backup, Backup.parse(Backup.toJson(backup)))
    }

    @Test
    fun sanitizeFilenameMakesSafeJsonNames() {
        assertEquals("my-backup.json", Backup.sanitizeFilename("my backup"))
        assertEquals("a-b-c.json", Backup.sanitizeFilename("a/b:c"))
        // A name that already ends in .json, in any letter case, stays as it is and gets no second
        // extension.
        assertEquals("Data.JSON", Backup.sanitizeFilename("Data.JSON"))
        // A blank name falls back to a dated default name. The regex checks only the shape of the
        // date, not its value.
        assertTrue(Backup.sanitizeFilename("  ").matches(Regex("""hearth-backup-\d{4}-\d{2}-\d{2}\.json""")))
    }
}
