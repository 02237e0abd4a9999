/*
 * Declaration order fixes the ordinals: IDLE=0, RUNNING=1, PAUSED=2.
 */
package com.dordatro.hearth.core.model

enum class TimerState { IDLE, RUNNING, PAUSED }
