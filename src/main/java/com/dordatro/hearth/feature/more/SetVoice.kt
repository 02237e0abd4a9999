package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only voice is replaced; the rest of the settings stay intact.
 */
internal suspend fun setVoice(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(voice = value) }
