package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only useBoilSubtraction changes; the other settings keep their current values.
 */
private suspend fun setBoil(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(useBoilSubtraction = value) }
