/*
 * Disposal handle whose dispose does nothing, for effects that need no cleanup.
 */
package com.dordatro.hearth.feature.cook

import androidx.compose.runtime.DisposableEffectResult

class CookModeNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
