/*
 * Advances cook mode past its end by asking the repository to finish the session.
 */
package com.dordatro.hearth.feature.cook

import com.dordatro.hearth.core.data.HearthRepository

internal suspend fun cookModeFinish(repo: HearthRepository) =
    repo.finishCook()
