/*
 * Shows a fixed, scrolling list of Cook Mode tips as title and body pairs. Only the Voice tip
 * depends on state: it ends with a sentence saying whether voice commands are on, read from the
 * collected settings, so it follows the toggle.
 */
package com.dordatro.hearth.feature.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.ui.theme.muted

/** A short guide to Cook Mode. */
@Composable
fun CoachScreen(repo: HearthRepository) {
    val s by repo.state.collectAsState()
    val voice = if (s.settings.voice) "Voice is on." else "Voice is off: turn it on in Settings."
    val tips = listOf(
        "One step at a time" to "Tap Next, or swipe left, for the next step. Prev, or a swipe right, goes back.",
        "Timers" to "A step with a time starts its timer. Tap pause to hold it and play to resume. " +
            "With auto-advance on, the next step opens when a timer ends.",
        "Finish" to "Tap the check when you are done. The recipe joins Recently cooked.",
        "Leaving" to "The pause button at the top asks first: keep the timer running while you are away, or stop it.",
        "Voice" to "Say \"next\", \"back\", \"pause\", \"resume\", \"repeat\" to hear the step again, or \"done\". $voice",
    )
    // The scroll modifier comes before the padding, so the 20 dp padding scrolls with the content
    // rather than framing a fixed viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Coach", style = MaterialTheme.typography.headlineLarge)
        Text("Cook Mode in a minute", color = muted)
        // Each tip has a 16 dp gap before it, including the first, which sits 16 dp below the
        // subtitle.
        for ((title, body) in tips) {
            Spacer(Modifier.height(16.dp))
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(body, color = muted)
        }
        // This leaves 80 dp of empty space below the last tip when the list is scrolled to its
        // end.
        Spacer(Modifier.height(80.dp))
    }
}
