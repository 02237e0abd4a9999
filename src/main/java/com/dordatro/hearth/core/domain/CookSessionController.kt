/*
 * Drives a cooking session through a recipe's steps. Each public method takes the current
 * CookSession (and the Recipe where steps matter), reads the monotonic time from the injected
 * clock, and returns a Transition. That Transition holds the next session (or null) plus
 * CookCommand side effects for the caller to run. start and jump both build a step's timer through
 * timerFor, and startCommands turns it into StartTimer/ArmAlarm commands. Deadlines are absolute
 * values on the elapsedRealtime scale: pause converts them to remainingMs and resume converts
 * back. The controller keeps no session state itself, so each returned session must be fed into
 * the next call.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.clock.HearthClock
import com.dordatro.hearth.core.model.CookSession
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.RecoverDecision
import com.dordatro.hearth.core.model.SessionPhase
import com.dordatro.hearth.core.model.TimerState
import com.dordatro.hearth.core.model.Visibility
import kotlin.math.abs

/**
 * The pure cook state machine. No Android, no Context, no java.time.
 * Takes the current session + inputs, returns the next session + commands.
 */
class CookSessionController(private val clock: HearthClock) {

    // ---- helpers -----------------------------------------------------------

    private data class TimerBits(
        val timerState: TimerState,
        val deadline: Long?,
        val remainingMs: Long,
        val autoAdvance: Boolean,
    )

    /**
     * A missing step, a null timerSec or a zero-second timer gives an IDLE timer with no deadline.
     * Otherwise a 90 s step at now=5000 gives deadline 95000 and remainingMs 90000. Auto-advance
     * is on when either the session or the step asks for it.
     */
    private fun timerFor(recipe: Recipe, index: Int, now: Long, auto: Boolean): TimerBits {
        val step = recipe.steps.getOrNull(index)
        val sec = (step?.timerSec ?: 0)
        val ms = sec.toLong() * 1000L
        return if (step != null && ms > 0L) {
            TimerBits(TimerState.RUNNING, now + ms, ms, auto || step.isAutoAdvance)
        } else {
            TimerBits(TimerState.IDLE, null, 0L, auto)
        }
    }

    private fun startCommands(t: TimerBits): List<CookCommand> {
        // An IDLE timer carries no deadline, so it produces no commands at all.
        val deadline = t.deadline ?: return emptyList()
        return listOf(
            CookCommand.StartTimer(t.remainingMs),
            CookCommand.ArmAlarm(deadline),
        )
    }

    // ---- transitions -------------------------------------------------------

    fun start(recipe: Recipe, servings: Int, autoAdvance: Boolean): Transition {
        // A recipe without steps yields a null session and no commands.
        if (recipe.steps.isEmpty()) return Transition(null)
        val now = clock.elapsedRealtime()
        val t = timerFor(recipe, 0, now, autoAdvance)
        // startedAt and the first step's deadline come from the same clock reading; servings below
        // 1 are raised to 1.
        val session = CookSession(
            recipeId = recipe.id,
            phase = SessionPhase.ACTIVE,
            stepIndex = 0,
            servings = servings.coerceAtLeast(1),
            timerState = t.timerState,
            deadline = t.deadline,
            remainingMs = t.remainingMs,
            autoAdvance = t.autoAdvance,
            startedAt = now,
        )
        return Transition(session, startCommands(t))
    }

    fun next(session: CookSession, recipe: Recipe): Transition {
        if (session.phase != SessionPhase.ACTIVE) return Transition(session)
        // Being on the last step (or past it) finishes the session instead of advancing.
        return if (session.stepIndex >= recipe.steps.lastIndex) {
            finish(session)
        } else {
            jump(session, recipe, session.stepIndex + 1)
        }
    }

    fun prev(session: CookSession, recipe: Recipe): Transition {
        // Going back from step 0, or from a session that isn't ACTIVE, returns the session
        // unchanged with no commands.
        return if (session.phase != SessionPhase.ACTIVE || session.stepIndex <= 0) {
            Transition(session)
        } else {
            jump(session, recipe, session.stepIndex - 1)
        }
    }

    fun jump(session: CookSession, recipe: Recipe, index: Int): Transition {
        if (session.phase != SessionPhase.ACTIVE) return Transition(session)
        // An out-of-range index is ignored rather than clamped.
        if (index !in recipe.steps.indices) return Transition(session)
        val now = clock.elapsedRealtime()
        val t = timerFor(recipe, index, now, session.autoAdvance)
        // completeGuard is reset so the new step's timer can complete, and chime, once.
        val next = session.copy(
            stepIndex = index,
            timerState = t.timerState,
            deadline = t.deadline,
            remainingMs = t.remainingMs,
            autoAdvance = t.autoAdvance,
            completeGuard = false,
        )
        // Cancels come before the new start commands, so the previous step's timer and alarm never
        // outlive the jump. A step without a timer is left with both cancelled.
        val cmds = buildList {
            add(CookCommand.CancelTimer)
            add(CookCommand.CancelAlarm)
            addAll(startCommands(t))
        }
        return Transition(next, cmds)
    }

