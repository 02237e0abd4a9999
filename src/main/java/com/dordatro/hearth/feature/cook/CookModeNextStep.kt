/*
 * Moves cook mode forward one step by delegating to the repository.
 */
package com.dordatro.hearth.feature.cook

import com.dordatro.hearth.core.data.HearthRepository

internal suspend fun cookModeNextStep(repo: HearthRepository) =
    repo.nextStep()
