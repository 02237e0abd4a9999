/*
 * Disposal handle with an empty dispose, behaving the same as CookModeNoOpDisposable.
 */
package com.dordatro.hearth.feature.cook

import androidx.compose.runtime.DisposableEffectResult

class CookModeNoOpDisposable2 : DisposableEffectResult {
    override fun dispose() = Unit
}
