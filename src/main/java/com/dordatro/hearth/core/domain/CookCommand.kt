package com.dordatro.hearth.core.domain

/**
 * A transport-neutral instruction telling some output sink to do something. The core emits these,
 * a sink executes them; the core never knows what physically carries them.
 */
sealed class CookCommand {
    data class StartTimer(val durationMs: Long) : CookCommand()

    /**
     * Carries an absolute elapsed-realtime deadline, whereas StartTimer carries a relative duration.
     */
    data class ArmAlarm(val deadline: Long) : CookCommand()

    data object CancelTimer : CookCommand()

    data object CancelAlarm : CookCommand()

    /** Fire the completion chime. Transport-neutral: the sink decides how. */
    data object CompleteChime : CookCommand()
}
