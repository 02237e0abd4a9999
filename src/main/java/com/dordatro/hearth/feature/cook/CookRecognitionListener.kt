/*
 * Turns spoken phrases into cook-mode actions: each recognition result is lowercased, matched by
 * keyword and dispatched in a coroutine on the given scope. Step navigation and finishing go
 * through the cookMode helpers, timer commands call the repository directly, and repeat reads the
 * current session's step from the recipe aloud.
 */
package com.dordatro.hearth.feature.cook

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.Recipe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Voice commands for cook mode; the recognizer is restarted after every result or error.
internal class CookRecognitionListener(
    private val scope: CoroutineScope,
    private val rec: SpeechRecognizer,
    private val repo: HearthRepository,
    private val recipe: Recipe,
    private val tts: TextToSpeech?,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    /**
     * Every error code is handled alike: listening restarts and nothing is reported.
     */
    override fun onError(error: Int) {
        rec.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    }
    /**
     * The restart at the end runs right after launch, without waiting for the command to complete.
     */
    override fun onResults(results: Bundle) {
        val list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // Only the top-ranked hypothesis is used; a missing or empty list gives an empty string,
        // which matches no branch.
        val text = list?.firstOrNull()?.lowercase().orEmpty()
        scope.launch {
            // Keywords are substring tests and the first matching branch wins, so "pause and
            // continue" advances the step rather than pausing.
            when {
                text.contains("next") || text.contains("continue") -> cookModeNextStep(repo)
                text.contains("back") || text.contains("previous") -> cookModePrevStep(repo)
                text.contains("pause") -> repo.pauseTimer()
                text.contains("resume") || text.contains("play") -> repo.resumeTimer()
                text.contains("repeat") -> {
                    // The session as it is now, so the step on screen is spoken. A null session or
                    // an out-of-range stepIndex speaks nothing.
                    val step = repo.state.value.cook?.let { recipe.steps.getOrNull(it.stepIndex) }
                    if (step != null && tts != null) {
                        tts.speak(step.text, TextToSpeech.QUEUE_FLUSH, null, "step")
                    }
                }
                text.contains("done") -> cookModeFinish(repo)
            }
        }
        // Keep listening
        rec.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    }
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
