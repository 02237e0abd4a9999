/*
 * Moves cook mode back one step by delegating to the repository.
 */
package com.dordatro.hearth.feature.cook

import com.dordatro.hearth.core.data.HearthRepository

internal suspend fun cookModePrevStep(repo: HearthRepository) =
    repo.prevStep()
