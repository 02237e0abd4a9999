/*
 * Shows a full-screen, step-by-step cooking view for one recipe, driven by the repository's state
 * flow. It reads the recipe and the cook session for that recipe from repo.state, and starts a
 * session on entry when the stored one belongs to another recipe. Every user action (swipe,
 * Prev/Next, timer toggle, finish, exit) goes to helper functions launched on the screen's
 * coroutine scope. Three resources are bound to the composition: the screen wake flag follows
 * CookMath.keepScreenOn, a text-to-speech engine lives as long as the screen, and a speech
 * recognizer is rebuilt whenever voice or phase changes.
 */
package com.dordatro.hearth.feature.cook

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.CookMath
import com.dordatro.hearth.core.domain.Units
import com.dordatro.hearth.core.model.SessionPhase
import com.dordatro.hearth.core.model.TimerState
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber
import com.dordatro.hearth.ui.theme.paper
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun CookModeScreen(repo: HearthRepository, id: String, nav: NavHostController) {
  val state by repo.state.collectAsState()
  // A missing recipe returns before any effect is registered, so nothing is drawn, no session
  // starts and the wake flag is never set.
  val recipe = state.recipes.firstOrNull { it.id == id } ?: return
  // Null when there is no session or it belongs to a different recipe; the screen then falls back
  // to step 0, default servings and no timer.
  val cook = state.cook?.takeIf { it.recipeId == id }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val view = LocalView.current
  // Kept as a State object rather than only the delegated var so the exit helpers can be handed it
  // and clear the panel themselves.
  val confirmExitState = remember { mutableStateOf(false) }
  var confirmExit by confirmExitState

  // Reads the session when the effect launches, so recomposition or returning to an
  // already-running session for this id does not restart it.
  LaunchedEffect(id) { if (state.cook?.recipeId != id) repo.startCook(id) }
  val keepOn = cook != null && CookMath.keepScreenOn(cook.visibility, cook.timerState)
  // When keepOn flips, onDispose clears the flag before the new effect sets it, and leaving the
  // screen always resets it to false.
  DisposableEffect(keepOn) { view.keepScreenOn = keepOn; onDispose { view.keepScreenOn = false } }

  // The init callback needs the engine itself to set the language.
  val tts = remember {
    var engine: TextToSpeech? = null
    engine = TextToSpeech(context) { status -> if (status == TextToSpeech.SUCCESS) engine?.language = Locale.US }
    engine
  }
  // Keyed on Unit, so the engine is shut down once, when the screen leaves composition.
  DisposableEffect(Unit) { onDispose { tts?.shutdown() } }

  // The result is ignored; a later grant only takes effect when the recognizer effect below reruns
  // on a voice or phase change.
  val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
  LaunchedEffect(state.settings.voice) {
    // Keyed on the voice setting, so turning voice on asks for the microphone only if it is not
    // already granted.
    if (state.settings.voice && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permission.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  // Rebuilt whenever voice or phase changes. The listener gets the recipe from the composition
  // that created it and reads the session from the store when it hears a command.
  DisposableEffect(state.settings.voice, cook?.phase) {
    // Each early exit returns a no-op disposer, since a DisposableEffect must always return one.
    if (!state.settings.voice || !SpeechRecognizer.isRecognitionAvailable(context)) return@DisposableEffect onDispose {}
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return@DisposableEffect onDispose {}
    val sr = SpeechRecognizer.createSpeechRecognizer(context)
    sr.setRecognitionListener(CookRecognitionListener(scope, sr, repo, recipe, tts))
    sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    // Destroying on every key change means this effect keeps at most one live recognizer at a
    // time.
    onDispose { sr.destroy() }
  }

  val stepIndex = cook?.stepIndex ?: 0
  // getOrNull guards a stored index past the end; the step text then shows as empty.
  val step = recipe.steps.getOrNull(stepIndex)
  val done = cook?.phase == SessionPhase.COMPLETED
  val sys = Units.resolved(state.settings.units)

  Box(modifier = Modifier
      .fillMaxSize()
      .background(paper)
      .statusBarsPadding()
      .navigationBarsPadding()
      .pointerInput(stepIndex) {
        // Swipe left for the next step, right for the previous one.
        var dragX = 0f
        // Keying pointerInput on stepIndex restarts the detector for each step. dragX sums raw
        // pixel deltas, for example -50 then -45 gives -95, which passes -80 and moves to the next
        // step; a net +60 does nothing. It is reset after every drag.
        detectHorizontalDragGestures(
          onDragEnd = {
            if (dragX < -80f) scope.launch { cookModeNextStep(repo) }
            if (dragX > 80f) scope.launch { cookModePrevStep(repo) }
            dragX = 0f
          },
          onHorizontalDrag = { _, drag -> dragX += drag },
        )
      }
      .padding(20.dp)) {
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
      Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // Shown one-based: index 0 of a 5-step recipe reads "Step 1 / 5".
        Text("Step ${stepIndex + 1} / ${recipe.steps.size}", color = muted)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          if (state.settings.voice) Icon(Icons.Outlined.Mic, "Voice", tint = ember, modifier = Modifier.padding(end = 8.dp))
          // The pause icon opens the leave panel; it does not pause the timer.
          IconButton(onClick = { confirmExit = true }) { Icon(Icons.Outlined.Pause, "Exit") }
        }
      }
      Spacer(Modifier.height(24.dp))
      if (done) {
        Text("Done.", style = MaterialTheme.typography.displayLarge)
        Text(recipe.title, color = muted)
        Spacer(Modifier.height(24.dp))
        HearthButton("Back to recipe", onClick = {
          // Cook Mode is dropped, so Back from the recipe does not return to the finished cook.
          nav.navigate("recipes/${recipe.id}") { popUpTo("cook/{id}") { inclusive = true }; launchSingleTop = true }
        })
      } else {
        // weight(1f) lets the step text take the free height, which pushes ingredients, timer and
        // buttons to the bottom.
        Text(step?.text.orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp, lineHeight = 34.sp))
        // Keeps the recipe's own ingredient order, not the order of the step's ids; ids matching
        // no ingredient are skipped.
        val used = recipe.ingredients.filter { it.id in (step?.ingredientIds ?: emptyList()) }
        if (used.isNotEmpty()) {
          Text(used.joinToString(" · ") {
            // Scales from the recipe's default servings to the session's servings, using the
            // default when there is no session.
            val qty = CookMath.rescaleQty(it.qty, recipe.defaultServings, cook?.servings ?: recipe.defaultServings)
            "${Units.displayAmount(qty, it.unit, sys, it.name)} ${it.name}"
          }, color = muted)
          Spacer(Modifier.height(12.dp))
        }
        // Shown while running or paused, or in any non-idle state with time left. A null session
        // gives 0 ms and neither state, so it is hidden.
        if ((cook?.timerState != TimerState.IDLE && (cook?.remainingMs ?: 0L) > 0) || cook?.timerState == TimerState.RUNNING || cook?.timerState == TimerState.PAUSED) {
          Text(CookMath.formatCountdown(cook?.remainingMs ?: 0L), color = ember, style = MaterialTheme.typography.displayLarge)
          // Passes the session captured in this composition, not a fresh read from the store.
          IconButton(onClick = { scope.launch { cookModeToggleTimer(repo, cook) } }) {
            Icon(if (cook?.timerState == TimerState.PAUSED) Icons.Outlined.PlayArrow else Icons.Outlined.Pause, "Pause")
          }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
          HearthButton("Prev", Modifier.weight(1f), true, onClick = { scope.launch { cookModePrevStep(repo) } })
          Spacer(Modifier.size(12.dp))
          HearthButton("Next", Modifier.weight(1f), onClick = { scope.launch { cookModeNextStep(repo) } })
        }
      }
    }
    // Drawn after the Column so it sits on top, lifted 88dp to clear the Prev/Next row; it appears
    // in every phase, including after completion.
    Box(modifier = Modifier
        .align(Alignment.BottomEnd)
        .padding(bottom = 88.dp)
        .size(88.dp)
        .clip(CircleShape)
        .background(ember)
        .clickable { scope.launch { cookModeFinish(repo) } },
      contentAlignment = Alignment.Center) {
      Icon(Icons.Outlined.Check, "Done", tint = onEmber, modifier = Modifier.size(36.dp))
    }
    // Drawn last, so the panel overlays both the step content and the finish button.
    if (confirmExit) {
      Column(modifier = Modifier
          .align(Alignment.Center)
          .clip(RoundedCornerShape(20.dp))
          .background(cream)
          .padding(24.dp),
        horizontalAlignment = Alignment.Start) {
        Text("Leave Cook Mode?", style = MaterialTheme.typography.titleLarge)
        Text("A running timer can keep going in the background.", color = muted)
        Spacer(Modifier.height(12.dp))
        // Both exit paths get the shared flag so they can close the panel; they differ only in
        // what happens to the timer.
        HearthButton("Keep timer, leave", onClick = { scope.launch { exitCookSaved(repo, nav, confirmExitState) } })
        Spacer(Modifier.height(8.dp))
        HearthButton("Stop timer", secondary = true, onClick = { scope.launch { exitCookDiscarded(repo, nav, confirmExitState) } })
        // Cancel just hides the panel and leaves the session and timer unchanged.
        TextButton(onClick = { confirmExit = false }) { Text("Cancel") }
      }
    }
  }
}
