package com.dordatro.hearth.feature.library

import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository

/** Saves the draft and opens the stored recipe. */
internal suspend fun saveDraftAndOpen(repo: HearthRepository, nav: NavHostController) {
    // Navigates only when saveDraft returns non-null; a null result leaves the current screen.
    repo.saveDraft()?.let { nav.navigate("recipes/$it") }
}
