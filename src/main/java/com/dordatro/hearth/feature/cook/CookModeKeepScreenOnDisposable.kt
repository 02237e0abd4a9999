/*
 * Disposal handle that turns the view's keep-screen-on flag off when its effect is disposed.
 */
package com.dordatro.hearth.feature.cook

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class CookModeKeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
