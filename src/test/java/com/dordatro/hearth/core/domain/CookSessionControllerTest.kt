/*
 * Drives CookSessionController on a FakeClock and checks two things after each call: the new
 * CookSession and the CookCommand list it returns for the platform to carry out. Each call takes a
 * session and returns a result holding a session, commands and a completedTimer flag. Tests pass
 * the returned session into the next call, and some reuse an older session on purpose. Deadlines
 * are absolute clock times, so moving the clock changes every expected value.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.clock.FakeClock
import com.dordatro.hearth.core.domain.CookCommand.ArmAlarm
import com.dordatro.hearth.core.domain.CookCommand.CancelAlarm
import com.dordatro.hearth.core.domain.CookCommand.CancelTimer
import com.dordatro.hearth.core.domain.CookCommand.CompleteChime
import com.dordatro.hearth.core.domain.CookCommand.StartTimer
import com.dordatro.hearth.core.model.CookSession
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.SessionPhase
import com.dordatro.hearth.core.model.Step
import com.dordatro.hearth.core.model.TimerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CookSessionControllerTest {
    /**
     * The clock starts at 1_000 ms. Each deadline is the current time plus the step timer, so the
     * first 90-second step ends at 91_000.
     */
    private val clock = FakeClock(1_000)
    private val cook = CookSessionController(clock)
    private val recipe = Recipe(
        id = "r", title = "R", createdAt = 0, updatedAt = 0,
        steps = listOf(
            Step("s0", 0, "Boil 90 seconds", timerSec = 90),
            Step("s1", 1, "Stir"),
            Step("s2", 2, "Bake 10 minutes", timerSec = 600, isAutoAdvance = true),
        ),
    )

    /**
     * Starts the recipe at step 0 with session-wide auto-advance off. The first step's timer is
     * running as soon as this returns.
     */
    private fun started(): CookSession = cook.start(recipe, 2, autoAdvance = false).session!!

    @Test
    fun startRunsTheFirstStepTimer() {
        val t = cook.start(recipe, 2, autoAdvance = false)
        assertEquals(TimerState.RUNNING, t.session!!.timerState)
        // 1_000 ms now plus 90 s gives a deadline of 91_000.
        assertEquals(91_000L, t.session!!.deadline)
        assertEquals(listOf(StartTimer(90_000), ArmAlarm(91_000)), t.commands)

        // A recipe with no steps gives no session and no commands.
        val empty = cook.start(recipe.copy(steps = emptyList()), 2, autoAdvance = false)
        assertNull(empty.session)
        assertTrue(empty.commands.isEmpty())
    }

    @Test
    fun navigationCancelsBeforeStartingAndNextOnLastStepFinishes() {
        val toStir = cook.next(started(), recipe)
        assertEquals(1, toStir.session!!.stepIndex)
        assertEquals(TimerState.IDLE, toStir.session!!.timerState)
        // Moving to a step with no timer cancels both the timer and the alarm and leaves the timer
        // IDLE.
        assertEquals(listOf(CancelTimer, CancelAlarm), toStir.commands)

        // The clock is now 6_000, so the bake step's 600 s timer gives an alarm at 606_000.
        clock.advance(5_000)
        val toBake = cook.jump(toStir.session!!, recipe, 2)
        // Cancels come before the new StartTimer and ArmAlarm. autoAdvance becomes true because of
        // the bake step's own flag, even though the session started with it off.
        assertEquals(listOf(CancelTimer, CancelAlarm, StartTimer(600_000), ArmAlarm(606_000)), toBake.commands)
        assertTrue(toBake.session!!.autoAdvance)

        assertEquals(1, cook.prev(toBake.session!!, recipe).session!!.stepIndex)
        // Index 3 is past the last step, so jump returns the very same session instance unchanged.
        assertSame(toBake.session, cook.jump(toBake.session!!, recipe, 3).session)

        // Next on the last step completes the session instead of moving on, and cancels the timer
        // and alarm.
        val done = cook.next(toBake.session!!, recipe)
        assertEquals(SessionPhase.COMPLETED, done.session!!.phase)
        assertEquals(listOf(CancelTimer, CancelAlarm), done.commands)
    }

    @Test
    fun pauseKeepsRemainingAndResumeRebuildsDeadline() {
        val s = started()
        clock.advance(30_000)
        val paused = cook.pause(s)
        assertEquals(TimerState.PAUSED, paused.session!!.timerState)
        assertNull(paused.session!!.deadline)
        assertEquals(60_000L, paused.session!!.remainingMs)
        assertEquals(listOf(CancelTimer, CancelAlarm), paused.commands)

        clock.advance(100_000)
        val resumed = cook.resume(paused.session!!)
        assertEquals(TimerState.RUNNING, resumed.session!!.timerState)
        // Resume builds the deadline from the current time plus the stored 60_000. The 100 s spent
        // paused therefore costs nothing.
        assertEquals(clock.now + 60_000, resumed.session!!.deadline)
        assertEquals(listOf(StartTimer(60_000), ArmAlarm(clock.now + 60_000)), resumed.commands)
    }

    @Test
    fun tickIgnoresSmallDriftAndCompletesPastDeadline() {
        // s is tick's input at every step below, so each call measures against the first deadline,
        // 91_000.
        val s = started()
        clock.advance(150)
        // At 1_150 the 150 ms drift is ignored, and tick hands back the same instance.
        assertSame(s, cook.tick(s).session)

        clock.advance(350)
        // At 1_500, remaining is 91_000 - 1_500 = 89_500 and it is stored.
        assertEquals(89_500L, cook.tick(s).session!!.remainingMs)

        clock.advance(90_000)
        // At 91_500 the deadline has passed. The timer completes and goes IDLE, with a chime after
        // the cancels.
        val done = cook.tick(s)
        assertTrue(done.completedTimer)
        assertEquals(TimerState.IDLE, done.session!!.timerState)
        assertEquals(listOf(CancelTimer, CancelAlarm, CompleteChime), done.commands)
    }

    @Test
    fun completeTimerChimesOnlyOncePerTimer() {
        // The first call completes the running timer. The second, given an already completed
        // timer, returns the same session with no commands and no chime.
        val first = cook.completeTimer(started())
        assertTrue(first.completedTimer)

        val second = cook.completeTimer(first.session!!)
        assertFalse(second.completedTimer)
        assertTrue(second.commands.isEmpty())
        assertSame(first.session, second.session)
    }

    @Test
    fun recoverResumesOrCompletesByDeadline() {
        val running = started() // deadline 91_000
        // Sets the clock directly rather than advancing it. The session still holds deadline
        // 91_000.
        clock.now = 31_000
        // A RESUMING session whose deadline is still ahead becomes ACTIVE and RUNNING with 91_000
        // - 31_000 = 60_000 ms left. The alarm is re-armed at the original deadline, not a new
        // one.
        val ahead = cook.recover(running.copy(phase = SessionPhase.RESUMING))
        assertEquals(SessionPhase.ACTIVE to TimerState.RUNNING, ahead.session!!.phase to ahead.session!!.timerState)
        assertEquals(60_000L, ahead.session!!.remainingMs)
        assertEquals(listOf(StartTimer(60_000), ArmAlarm(91_000)), ahead.commands)

        // At 95_000 the deadline is past, so recover completes the timer right away. It returns
        // only CancelAlarm and CompleteChime, with no CancelTimer, unlike tick.
        clock.now = 95_000
        val passed = cook.recover(running)
        assertTrue(passed.completedTimer)
        assertNull(passed.session!!.deadline)
        assertEquals(listOf(CancelAlarm, CompleteChime), passed.commands)
    }

    @Test
    fun recoverLeavesPausedAndCompletedSessionsAlone() {
        // Far past any deadline, a paused timer and a completed session both come back as the same
        // instance, with no commands and no chime.
        clock.now = 500_000
        val paused = started().copy(timerState = TimerState.PAUSED, deadline = null, remainingMs = 5_000)
        val completed = started().copy(phase = SessionPhase.COMPLETED)
        for (s in listOf(paused, completed)) {
            val t = cook.recover(s)
            assertSame(s, t.session)
            assertTrue(t.commands.isEmpty())
            assertFalse(t.completedTimer)
        }
    }
}
