package com.dordatro.hearth.feature.more

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.UnitSystem

/** Saves the chosen unit system to the settings. */
suspend fun setUnitSystem(repository: HearthRepository, system: UnitSystem) {
    // The patch changes only units; every other settings field is copied unchanged.
    repository.patchSettings { it.copy(units = system) }
}
