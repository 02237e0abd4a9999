package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Only localMyStats is replaced; the rest of the settings stay intact.
 */
private suspend fun setLocalStats(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(localMyStats = value) }
