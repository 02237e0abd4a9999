/*
 * Extension helpers that let tests drive MainActivity through a compose rule. Every lookup first
 * idles the main looper and requires hydration to be complete. Every action waits for its target,
 * up to TIMEOUT, before acting. waitState polls the repository's state directly for conditions
 * that show no text. runClockUntil advances the main looper's clock in steps, which is how timers
 * are made to elapse.
 */
package com.dordatro.hearth

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.data.HearthState
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

/** Helpers for tests that drive the app as a user does, from MainActivity. The store answers on
 *  Room's own threads, so each step waits for what it expects instead of only idling. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Effects run on the main thread, as in the app, rather than on the test's unconfined dispatcher,
 *  which would resume them on Room's threads. */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AppRule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/**
 * This is the same container the activity uses, so tests see the live repository.
 */
val AppRule.repo: HearthRepository get() = (activity.application as HearthApp).container.repository

fun AppRule.has(text: String, substring: Boolean = false): Boolean = runCatching {
    // The store answers on Room's threads and each answer lands when the main looper idles. Until
    // the store is loaded there is no screen, and looking for one would wait for it.
    shadowOf(Looper.getMainLooper()).idle()
    // This throws until hydration completes, and runCatching turns the throw into false, so
    // waitUntil keeps polling instead of searching a screen that does not exist yet.
    check((activity.application as HearthApp).container.hydration.isCompleted)
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}.getOrDefault(false)

/**
 * waitUntil fails the test if the text has not appeared within TIMEOUT.
 */
fun AppRule.waitFor(text: String, substring: Boolean = false) = waitUntil(TIMEOUT) { has(text, substring) }

fun AppRule.waitGone(text: String) = waitUntil(TIMEOUT) { !has(text) }

/**
 * Idling first lets queued state updates land before the condition reads state.value.
 */
fun AppRule.waitState(condition: (HearthState) -> Boolean) = waitUntil(TIMEOUT) { waitForIdle(); condition(repo.state.value) }

private fun SemanticsNodeInteraction.scrollAndClick() {
    // Nodes outside a scrolling parent cannot be scrolled to, so that failure is ignored.
    runCatching { performScrollTo() }
    performClick()
}

/** Taps the first node showing [text], scrolled into view. */
fun AppRule.tap(text: String, substring: Boolean = false) {
    waitFor(text, substring)
    onAllNodesWithText(text, substring).onFirst().scrollAndClick()
    waitForIdle()
}

/** Taps the first node described as [description] (icons). */
fun AppRule.tapIcon(description: String) {
    waitUntil(TIMEOUT) { runCatching { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
    onAllNodesWithContentDescription(description).onFirst().scrollAndClick()
    waitForIdle()
}

/** Types into the field that shows [placeholder] or label. */
fun AppRule.type(placeholder: String, text: String) {
    waitFor(placeholder)
    // This replaces the whole field text rather than appending to it.
    onAllNodesWithText(placeholder).onFirst().apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    waitForIdle()
}

/** First launch: onboarding with the default units, then the Today screen. */
fun AppRule.onboard() {
    tap("Get cooking")
    waitFor("What's cooking tonight?")
}

/** Onboards, then opens the recipe titled [title] from the Recipes tab. */
fun AppRule.openRecipe(title: String) {
    onboard()
    tap("Recipes")
    tap(title)
    waitFor("INGREDIENTS")
}

/** Lets the host's clock run in [step]s until [condition] holds, giving the store time between steps. */
fun AppRule.runClockUntil(step: Duration = Duration.ofSeconds(1), condition: () -> Boolean) = waitUntil(TIMEOUT) {
    // Each pass moves the clock by step and runs whatever became due. A 5 s timer takes about five
    // passes at the default one-second step.
    shadowOf(Looper.getMainLooper()).idleFor(step)
    condition()
}

/**
 * This is in milliseconds, so every wait in these helpers gives up after 10 seconds.
 */
const val TIMEOUT = 10_000L

