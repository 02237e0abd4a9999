package com.dordatro.hearth.core.clock

/**
 * Monotonic clock surface.
 */
interface HearthClock {
    /** Milliseconds since boot, monotonic. */
    fun elapsedRealtime(): Long
}
