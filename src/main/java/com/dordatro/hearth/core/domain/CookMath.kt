package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.RecoverDecision
import com.dordatro.hearth.core.model.TimerState
import com.dordatro.hearth.core.model.Visibility
import kotlin.math.max

/**
 * Pure, stateless logic behind Cook Mode's timer machine.
 *
 * There is no clock and no state here — callers pass `now`/`deadline` in as elapsed-realtime ms.
 */
object CookMath {

    /**
     * Thirds are stored as truncated decimals; the 0.04 match tolerance absorbs the gap.
     */
    private val FRACTIONS = listOf(
        0.125 to "⅛",
        0.25 to "¼",
        0.333 to "⅓",
        0.375 to "⅜",
        0.5 to "½",
        0.625 to "⅝",
        0.666 to "⅔",
        0.75 to "¾",
    )

    /** Remaining time for a timer with the given `deadline`, as of `now` (both elapsed-realtime ms). */
    fun remainingMs(deadline: Long, now: Long): Long = max(0L, deadline - now)

    /** True once `now` has reached or passed `deadline` — the timer has finished. */
    fun isComplete(deadline: Long, now: Long): Boolean = now >= deadline

    /**
     * Decide what to do with a persisted timer when it's restored at `now`:
     *  - no deadline        -> [RecoverDecision.None]     (nothing to resume)
     *  - deadline already past -> [RecoverDecision.Immediate] (ring/finish right now)
     *  - deadline still ahead  -> [RecoverDecision.ResumeActive] with the remaining ms (carry on)
     */
    fun decideRecover(deadline: Long?, now: Long): RecoverDecision = when {
        deadline == null -> RecoverDecision.None
        // A deadline equal to now counts as past, matching isComplete.
        now >= deadline -> RecoverDecision.Immediate
        else -> RecoverDecision.ResumeActive(deadline - now)
    }

    /** The tick cadence: 250ms inside the final 5 seconds, else 1s. */
    fun tickCadenceMs(remaining: Long): Long = if (remaining < 5_000L) 250L else 1_000L

    /** True only while the app is foreground AND the timer is running — keep the screen awake then. */
    fun keepScreenOn(visibility: Visibility, timerState: TimerState): Boolean =
        visibility == Visibility.FOREGROUND && timerState == TimerState.RUNNING

    /** Scale a quantity from the recipe's stated servings to the user-chosen target. */
    fun rescaleQty(qty: Double, fromServings: Int, toServings: Int): Double =
        if (fromServings <= 0) qty else toServings.toDouble() / fromServings.toDouble() * qty

    /** Formats as `m:ss` with a zero-padded seconds component; negatives clamp to `0:00`. */
    fun formatCountdown(ms: Long): String {
        val safe = max(0L, ms)
        // Ceiling, so any partial second still shows: 1 ms left reads "0:01", and 61,500 ms
        // becomes 62 s, "1:02".
        val totalSeconds = kotlin.math.ceil(safe / 1000.0).toLong()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    /**
     * Render a raw numeric quantity + unit as a cook-friendly string: whole numbers for g/ml/mg of 10
     * or more, a single-decimal number for lb/oz/cup, and otherwise vulgar fractions (⅛ ¼ ⅓ ⅜ ½ ⅝ ⅔ ¾)
     * or whole/2-dp numbers. Non-finite input renders as `0 unit`; anything not within 0.04 of a known
     * vulgar fraction keeps 2-dp precision.
     */
    fun formatQty(qty: Double, unit: String): String {
        // Every return trims, so an empty unit leaves no trailing space.
        if (qty.isNaN() || qty.isInfinite()) return "0 $unit".trim()
        val abs = kotlin.math.abs(qty)
        val sign = if (qty < 0) "-" else ""

        // Larger metric amounts read best as a whole number.
        if (unit in setOf("g", "ml", "mg") && abs >= 10) {
            return "$sign${kotlin.math.round(abs).toInt()} $unit".trim()
        }
        // These units read best as a single-decimal number, never a noisy float.
        if (unit in setOf("lb", "oz", "cup")) {
            // Whole values keep a trailing ".0", so 2 cup renders "2.0 cup".
            val rounded = kotlin.math.round(abs * 10) / 10.0
            return "$sign$rounded $unit".trim()
        }

        val whole = kotlin.math.floor(abs).toInt()
        val frac = abs - whole

        // A remainder under 0.04 is treated as whole, so 2.03 shows as "2"; 0.03 instead keeps two
        // decimals.
        if (frac < 0.04) {
            // A tiny amount below one rounds to two decimals rather than showing as a bare 0.
            val body: Any = if (whole == 0 && abs > 0 && abs < 1) {
                kotlin.math.round(abs * 100) / 100.0
            } else {
                whole
            }
            return "$sign$body $unit".trim()
        }
        // Windows overlap (0.35 is within 0.04 of both ⅓ and ⅜), so list order decides and the
        // first listed match wins.
        val match = FRACTIONS.firstOrNull { (v, _) -> kotlin.math.abs(frac - v) < 0.04 }
        if (match != null) {
            val body = if (whole == 0) match.second else "$whole ${match.second}"
            return "$sign$body $unit".trim()
        }
        // Otherwise keep a tidy two-decimal precision rather than an ugly float.
        val rounded = kotlin.math.round(abs * 100) / 100.0
        return "$sign$rounded $unit".trim()
    }

    /** Sum of the two stated durations. */
    fun totalTimeMin(prep: Int, cook: Int): Int = prep + cook
}
