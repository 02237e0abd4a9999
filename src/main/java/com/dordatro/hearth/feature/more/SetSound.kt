package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Changes sound alone; copy leaves every other settings field as is.
 */
internal suspend fun setSound(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(sound = value) }
