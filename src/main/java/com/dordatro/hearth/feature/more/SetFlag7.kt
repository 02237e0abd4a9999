package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only cameraScan changes; copy keeps the remaining settings as they were.
 */
private suspend fun setCamera(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(cameraScan = value) }
