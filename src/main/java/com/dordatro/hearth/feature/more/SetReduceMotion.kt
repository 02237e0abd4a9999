package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Sets reduceMotion alone; other settings fields are copied over untouched.
 */
internal suspend fun setReduceMotion(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(reduceMotion = value) }
