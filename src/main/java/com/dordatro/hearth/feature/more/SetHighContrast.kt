package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only highContrast changes; copy keeps the remaining settings as they were.
 */
internal suspend fun setHighContrast(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(highContrast = value) }
