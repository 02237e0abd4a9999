package com.dordatro.hearth.core.model

/** In-flight cook session. */
data class CookSession(
    val recipeId: String,
    val phase: SessionPhase = SessionPhase.ACTIVE,
    val stepIndex: Int = 0,
    val servings: Int = 4,
    val timerState: TimerState = TimerState.IDLE,
    val deadline: Long? = null,
    val remainingMs: Long = 0,
    val autoAdvance: Boolean = false,
    val visibility: Visibility = Visibility.FOREGROUND,
    val completeGuard: Boolean = false,
    val startedAt: Long = 0,
)
