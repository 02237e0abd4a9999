package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository

/**
 * Sets tipsShown alone; other settings fields are copied over untouched.
 */
private suspend fun setTips(repo: HearthRepository, value: Boolean) =
    repo.patchSettings { it.copy(tipsShown = value) }
