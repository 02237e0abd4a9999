/*
 * Disposal handle that shuts down the TextToSpeech engine on dispose, and does nothing when the
 * engine is null.
 */
package com.dordatro.hearth.feature.cook

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class CookModeTtsDisposable(private val tts: TextToSpeech?) : DisposableEffectResult {
    override fun dispose() {
        tts?.shutdown()
    }
}
