/*
 * Renders the shopping list held in the repository's state, grouped by aisle, with a count of
 * unticked items, and lets the user tick, add or mark items bought. Every change is a repository
 * call launched in a coroutine scope tied to this composable. The screen keeps no copy of the list
 * and redraws whenever repo.state emits. The only local state is the draft text for a new item.
 */
package com.dordatro.hearth.feature.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.unit.dp

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Shopping
import com.dordatro.hearth.core.domain.Units
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.theme.fieldText
import com.dordatro.hearth.ui.theme.hearthFieldColors
import com.dordatro.hearth.ui.theme.muted

import kotlinx.coroutines.launch

@Composable
fun ListsScreen(repo: HearthRepository) {
    // collectAsState with no initial value works only on a StateFlow, so each emission recomposes
    // the whole screen with the latest snapshot.
    val state by repo.state.collectAsState()
    val scope = rememberCoroutineScope()
    var extra by remember { mutableStateOf("") }
    // Grouping is recomputed on every recomposition, so it always matches the current items.
    val grouped = Shopping.groupByAisle(state.shopping)
    // For example, five items with two ticked shows "3 left".
    val left = state.shopping.count { !it.checked }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Shopping list", style = MaterialTheme.typography.headlineLarge)
        Text("Auto-merged · $left left", color = muted)
        Spacer(Modifier.height(12.dp))
        grouped.forEach { (aisle, items) ->
            Text(aisle.name.uppercase(), style = MaterialTheme.typography.labelSmall, color = muted, modifier = Modifier.padding(top = 12.dp))
            items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { repo.toggleBought(item.id) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row click and the checkbox launch the same toggleBought call, so tapping
                    // the label or the box toggles the item once.
                    Checkbox(
                        checked = item.checked,
                        onCheckedChange = { scope.launch { repo.toggleBought(item.id) } },
                    )
                    // The amount is formatted with the unit system from settings, so switching
                    // units changes this text without touching stored quantities.
                    Text(
                        "${Units.displayAmount(item.qty, item.unit, state.settings.units, item.name)} ${item.name}",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // This message appears after the loop, so it shows only when no aisle groups were drawn.
        if (state.shopping.isEmpty()) {
            Text("Plan a few meals and this list writes itself.", color = muted)
        }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = extra,
            onValueChange = { extra = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = fieldText),
            placeholder = { Text("Add an item") },
            singleLine = true,
            colors = hearthFieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The field is cleared only after addManualItem returns, so a call that throws leaves
            // the typed text in place.
            HearthButton("Add", onClick = { scope.launch { repo.addManualItem(extra); extra = "" } }, modifier = Modifier.weight(1f))
            Spacer(Modifier.padding(4.dp))
            // The two buttons share the row equally through matching weight(1f).
            HearthButton("Mark bought", onClick = { scope.launch { repo.markAllBought() } }, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(80.dp))
    }
}
