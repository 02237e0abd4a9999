/*
 * Disposal handle that destroys the held SpeechRecognizer when its effect is disposed, releasing
 * the recognizer.
 */
package com.dordatro.hearth.feature.cook

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class CookModeRecognizerDisposable(private val recognizer: SpeechRecognizer) : DisposableEffectResult {
    override fun dispose() { recognizer.destroy() }
}
