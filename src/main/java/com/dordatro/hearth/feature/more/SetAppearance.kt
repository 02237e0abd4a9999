/*
 * Saves a new appearance choice; copy keeps the other settings fields as they were.
 */
package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Appearance

internal suspend fun setAppearance(repo: HearthRepository, value: Appearance) =
    repo.patchSettings { it.copy(appearance = value) }
