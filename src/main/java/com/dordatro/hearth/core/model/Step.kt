package com.dordatro.hearth.core.model

/**
 * timerSec stays null for steps without a timer; the ingredient list defaults empty.
 */
data class Step(
    val id: String,
    val order: Int,
    val text: String,
    val timerSec: Int? = null,
    val isAutoAdvance: Boolean = false,
    /** Ids of the ingredients this step uses. */
    val ingredientIds: List<String> = emptyList(),
)
