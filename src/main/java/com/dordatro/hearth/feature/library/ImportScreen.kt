/*
 * Shows one screen in two modes, chosen by whether the repository state holds an import draft.
 * With no draft it captures input. Blank text is ignored, text that RecipeParser treats as a URL
 * goes to runImport in a coroutine, and anything else goes to repo.beginImport, the sample
 * included; New blank calls repo.beginBlank. With a draft it renders editable fields, and each
 * edit builds a copied recipe and passes it to repo.patchDraft, so the fields redraw from the
 * repository's draft. Save launches saveDraftAndOpen, Discard calls repo.discardDraft, and
 * fetchPage performs a blocking HTTP GET for page text.
 */
package com.dordatro.hearth.feature.library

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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.core.domain.RecipeParser
import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.Step
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.fieldText
import com.dordatro.hearth.ui.theme.hearthFieldColors
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun ImportScreen(repo: HearthRepository, nav: NavHostController) {
    // Reading importDraft from collected state means a new draft published by the repository
    // redraws the screen and can switch it between capture and review mode.
    val draft = repo.state.collectAsState().value.importDraft
    val scope = rememberCoroutineScope()

    // Field text keeps the body typeface, recoloured for input fields.
    val fieldColors = hearthFieldColors()
    val fieldStyle = MaterialTheme.typography.bodyLarge.copy(color = fieldText)

    if (draft == null) {
        // ---- Capture mode: URL, recipe text, or blank card ----
        var raw by remember { mutableStateOf("") }
        // The MutableState holders are kept, not just their values, because the holders themselves
        // go to runImport so the coroutine can set the error text and busy flag; the delegated
        // vals below only read them.
        val fetchErrorState = remember { mutableStateOf<String?>(null) }
        val fetchError by fetchErrorState
        val fetchingState = remember { mutableStateOf(false) }
        val fetching by fetchingState
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("Import", style = MaterialTheme.typography.headlineLarge)
            Text(
                "Paste a recipe, JSON-LD, or a page address. Parsing stays on this device after the fetch.",
                color = muted,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = raw,
                onValueChange = { raw = it },
                textStyle = fieldStyle,
                placeholder = { Text("https://…  or recipe text, or ingredient lines") },
                modifier = Modifier.fillMaxWidth().height(180.dp),
                shape = RoundedCornerShape(16.dp),
                colors = fieldColors,
            )
            // A URL is fetched on-device, then parsed by the
            // same local parser as pasted text.
            fetchError?.let { Text(it, color = ember) }
            Spacer(Modifier.height(12.dp))
            Row {
                HearthButton(
                    label = if (fetching) "Fetching…" else "Parse", modifier = Modifier.weight(1f),
                ) {
                    val input = raw.trim()
                    // Whitespace-only input is dropped, so the button then does nothing rather
                    // than starting an empty import.
                    if (input.isEmpty()) return@HearthButton
                    // URLs are fetched first. Any other text goes straight to the same beginImport
                    // path. A fetched address is kept as the recipe's source.
                    if (RecipeParser.looksLikeUrl(input)) {
                        // The coroutine runs in the composition's scope, so it is cancelled if
                        // this screen leaves composition.
                        scope.launch { runImport(repo, input, fetchingState, fetchErrorState) }
                    } else {
                        repo.beginImport(input)
                    }
                }
                Spacer(Modifier.padding(4.dp))
                HearthButton("New blank", modifier = Modifier.weight(1f), secondary = true) {
                    // A blank recipe card for hand-entry.
                    repo.beginBlank()
                }
            }
            // The sample takes the same beginImport path as pasted text, never the URL fetch.
            TextButton(onClick = { repo.beginImport(RecipeParser.SAMPLE) }) {
                Text("Load a sample recipe")
            }
        }
        // Returning here keeps the review layout below from composing while no draft exists.
        return
    }

    // ---- Review mode: editable fields before save ----
    val r = draft.recipe
    // A draft whose id matches a saved recipe counts as an edit: this flag changes both headings
    // and makes Discard also pop the back stack.
    val isExisting = repo.state.collectAsState().value.recipes.any { it.id == r.id }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text(
            if (isExisting) "Edit recipe" else "Review import",
            style = MaterialTheme.typography.headlineLarge,
        )
        // Confidence is shown as a truncated percentage, so 0.836 becomes 83%; it is hidden when
        // editing an existing recipe.
        Text(
            if (isExisting) "Change anything, then save. The original is replaced."
            else "Confidence ${(draft.confidence * 100).toInt()}% · fix anything before saving",
            color = muted,
        )

        OutlinedTextField(
            value = r.title,
            onValueChange = { repo.patchDraft(r.copy(title = it)) },
            textStyle = fieldStyle,
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        Spacer(Modifier.height(12.dp))
        // The field keeps what is typed, so it can be cleared before a new number goes in.
        var servingsText by remember(r.id) { mutableStateOf(r.defaultServings.toString()) }
        // Text that is not an integer, or is below 1, is stored as 1: empty gives 1, 0 gives 1,
        // and 4 gives 4, while the field still shows what was typed. Keying remember on r.id
        // resets the text when a different recipe is drafted.
        OutlinedTextField(
            value = servingsText,
            onValueChange = { servingsText = it; repo.patchDraft(r.copy(defaultServings = it.toIntOrNull()?.coerceAtLeast(1) ?: 1)) },
            textStyle = fieldStyle,
            label = { Text("Servings") },
            colors = fieldColors,
        )

        // Multi-select dietary labels, mirrored into dietTags.
        Spacer(Modifier.height(12.dp))
        Text("DIET", color = muted, style = MaterialTheme.typography.labelSmall)
        Text("Check every label that applies. You can pick more than one.", color = muted, style = MaterialTheme.typography.bodyMedium)
        for ((tag, title) in Diet.OPTIONS) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box state is read from dietTags on every draw, and a toggle writes
                // Diet.toggle's result back through patchDraft instead of holding local state.
                val checked = Diet.has(r.dietTags, tag)
                Checkbox(
                    checked = checked,
                    onCheckedChange = { repo.patchDraft(r.copy(dietTags = Diet.toggle(r.dietTags, tag))) },
                    colors = CheckboxDefaults.colors(checkedColor = ember, uncheckedColor = muted, checkmarkColor = onEmber),
                )
                Text(title)
            }
        }

        // Ingredient editing: qty, unit and name per row, add, remove.
        Spacer(Modifier.height(12.dp))
        Text("INGREDIENTS", color = muted, style = MaterialTheme.typography.labelSmall)
        r.ingredients.forEachIndexed { i, ing ->
            Row {
                // As with servings, the field keeps what is typed rather than the number read back.
                var qtyText by remember(ing.id) { mutableStateOf(ing.qty.toString()) }
                // Text that does not parse stores qty 0.0, so clearing the field stores 0.0 while
                // it shows empty, and 2.5 stores 2.5. Because remember sits inside the loop, its
                // slot follows row position; the ing.id key rebuilds the text from the model when
                // a removal shifts another ingredient into that slot.
                OutlinedTextField(
                    value = qtyText,
                    textStyle = fieldStyle,
                    onValueChange = { v ->
                        qtyText = v
                        val next = r.ingredients.toMutableList(); next[i] = ing.copy(qty = v.toDoubleOrNull() ?: 0.0)
                        repo.patchDraft(r.copy(ingredients = next))
                    },
                    modifier = Modifier.weight(0.7f),
                    colors = fieldColors,
                )
                // Each edit copies the list and replaces index i, using the r and i captured when
                // this row was drawn.
                OutlinedTextField(
                    value = ing.unit,
                    textStyle = fieldStyle,
                    onValueChange = { v ->
                        val next = r.ingredients.toMutableList(); next[i] = ing.copy(unit = v)
                        repo.patchDraft(r.copy(ingredients = next))
                    },
                    modifier = Modifier.weight(0.7f),
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = ing.name,
                    textStyle = fieldStyle,
                    onValueChange = { v ->
                        val next = r.ingredients.toMutableList(); next[i] = ing.copy(name = v)
                        repo.patchDraft(r.copy(ingredients = next))
                    },
                    modifier = Modifier.weight(1.4f),
                    colors = fieldColors,
                )
                // Removal is by position, not id, so the row drawn at index i is the one dropped.
                TextButton(onClick = {
                    repo.patchDraft(r.copy(ingredients = r.ingredients.filterIndexed { idx, _ -> idx != i }))
                }) { Text("✕") }
            }
        }
        // The id search starts at size + 1. For example, with ids ending ing-1, ing-3 and ing-4 it
        // tries 4, finds it taken, and picks 5. A new row starts with quantity 1.0, an empty name
        // and unit, and Aisle.Other.
        TextButton(onClick = {
            // The first free number, so an id left by a removed row is not given twice.
            val n = generateSequence(r.ingredients.size + 1) { it + 1 }.first { n -> r.ingredients.none { it.id == "${r.id}-ing-$n" } }
            repo.patchDraft(
                r.copy(ingredients = r.ingredients + Ingredient(
                    id = "${r.id}-ing-$n",
                    name = "",
                    qty = 1.0,
                    unit = "",
                    aisle = Aisle.Other,
                )),
            )
        }) { Text("+ Add ingredient") }

        // Step editing: text edit, remove, add.
        Text("STEPS", color = muted, style = MaterialTheme.typography.labelSmall)
        // Steps are edited by index the same way as ingredients, and their order is zero-based,
        // matching the renumbering on removal.
        r.steps.forEachIndexed { i, s ->
            Row {
                OutlinedTextField(
                    value = s.text,
                    textStyle = fieldStyle,
                    onValueChange = { v ->
                        val next = r.steps.toMutableList(); next[i] = s.copy(text = v)
                        repo.patchDraft(r.copy(steps = next))
                    },
                    modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                    colors = fieldColors,
                )
                // Remove the step and renumber the rest.
                TextButton(onClick = {
                    val next = r.steps.filterIndexed { idx, _ -> idx != i }
                        .mapIndexed { idx, st -> st.copy(order = idx) }
                    repo.patchDraft(r.copy(steps = next))
                }) { Text("✕") }
            }
        }
        // The new step takes order equal to the current size, the next zero-based position, so
        // three steps ordered 0 to 2 gain one with order 3. Its id uses the same first-free-number
        // search as ingredients.
        TextButton(onClick = {
            val n = generateSequence(r.steps.size + 1) { it + 1 }.first { n -> r.steps.none { it.id == "${r.id}-step-$n" } }
            repo.patchDraft(
                r.copy(steps = r.steps + Step(
                    id = "${r.id}-step-$n",
                    order = r.steps.size,
                    text = "",
                )),
            )
        }) { Text("+ Add step") }

        OutlinedTextField(
            value = r.notes,
            textStyle = fieldStyle,
            onValueChange = { repo.patchDraft(r.copy(notes = it)) },
            label = { Text("Notes") },
            modifier = Modifier.fillMaxWidth().height(100.dp),
            colors = fieldColors,
        )

        Spacer(Modifier.height(12.dp))
        Row {
            HearthButton("Save", modifier = Modifier.weight(1f)) {
                // Saving runs in the screen's coroutine scope through saveDraftAndOpen, which is
                // given the NavHostController.
                scope.launch { saveDraftAndOpen(repo, nav) }
            }
            Spacer(Modifier.padding(4.dp))
            HearthButton("Discard", modifier = Modifier.weight(1f), secondary = true) {
                // For a new import only discardDraft runs and the route stays on this screen; for
                // an edit the back stack is also popped.
                repo.discardDraft()
                if (isExisting) nav.popBackStack()
            }
        }
        if (draft.raw.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text("RAW", color = muted, style = MaterialTheme.typography.labelSmall)
            // The raw source text is shown below the form, cut to its first 4,000 characters.
            Text(draft.raw.take(4000), style = MaterialTheme.typography.bodyMedium, color = muted)
        }
        // The bottom spacer leaves empty room under the last item when scrolled to the end.
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Fetch a page and hand back its raw text, capped at 450,000 characters.
 */
internal fun fetchPage(url: String): String {
    // The connection blocks, so on Android it must run off the main thread, where network calls
    // are rejected. Connect and read each time out after 9 seconds, and redirects are followed
    // only within the same protocol. The Accept header ranks HTML first, then JSON.
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 9000
        readTimeout = 9000
        instanceFollowRedirects = true
        setRequestProperty("Accept", "text/html,application/json;q=0.9,*/*;q=0.8")
        setRequestProperty("User-Agent", "HearthCookbook/1.1 (recipe import)")
    }
    // Reading responseCode sends the request. Any status outside 200 to 299, including a redirect
    // that was not followed, throws with a message worded for the user.
    if (conn.responseCode !in 200..299) {
        throw IllegalStateException("That page returned ${conn.responseCode}. Try pasting the recipe text instead.")
    }
    // The whole body is read into memory, decoded as UTF-8 by Kotlin's bufferedReader default,
    // before the 450,000-character cap is applied.
    val html = conn.inputStream.bufferedReader().use { it.readText() }
    return html.take(450_000)
}
