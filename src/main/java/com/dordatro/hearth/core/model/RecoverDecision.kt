/*
 * Allows exactly three outcomes, and only ResumeActive carries data: a remaining time in
 * milliseconds.
 */
package com.dordatro.hearth.core.model

sealed class RecoverDecision {
    data object Immediate : RecoverDecision()
    data object None : RecoverDecision()
    data class ResumeActive(val remainingMs: Long) : RecoverDecision()
}
