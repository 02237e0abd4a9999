/*
 * Shows every setting bound to the repository's current state and writes each change back through
 * a small setter launched in the composition's scope. The controls re-render from the new state,
 * not from local copies. Export writes the repository's backup snapshot as JSON to a document the
 * user picks. Restore reads a picked file, parses it and holds the result in pendingRestore until
 * the user confirms or cancels. A single status string reports the last save or parse error.
 * Choices and FlagRow are the row shapes for multi-value and on/off settings.
 */
package com.dordatro.hearth.feature.more

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Backup
import com.dordatro.hearth.core.domain.HearthBackup
import com.dordatro.hearth.core.model.Appearance
import com.dordatro.hearth.core.model.TypeScale
import com.dordatro.hearth.core.model.UnitSystem
import com.dordatro.hearth.ui.components.Chip
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.components.SectionLabel
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.fieldText
import com.dordatro.hearth.ui.theme.hearthFieldColors
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings, each shown with its current value, and the backup export and restore. */
@Composable
fun SettingsScreen(repo: HearthRepository) {
    val s by repo.state.collectAsState()
    val settings = s.settings
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is the typed name, which goes to sanitizeFilename as typed, even when empty. The
    // placeholder only shows a suggestion and is never used as the value.
    var fileName by remember { mutableStateOf("") }
    // The parsed backup waiting for confirmation. While it is non-null, the confirm block shows.
    // Cancel clears it without touching the store.
    val pendingRestore = remember { mutableStateOf<HearthBackup?>(null) }
    val status = remember { mutableStateOf("") }

    // A null uri means the picker was dismissed, so nothing is written and the status stays as it
    // was.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            val json = Backup.toJson(repo.snapshotBackup())
            // The snapshot and its JSON are built before switching dispatchers, so only the file
            // write runs on IO.
            withContext(Dispatchers.IO) {
                // use closes the stream after the single write, even if the write throws.
                context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
            }
            status.value = "Backup saved."
        }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The file is read on IO. An unreadable uri or a null stream gives empty text, which
            // still goes to Backup.parse. On success the status is cleared, so an old error does
            // not sit beside the new prompt. On failure the message becomes the status, and any
            // earlier pending backup stays.
            val text = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            // Backup.parse's message says what is wrong with the file.
            runCatching { Backup.parse(text) }
                .onSuccess { pendingRestore.value = it; status.value = "" }
                .onFailure { status.value = it.message.orEmpty() }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Settings", style = MaterialTheme.typography.headlineLarge)
        Text("Kept on this device and in every backup.", color = muted)

        // Each chip passes its own enum value to the setter. The highlighted chip is the one equal
        // to the stored value, so Auto stores AUTO itself.
        Choices("Units", listOf(UnitSystem.METRIC to "Metric", UnitSystem.IMPERIAL to "Imperial", UnitSystem.AUTO to "Auto"), settings.units) {
            scope.launch { setUnitSystem(repo, it) }
        }
        Choices("Appearance", listOf(Appearance.LIGHT to "Light", Appearance.DARK to "Dark", Appearance.SYSTEM to "System"), settings.appearance) {
            scope.launch { setAppearance(repo, it) }
        }
        Choices("Text size", listOf(TypeScale.MD to "Medium", TypeScale.LG to "Large", TypeScale.XL to "Extra large"), settings.typeScale) {
            scope.launch { setTypeScale(repo, it) }
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("Cook Mode")
        // Each toggle launches its own coroutine. A checkbox shows its new value only once the
        // repository state changes, because checked is read from settings.
        FlagRow("Auto-advance when a timer ends", settings.autoAdvance) { v -> scope.launch { setAutoAdvance(repo, v) } }
        FlagRow("Sound", settings.sound) { v -> scope.launch { setSound(repo, v) } }
        FlagRow("Haptics", settings.haptics) { v -> scope.launch { setHaptics(repo, v) } }
        FlagRow("Voice commands", settings.voice) { v -> scope.launch { setVoice(repo, v) } }
        Spacer(Modifier.height(12.dp))
        SectionLabel("Display")
        FlagRow("High contrast", settings.highContrast) { v -> scope.launch { setHighContrast(repo, v) } }
        FlagRow("Reduce motion", settings.reduceMotion) { v -> scope.launch { setReduceMotion(repo, v) } }
        Spacer(Modifier.height(12.dp))
        SectionLabel("Shopping list")
        // patchSettings is awaited before rebuildShopping in the same coroutine, so the rebuild
        // reads the new flag.
        FlagRow("Skip pantry items on the list", settings.skipPantryOnList) { v ->
            // The list is rebuilt from the plan so that the change shows at once.
            scope.launch { repo.patchSettings { it.copy(skipPantryOnList = v) }; repo.rebuildShopping() }
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("Backup")
        OutlinedTextField(
            value = fileName,
            onValueChange = { fileName = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = fieldText),
            label = { Text("File name") },
            placeholder = { Text(Backup.defaultFilename()) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = hearthFieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        Row {
            // The name is only a suggestion for the system's create-document picker, and the user
            // can still change it there.
            HearthButton("Export backup", Modifier.weight(1f)) { export.launch(Backup.sanitizeFilename(fileName)) }
            Spacer(Modifier.padding(4.dp))
            // Every MIME type is offered. Whether the file is a backup is left to Backup.parse.
            HearthButton("Restore", Modifier.weight(1f), secondary = true) { restore.launch(arrayOf("*/*")) }
        }
        // This block exists only while a parsed backup waits for an answer.
        pendingRestore.value?.let { backup ->
            Spacer(Modifier.height(12.dp))
            Text("This backup holds ${Backup.summary(backup)}. Restoring replaces what is on this device.")
            Row {
                HearthButton("Restore this backup", Modifier.weight(1f)) {
                    // restoreBackup receives the two state holders, not their values, so it can
                    // update them itself.
                    scope.launch { restoreBackup(repo, backup, pendingRestore, status) }
                }
                Spacer(Modifier.padding(4.dp))
                HearthButton("Cancel", Modifier.weight(1f), secondary = true) { pendingRestore.value = null }
            }
        }
        // The status row is hidden while the status is empty, which is what a successful parse
        // leaves.
        if (status.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(status.value, color = muted)
        }
        Spacer(Modifier.height(80.dp))
    }
}

/** A setting with a few values, one chip each. */
@Composable
private fun <T> Choices(title: String, options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    Spacer(Modifier.height(20.dp))
    SectionLabel(title)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        // selected == value compares with equals, so enum options match the stored setting
        // directly. The row scrolls sideways when the chips do not fit.
        for ((value, label) in options) Chip(label, selected == value) { onPick(value) }
    }
}

/** A setting that is on or off; the whole row toggles it. */
@Composable
private fun FlagRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row and the checkbox both report the new value: the row negates checked, and the
    // checkbox passes its own new state.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(checkedColor = ember, uncheckedColor = muted, checkmarkColor = onEmber),
        )
        Text(label)
    }
}
