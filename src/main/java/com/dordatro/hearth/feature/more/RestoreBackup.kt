/*
 * Applies a pending backup restore and reports completion through the UI state.
 */
package com.dordatro.hearth.feature.more

import androidx.compose.runtime.MutableState

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.HearthBackup

internal suspend fun restoreBackup(repo: HearthRepository, backup: HearthBackup, pendingRestore: MutableState<HearthBackup?>, status: MutableState<String>) {
    // Pending is cleared only after restore returns, so if restore throws, both states keep their
    // earlier values.
    repo.restore(backup); pendingRestore.value = null
    status.value = "Restored. Your library is this backup now."
}
