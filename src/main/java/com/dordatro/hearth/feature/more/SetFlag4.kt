package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Touches only confirmResetTo200; all other settings pass through copy unchanged.
 */
private suspend fun setRest(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(confirmResetTo200 = value) }
