/*
 * Tests the Settings screen and the More hub: each choice must change what the app shows and must
 * survive a reload from storage. openSettings onboards and walks to Settings; storedSettings
 * builds a second HearthRepository over the app's database and hydrates it, so its settings are
 * what a fresh process would read rather than the live in-memory state. windowColor reads the
 * window background to observe appearance and contrast changes. Backup export and restore are
 * driven by answering the app's document requests through Robolectric's shadow activity and
 * content resolver.
 */
package com.dordatro.hearth.feature.more

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.dordatro.hearth.AppRule
import com.dordatro.hearth.HearthApp
import com.dordatro.hearth.appRule
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Backup
import com.dordatro.hearth.core.domain.HearthBackup
import com.dordatro.hearth.core.model.Appearance
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.TypeScale
import com.dordatro.hearth.onboard
import com.dordatro.hearth.repo
import com.dordatro.hearth.tap
import com.dordatro.hearth.type
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private fun AppRule.openSettings() {
    onboard()
    tap("More")
    tap("Settings")
    waitFor("Kept on this device and in every backup.")
}

/** What a new process would load from the same store. */
private fun AppRule.storedSettings(): Settings {
    // Uses the running app's container database, so both repositories read the same stored rows.
    val app = activity.application as HearthApp
    // runBlocking waits for hydrate to finish before the state is read.
    return HearthRepository(app, app.container.database).apply { runBlocking { hydrate() } }.state.value.settings
}

/**
 * Assumes the decor background is a ColorDrawable; any other drawable makes the cast throw.
 */
private fun AppRule.windowColor() = (activity.window.decorView.background as ColorDrawable).color

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = appRule()

    @Test
    fun darkAppearanceAndLargerTextShowAndAreKept() {
        rule.openSettings()
        rule.tap("Dark")
        // Appearance is seen through the window background colour, polled until it changes.
        rule.waitUntil { rule.windowColor() == 0xFF161310.toInt() }
        rule.tap("Extra large")
        rule.waitState { it.settings.typeScale == TypeScale.XL }
        val layouts = mutableListOf<TextLayoutResult>()
        // Runs the node's text-layout action to collect the laid-out text and read its real font
        // size.
        rule.onAllNodesWithText("Settings").onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // With Extra large the Settings title is expected at 32sp × 1.35 = 43.2sp.
        assertEquals(32.sp * 1.35f, layouts.single().layoutInput.style.fontSize)
        // Checks the copy reloaded from storage, not the live state.
        assertEquals(Appearance.DARK to TypeScale.XL, rule.storedSettings().let { it.appearance to it.typeScale })
    }

    @Test
    fun metricUnitsShowInTheReader() {
        rule.openSettings()
        rule.tap("Metric")
        rule.tap("Recipes")
        rule.tap("Garlic Egg Fried Rice")
        rule.waitFor("370g (2 cups)")
    }

    @Test
    fun everyFlagIsStoredAndSkippingPantryRebuildsTheList() {
        rule.onboard()
        // Puts a plan in place first so the pantry toggle has a list to rebuild.
        runBlocking { rule.repo.assignPlan(0, MealSlot.BREAKFAST, "oat-porridge", 2) }
        rule.tap("More")
        rule.tap("Settings")
        listOf(
            "Auto-advance when a timer ends", "Sound", "Haptics", "Voice commands", "High contrast",
            "Reduce motion", "Skip pantry items on the list",
        ).forEach { rule.tap(it) }
        // Every other field is left at its default, so comparing whole objects also proves no
        // other setting moved.
        val flipped = Settings(
            autoAdvance = true, sound = false, haptics = false, voice = true, highContrast = true,
            reduceMotion = true, skipPantryOnList = false,
        )
        rule.waitState { it.settings == flipped }
        // High contrast switches the window background to a different colour.
        rule.waitUntil { rule.windowColor() == 0xFFFFFDF8.toInt() }
        // With pantry skipping off, pantry staples such as salt now join the list.
        rule.waitState { s -> "salt" in s.shopping.map { it.name } }
        assertEquals(flipped, rule.storedSettings())
    }

    @Test
    fun exportWritesABackupNamedFromTheField() {
        rule.openSettings()
        rule.tap("Export backup")
        // Before a name is typed, the request proposes Backup.defaultFilename().
        val blank = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Backup.defaultFilename(), blank.getStringExtra(Intent.EXTRA_TITLE))
        rule.type("File name", "my kitchen")
        rule.tap("Export backup")
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The typed name becomes a file name: the space turns into a hyphen and .json is added.
        assertEquals("my-kitchen.json", request.getStringExtra(Intent.EXTRA_TITLE))
        val file = Uri.parse("content://host/my-kitchen.json")
        val written = ByteArrayOutputStream()
        // The registered stream captures whatever the app writes to the chosen URI.
        shadowOf(rule.activity.contentResolver).registerOutputStream(file, written)
        // Answering the create-document request hands the app the URI, which starts the write.
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        rule.waitFor("Backup saved.")
        // The written JSON parses back with all five library recipes.
        assertEquals(5, Backup.parse(written.toString()).recipes.size)
    }

    @Test
    fun restoreShowsWhatIsWrongOrRestoresOnConfirmation() {
        rule.openSettings()
        // Answers the open-document request with a fake file that holds the given text.
        fun pick(name: String, text: String) {
            rule.tap("Restore")
            val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
            val file = Uri.parse("content://host/$name")
            shadowOf(rule.activity.contentResolver).registerInputStream(file, text.byteInputStream())
            shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        }
        // Not JSON at all.
        pick("notes.txt", "shopping: eggs")
        rule.waitFor("That file is not valid JSON.")
        // Valid JSON, but without the backup structure.
        pick("other.json", "{\"name\": \"not a backup\"}")
        rule.waitFor("This does not look like a Hearth backup.")
        val backup = HearthBackup(recipes = listOf(Recipe(id = "soup", title = "Soup", createdAt = 1, updatedAt = 1)))
        pick("backup.json", Backup.toJson(backup))
        // A valid backup is first previewed with its counts; nothing changes until it is
        // confirmed.
        rule.waitFor("1 recipe · 0 pantry items · 0 plan slots", substring = true)
        rule.tap("Restore this backup")
        rule.waitFor("Restored. Your library is this backup now.")
        // Restoring replaces the library instead of merging into it, so only Soup is left.
        assertEquals(listOf("Soup"), rule.repo.state.value.recipes.map { it.title })
    }

    @Test
    fun moreOpensEachEntryAndShowsAbout() {
        rule.onboard()
        rule.tap("More")
        // Each hub entry is opened and recognised by a line only its screen shows, then More leads
        // back.
        rule.waitFor("Hearth Cookbook 1.1.0")
        rule.waitFor("Cook, minus the noise.")
        rule.tap("Fridge & pantry")
        rule.waitFor("8 in stock")
        rule.tap("More")
        rule.tap("Shopping list")
        rule.waitFor("Auto-merged · 0 left")
        rule.tap("More")
        rule.tap("Settings")
        rule.waitFor("Kept on this device and in every backup.")
        rule.tap("More")
        rule.tap("Coach")
        rule.waitFor("Cook Mode in a minute")
        // Coach reports that voice is off, which matches the default the flags test flips.
        rule.waitFor("Voice is off: turn it on in Settings.", substring = true)
    }
}
