/*
 * Saves a new type scale; copy carries the other settings fields over unchanged.
 */
package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.TypeScale

internal suspend fun setTypeScale(repo: HearthRepository, value: TypeScale) =
    repo.patchSettings { it.copy(typeScale = value) }