    fun pause(session: CookSession): Transition {
        // Only a RUNNING timer that has a deadline can be paused; anything else passes through.
        if (session.timerState != TimerState.RUNNING || session.deadline == null) {
            return Transition(session)
        }
        val now = clock.elapsedRealtime()
        // The remaining time is frozen and the deadline dropped, so time spent paused is not
        // counted.
        val remaining = CookMath.remainingMs(session.deadline, now)
        val next = session.copy(
            timerState = TimerState.PAUSED,
            deadline = null,
            remainingMs = remaining,
        )
        return Transition(next, listOf(CookCommand.CancelTimer, CookCommand.CancelAlarm))
    }

    fun resume(session: CookSession): Transition {
        if (session.timerState != TimerState.PAUSED) return Transition(session)
        val now = clock.elapsedRealtime()
        // The deadline is rebased on the current time: 30000 ms left, resumed at now=100000, gives
        // deadline 130000.
        val deadline = now + session.remainingMs
        val next = session.copy(
            timerState = TimerState.RUNNING,
            deadline = deadline,
            completeGuard = false,
        )
        return Transition(
            next,
            listOf(
                CookCommand.StartTimer(session.remainingMs),
                CookCommand.ArmAlarm(deadline),
            ),
        )
    }

    fun tick(session: CookSession): Transition {
        if (session.timerState != TimerState.RUNNING || session.deadline == null) {
            return Transition(session)
        }
        val now = clock.elapsedRealtime()
        val remaining = CookMath.remainingMs(session.deadline, now)
        // Hitting or passing the deadline goes through completeTimer, so its guard still prevents
        // a second chime.
        if (remaining <= 0L) {
            return completeTimer(session)
        }
        // Only publish a new session once the remaining time drifted by at least 200ms.
        return if (abs(remaining - session.remainingMs) >= 200L) {
            // With 10000 stored, a computed 9850 differs by 150 and is not published, while 9800
            // differs by 200 and is.
            Transition(session.copy(remainingMs = remaining))
        } else {
            Transition(session)
        }
    }

    fun completeTimer(session: CookSession): Transition {
        // A repeat call returns the session unchanged, with no commands and no completedTimer, so
        // the chime sounds once per timer.
        if (session.completeGuard) return Transition(session)
        // The guard stays set until jump, resume or recover clears it.
        val next = session.copy(
            timerState = TimerState.IDLE,
            deadline = null,
            remainingMs = 0L,
            completeGuard = true,
        )
        val cmds = listOf(
            CookCommand.CancelTimer,
            CookCommand.CancelAlarm,
            CookCommand.CompleteChime,
        )
        // completedTimer lets the caller react to the timer ending, separately from running the
        // chime command.
        return Transition(next, cmds, completedTimer = true)
    }

    fun finish(session: CookSession): Transition {
        // finish applies from any phase and leaves completeGuard and visibility as they were.
        val next = session.copy(
            phase = SessionPhase.COMPLETED,
            timerState = TimerState.IDLE,
            deadline = null,
            remainingMs = 0L,
        )
        return Transition(next, listOf(CookCommand.CancelTimer, CookCommand.CancelAlarm))
    }

    fun exit(session: CookSession, keepTimer: Boolean): Transition {
        // Keeping the timer only moves the session to the background; no commands are issued, so
        // any running timer and alarm continue.
        if (keepTimer) {
            return Transition(session.copy(visibility = Visibility.BACKGROUND))
        }
        // Without keepTimer the session is discarded (null) and its timer and alarm cancelled.
        return Transition(null, listOf(CookCommand.CancelTimer, CookCommand.CancelAlarm))
    }

    fun setVisibility(session: CookSession, v: Visibility): Transition {
        return Transition(session.copy(visibility = v))
    }

    fun setServings(session: CookSession, n: Int): Transition {
        // Applies the same minimum of 1 as start.
        return Transition(session.copy(servings = n.coerceAtLeast(1)))
    }

    /**
     * Rebuilds timer state from the stored deadline and the current clock, with
     * CookMath.decideRecover choosing the outcome. Completed or exited sessions, and paused timers
     * (which hold remainingMs and no deadline), come back unchanged.
     */
    fun recover(session: CookSession): Transition {
        if (
            session.phase == SessionPhase.COMPLETED ||
            session.phase == SessionPhase.EXITED
        ) {
            return Transition(session)
        }
        if (session.timerState == TimerState.PAUSED) {
            return Transition(session)
        }
        val now = clock.elapsedRealtime()
        // An Immediate decision is handled as a completion: the guard is set and completedTimer is
        // reported.
        return when (val d = CookMath.decideRecover(session.deadline, now)) {
            is RecoverDecision.None -> Transition(
                session.copy(
                    timerState = TimerState.IDLE,
                    remainingMs = 0L,
                    completeGuard = false,
                ),
            )

            is RecoverDecision.ResumeActive -> Transition(
                session.copy(
                    phase = SessionPhase.ACTIVE,
                    timerState = TimerState.RUNNING,
                    remainingMs = d.remainingMs,
                    completeGuard = false,
                ),
                listOf(
                    CookCommand.StartTimer(d.remainingMs),
                    CookCommand.ArmAlarm(session.deadline ?: 0L),
                ),
            )

            is RecoverDecision.Immediate -> Transition(
                session.copy(
                    phase = SessionPhase.ACTIVE,
                    timerState = TimerState.IDLE,
                    deadline = null,
                    remainingMs = 0L,
                    completeGuard = true,
                ),
                listOf(
                    CookCommand.CancelAlarm,
                    CookCommand.CompleteChime,
                ),
                completedTimer = true,
            )
        }
    }
}
