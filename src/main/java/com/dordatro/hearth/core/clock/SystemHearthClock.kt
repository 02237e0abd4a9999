package com.dordatro.hearth.core.clock

import android.os.SystemClock

/** Production clock backed by [SystemClock.elapsedRealtime]. */
class SystemHearthClock : HearthClock {
    /**
     * Counts from boot including deep sleep and ignores wall-clock changes.
     */
    override fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
