/*
 * Imports a page: marks busy, clears the old error, fetches the HTML on the IO dispatcher and
 * passes it with the source text to the repository.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.runtime.MutableState
import com.dordatro.hearth.core.data.HearthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runImport(
    repo: HearthRepository,
    text: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        // Fetch the page off the main thread.
        val html = withContext(Dispatchers.IO) { fetchPage(text) }
        repo.beginImport(html, text)
    } catch (e: Exception) {
        error.value = e.message ?: "Could not fetch that page."
    } finally {
        // Runs after success or any thrown exception, so busy is reset either way.
        busy.value = false
    }
}
