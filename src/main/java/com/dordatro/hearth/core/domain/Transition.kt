/*
 * Carries a cook session result, optional commands, and timer-completion flag.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.CookSession

data class Transition(
    val session: CookSession?,
    val commands: List<CookCommand> = emptyList(),
    val completedTimer: Boolean = false,
)
