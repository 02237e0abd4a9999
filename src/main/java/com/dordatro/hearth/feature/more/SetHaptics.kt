package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Touches only haptics; all other settings pass through copy unchanged.
 */
internal suspend fun setHaptics(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(haptics = value) }
