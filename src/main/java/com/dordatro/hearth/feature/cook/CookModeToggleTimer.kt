/*
 * Flips the cook timer between paused and running through the repository.
 */
package com.dordatro.hearth.feature.cook

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.CookSession
import com.dordatro.hearth.core.model.TimerState

internal suspend fun cookModeToggleTimer(
    repo: HearthRepository,
    cook: CookSession?,
) {
    // A null session or any non-paused state takes the pause branch.
    if (cook?.timerState == TimerState.PAUSED) repo.resumeTimer()
    else repo.pauseTimer()
}
