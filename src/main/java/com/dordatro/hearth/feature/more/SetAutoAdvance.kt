package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only autoAdvance changes; the other settings keep their current values.
 */
internal suspend fun setAutoAdvance(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(autoAdvance = value) }
