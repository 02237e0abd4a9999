/*
 * Declares five phases whose declaration order sets their ordinal and compareTo results.
 */
package com.dordatro.hearth.core.model

enum class SessionPhase { PRE_COOK, ACTIVE, RESUMING, COMPLETED, EXITED }
