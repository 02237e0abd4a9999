/*
 * Runs the cook-mode screen under Robolectric through appRule and helpers that tap, wait for text,
 * wait on repository state and run the clock. Checks cover the timer and its alarm, the foreground
 * service notification, auto-advance in the background, screen-on, navigation and exit choices,
 * voice commands, and restoring a session in a new AppContainer. Each test drives the UI and then
 * reads rule.repo state, so a waitState or waitFor is needed after each step before asserting.
 */
package com.dordatro.hearth.feature.cook

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import com.dordatro.hearth.AppContainer
import com.dordatro.hearth.HearthApp
import com.dordatro.hearth.appRule
import com.dordatro.hearth.core.domain.CookCommand
import com.dordatro.hearth.core.domain.CookMath
import com.dordatro.hearth.core.model.SessionPhase
import com.dordatro.hearth.core.model.TimerState
import com.dordatro.hearth.core.model.Visibility
import com.dordatro.hearth.has
import com.dordatro.hearth.onboard
import com.dordatro.hearth.openRecipe
import com.dordatro.hearth.repo
import com.dordatro.hearth.runClockUntil
import com.dordatro.hearth.tap
import com.dordatro.hearth.tapIcon
import com.dordatro.hearth.waitFor
import com.dordatro.hearth.waitState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class CookTest {
    @get:Rule
    val rule = appRule()

    private val app get() = rule.activity.application as HearthApp

    /** The host runs the service that the app started, as Android does. */
    private fun hostStartsTheService() {
        // Takes the next service intent the app started from the shadow application, then creates
        // the service and delivers the start command. The !! fails the test if the app started no
        // service.
        val intent = shadowOf(app).nextStartedService!!
        Robolectric.buildService(CookTimerService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Walks the view tree and reports whether any view asks to keep the screen on.
     */
    private fun keptOn(v: View): Boolean = v.keepScreenOn || (v is ViewGroup && (0 until v.childCount).any { keptOn(v.getChildAt(it)) })

    /**
     * Opens the curry and starts cooking. The first step's timer shows as 15:00.
     */
    private fun openCookOnCurry() {
        rule.openRecipe("Chickpea Coconut Curry")
        rule.tap("Cook")
        rule.waitFor("15:00")
    }

    @Test
    fun timerTicksInTheBackgroundCompletesOnceAndAutoAdvances() {
        // Auto-advance is switched on in Settings before cooking, so a finished timer moves the
        // session on by itself.
        rule.onboard()
        rule.tap("More")
        rule.tap("Settings")
        rule.tap("Auto-advance when a timer ends")
        rule.waitState { it.settings.autoAdvance }
        rule.tap("Recipes")
        rule.tap("Garlic Egg Fried Rice")
        rule.tap("Cook")
        rule.waitFor("Step 1 / 5")
        val seen = mutableListOf<CookCommand>()
        val sink = rule.repo.commandHandler
        // Wraps the repository's command handler so every CookCommand is recorded and still passed
        // on to the original handler.
        rule.repo.commandHandler = { seen += it; sink(it) }
        rule.tap("Next")
        rule.waitFor("1:30")
        // The alarm scheduled with AlarmManager must fire exactly at the session's stored
        // deadline.
        val deadline = rule.repo.state.value.cook!!.deadline!!
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertEquals(deadline, shadowOf(alarms).peekNextScheduledAlarm()!!.triggerAtTime)
        hostStartsTheService()

        // Runs the clock until at most 60 s remain. The screen then shows that countdown, and the
        // starting 1:30 is gone.
        rule.runClockUntil { rule.repo.state.value.cook!!.remainingMs <= 60_000 }
        val countdown = CookMath.formatCountdown(rule.repo.state.value.cook!!.remainingMs)
        rule.waitFor(countdown)
        assertFalse(rule.has("1:30"))
        // The service's notification shows the same countdown once its tick is stored.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service updates its notification only after a tick is stored, so this loops until
        // the last notification text shows the current countdown.
        rule.waitUntil {
            rule.waitForIdle()
            notices.allNotifications.last().extras.getString(Notification.EXTRA_TEXT) ==
                "Garlic Egg Fried Rice · Step 2 · " + CookMath.formatCountdown(rule.repo.state.value.cook!!.remainingMs)
        }

        // Moving the activity to CREATED puts it in the background, which the session records as
        // BACKGROUND visibility.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.waitState { it.cook?.visibility == Visibility.BACKGROUND }
        // With the screen in the background, the end of the timer moves the session to step index
        // 2. Running on until under 170_000 ms remain lets that step's timer run as well.
        rule.runClockUntil(Duration.ofSeconds(5)) { rule.repo.state.value.cook!!.stepIndex == 2 }
        rule.runClockUntil { rule.repo.state.value.cook!!.remainingMs < 170_000 }
        // Over all that clock time the chime was sent once and one tone was played.
        assertEquals(1, seen.count { it == CookCommand.CompleteChime })
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitFor("Step 3 / 5")
    }

    @Test
    fun stepsMoveByButtonsAndSwipesPauseResumesAndTheCheckFinishes() {
        openCookOnCurry()
        val root = rule.activity.window.decorView
        // The screen is kept on while the timer runs, and no view keeps it on after pausing. The
        // same Pause icon both pauses and resumes.
        assertTrue(keptOn(root))
        rule.tapIcon("Pause")
        rule.waitState { it.cook?.timerState == TimerState.PAUSED }
        rule.waitUntil { !keptOn(root) }
        rule.tapIcon("Pause")
        rule.waitState { it.cook?.timerState == TimerState.RUNNING }
        rule.tap("Next")
        rule.waitFor("Step 2 / 4")
        // A left swipe moves to the next step and a right swipe moves back.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitFor("Step 3 / 4")
        rule.onRoot().performTouchInput { swipeRight() }
        rule.waitFor("Step 2 / 4")
        rule.tap("Prev")
        rule.waitFor("Step 1 / 4")
        // The Done icon finishes the session. The recipe then appears under Today, and its id is
        // the only one in recentlyCooked.
        rule.tapIcon("Done")
        rule.waitFor("Done.")
        rule.tap("Back to recipe")
        rule.tap("Today")
        rule.waitFor("Chickpea Coconut Curry")
        assertEquals(listOf("chickpea-curry"), rule.repo.state.value.recentlyCooked.map { it.recipeId })
    }

    @Test
    fun leavingKeepsTheTimerOrStopsIt() {
        openCookOnCurry()
        rule.tapIcon("Exit")
        // Keep timer returns to the recipe page while the session stays RUNNING in the background.
        rule.tap("Keep timer, leave")
        rule.waitFor("INGREDIENTS")
        rule.waitState { it.cook?.visibility == Visibility.BACKGROUND && it.cook?.timerState == TimerState.RUNNING }
        // The Cook tab reopens the session in progress.
        rule.tapIcon("Cook")
        rule.waitFor("Step 1 / 4")
        rule.tapIcon("Exit")
        // Stop timer drops the session completely, leaving it null.
        rule.tap("Stop timer")
        rule.waitState { it.cook == null }
        rule.waitFor("INGREDIENTS")
    }

    @Test
    fun voiceCommandsDriveCookMode() {
        rule.onboard()
        rule.tap("More")
        rule.tap("Settings")
        // Voice needs the setting, the RECORD_AUDIO permission and a recognition service that the
        // package manager can resolve. The test supplies all three before cooking.
        rule.tap("Voice commands")
        rule.waitState { it.settings.voice }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognizer = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "host"; name = "Recognizer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        rule.tap("Recipes")
        rule.tap("Chickpea Coconut Curry")
        rule.tap("Cook")
        rule.waitFor("Step 1 / 4")
        // Delivers the words as results to the latest speech recognizer and waits for the app to
        // go idle.
        fun say(words: String) {
            val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
            rule.waitForIdle()
        }
        say("next")
        rule.waitFor("Step 2 / 4")
        // "repeat" reads the step on screen, not the one the listener was built on.
        say("repeat")
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The text spoken is step 2's, since the previous command moved the screen there.
        rule.waitUntil { shadowOf(tts).lastSpokenText == "Meanwhile warm the oil and soften the chopped onion." }
        say("go back")
        rule.waitFor("Step 1 / 4")
        say("pause")
        rule.waitState { it.cook?.timerState == TimerState.PAUSED }
        say("resume")
        rule.waitState { it.cook?.timerState == TimerState.RUNNING }
        say("done")
        rule.waitFor("Done.")
    }

    @Test
    fun aSessionSurvivesANewProcess() {
        openCookOnCurry()
        val looper = shadowOf(Looper.getMainLooper())
        // Builds a fresh AppContainer on the same application and waits until its hydration
        // finishes, so its state comes only from what was stored.
        fun newProcess(): AppContainer = AppContainer(app).also { c -> rule.waitUntil { rule.waitForIdle(); c.hydration.isCompleted } }

        // Five minutes into the 15-minute first step, the new container's session is still RUNNING
        // with about 900 - 300 = 600 s left.
        looper.idleFor(Duration.ofMinutes(5))
        val resumed = newProcess().repository.state.value.cook!!
        assertEquals(TimerState.RUNNING, resumed.timerState)
        assertTrue(resumed.remainingMs in 590_000L..600_000L)

        // Sound is switched off in the stored settings before the deadline passes.
        runBlocking { rule.repo.patchSettings { it.copy(sound = false) } }
        // Eleven more minutes pass the deadline. The new container keeps the session ACTIVE with
        // its timer IDLE and records when the chime happened.
        looper.idleFor(Duration.ofMinutes(11))
        val after = newProcess().repository.state.value
        assertEquals(SessionPhase.ACTIVE, after.cook!!.phase)
        assertEquals(TimerState.IDLE, after.cook!!.timerState)
        assertTrue(after.timerChimeAt > 0)
        // The chime follows the stored settings: no sound, but haptics.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }
}
