/*
 * Ends cook mode by calling exitCook with true, then popping the navigation back stack.
 */
package com.dordatro.hearth.feature.cook

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository

internal suspend fun exitCookSaved(
    repo: HearthRepository,
    nav: NavHostController,
    confirmExit: MutableState<Boolean>,
) {
    repo.exitCook(true)
    nav.popBackStack()
    // The confirmation flag is cleared only after exitCook returns and the pop runs.
    confirmExit.value = false
}
