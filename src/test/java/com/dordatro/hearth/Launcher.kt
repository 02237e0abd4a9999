/*
 * Runs the real app under Robolectric and waits until the texts on screen stop changing. It can
 * first tap texts named in the tap system property. It then prints every visible text and saves
 * the window as a PNG. A database file kept under target/start is copied into the app's database
 * path before launch, and copied back after the database is closed, so state carries over from run
 * to run. The compose rule is applied by hand around an ActivityScenario instead of being a JUnit
 * rule.
 */
package com.dordatro.hearth

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the app under Robolectric as Android would, the Application
 * and then MainActivity, waits for it to settle, prints the texts on the screen and saves a picture
 * of the window to target/start/screen.png. The store is kept in target/start between runs, as a
 * device keeps it; `-Dtap="Get cooking"` taps the named texts first, in order.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    /**
     * Matches any node that has a Text semantics property.
     */
    private val texts = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }

    /**
     * Failures while there is no compose tree yet count as no texts, so settle keeps waiting
     * instead of throwing.
     */
    private fun ComposeTestRule.screenTexts(): List<String> = runCatching {
        onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }.getOrDefault(emptyList())

    /** Idles until the texts stop changing (the store answers on its own threads). */
    private fun ComposeTestRule.settle() {
        var last = screenTexts()
        var same = 0
        // Runs at most 100 passes of a 30 ms sleep plus idling. It returns once 10 reads in a row
        // match and are non-empty, which is about 300 ms of unchanged text. After the cap it stops
        // without failing.
        repeat(100) {
            if (same >= 10) return
            Thread.sleep(30)
            waitForIdle()
            val now = screenTexts()
            // An empty screen never counts as settled, which covers the wait for hydration before
            // setContent.
            if (now == last && now.isNotEmpty()) same++ else same = 0
            last = now
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<HearthApp>()
        val kept = File("target/start/hearth.db").apply { parentFile?.mkdirs() }
        val db = app.getDatabasePath("hearth.db")
        // Put back before anything opens the store; the compose rule starts only after this.
        if (kept.exists()) kept.copyTo(db.apply { parentFile?.mkdirs() }, overwrite = true)
        // Effects run on the main thread, as in the app (see Ui.kt).
        val rule = createEmptyComposeRule(Dispatchers.Main)
        val run = object : Statement() {
            override fun evaluate() = show(rule)
        }
        // Evaluating the statement through the rule runs show inside the rule's setup and
        // teardown, as a declared rule would.
        rule.apply(run, Description.EMPTY).evaluate()
        // Closing first makes pending writes reach the database file before it is copied back.
        app.container.database.close()
        db.copyTo(kept, overwrite = true)
        println("── saved target/start/screen.png ──")
    }

    private fun show(rule: ComposeTestRule) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario -> showIn(rule, scenario) }
    }

    private fun showIn(rule: ComposeTestRule, scenario: ActivityScenario<MainActivity>) {
        rule.settle()
        // The names are split on commas, trimmed and blanks dropped. "A, B" taps A and then B,
        // settling after each tap.
        System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            // Nodes outside a scroll container cannot be scrolled to, so that failure is ignored
            // and the click still happens.
            rule.onAllNodesWithText(it).onFirst().apply { runCatching { performScrollTo() } }.performClick()
            rule.settle()
        }
        println("── screen ──")
        rule.screenTexts().forEach { println(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's laid-out size under the configured screen
            // qualifiers.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            File("target/start/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
