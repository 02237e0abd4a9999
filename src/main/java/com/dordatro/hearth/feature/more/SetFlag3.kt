package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Changes showWaterRatio alone; copy leaves every other settings field as is.
 */
private suspend fun setRatio(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(showWaterRatio = value) }
