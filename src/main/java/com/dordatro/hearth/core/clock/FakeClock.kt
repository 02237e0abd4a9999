package com.dordatro.hearth.core.clock

/** Clock with a manually advanced `elapsedRealtime`. */
class FakeClock(var now: Long = 0L) : HearthClock {
    /**
     * Stays fixed until advance or a direct write to now changes it.
     */
    override fun elapsedRealtime(): Long = now
    /** Advance the clock forward by [ms] milliseconds. */
    fun advance(ms: Long) { now += ms }
}
