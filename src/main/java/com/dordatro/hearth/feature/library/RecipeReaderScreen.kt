/*
 * Renders one recipe, found by id in the repository's observed state, as a scrollable reader whose
 * servings counter rescales every ingredient amount through CookMath.rescaleQty and then formats
 * it with Units.displayAmount for the unit system in settings. Favorite, copy, add-to-list, cook
 * and delete run as suspend helpers launched on a coroutine scope tied to this composition. Edit,
 * back and not-found actions navigate by route string. Delete only runs from a confirmation dialog
 * controlled by a local flag.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.CookMath
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.core.domain.Units
import com.dordatro.hearth.feature.more.PrintRecipes
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.muted
import kotlinx.coroutines.launch

/** Full recipe reader: servings scaling, rescaled amounts, favorite, edit, print, delete and cook. */
@Composable
fun RecipeReaderScreen(repo: HearthRepository, id: String, nav: NavHostController) {
    // Collecting the repository state makes the screen recompose on every emission, so favorite
    // status, edits and deletion show up here without reloading.
    val s by repo.state.collectAsState()
    val recipe = s.recipes.firstOrNull { it.id == id }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // This case covers an id with no matching recipe, such as after a delete. The return comes
    // before any remember call, so servings and dialog state exist only while a recipe is shown.
    if (recipe == null) {
        Column(Modifier.padding(20.dp)) {
            Text("Recipe not found.")
            HearthButton("Back to library", onClick = { nav.navigate("recipes") })
        }
        return
    }
    // The remember call has no key, so the chosen servings survive recomposition. It is not reset
    // if the recipe's defaultServings later changes.
    val servingsState = remember { mutableIntStateOf(recipe.defaultServings) }
    // The state holder is kept apart from the delegated var so startCookSession can receive it and
    // work with the current servings.
    var servings by servingsState
    val confirmDeleteState = remember { mutableStateOf(false) }
    // The holder is passed to deleteRecipeAndExit so the delete helper can clear the flag.
    var confirmDelete by confirmDeleteState
    val system = Units.resolved(s.settings.units)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(Modifier.clickable { nav.popBackStack() }, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ChevronLeft, null, tint = muted); Text("Library", color = muted)
        }
        Text("${recipe.cuisine} · ${recipe.folder}".uppercase(), color = muted, style = MaterialTheme.typography.labelSmall)
        Text(recipe.title, style = MaterialTheme.typography.headlineLarge)
        // Total time is the sum of prep and cook, so 15m prep and 30m cook shows 45m total.
        Text(
            "${recipe.prepTimeMin + recipe.cookTimeMin}m total  ·  ${recipe.prepTimeMin}m prep  ·  ${recipe.cookTimeMin}m cook",
            color = muted
        )
        val dietLine = Diet.line(recipe.dietTags)
        // The diet line is skipped when Diet.line yields an empty string.
        if (dietLine.isNotEmpty()) Text(dietLine, color = muted)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Servings", color = muted)
            // Servings never drop below 1, so pressing minus at 1 keeps it at 1. The plus button
            // has no upper limit.
            IconButton(onClick = { servings = (servings - 1).coerceAtLeast(1) }) { Text("−") }
            Text("$servings")
            IconButton(onClick = { servings = servings + 1 }) { Text("+") }
            // The heart icon reads isFavorite from repository state, so it changes only after the
            // toggle is reflected in a new emission.
            IconButton(onClick = { scope.launch { toggleFavorite(repo, recipe) } }) {
                Icon(if (recipe.isFavorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, null, tint = ember)
            }
            IconButton(onClick = { PrintRecipes.print(ctx, listOf(recipe)) }) { Text("Print") }
        }
        Row {
            // Navigation to the import route happens only when beginEdit returns true.
            TextButton(onClick = { if (repo.beginEdit(recipe.id)) nav.navigate("import") }) { Text("Edit") }
            TextButton(onClick = { scope.launch { cloneRecipe(repo, recipe, nav) } }) { Text("Copy") }
            TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
        }

        Spacer(Modifier.height(16.dp))
        Text("INGREDIENTS", color = muted, style = MaterialTheme.typography.labelSmall)
        // Each amount is scaled from defaultServings to the current servings before formatting, so
        // the text shown is also what a tap sends.
        recipe.ingredients.forEach { ing ->
            val shown = Units.displayAmount(
                CookMath.rescaleQty(ing.qty, recipe.defaultServings, servings),
                ing.unit, system, ing.name
            )
            Row(Modifier.fillMaxWidth()
                .padding(vertical = 8.dp)
                .clickable { scope.launch { addIngredientItem(repo, shown, ing) } }
            ) {
                Text(ing.name, Modifier.weight(1f))
                Text(shown, color = muted)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("STEPS", color = muted, style = MaterialTheme.typography.labelSmall)
        recipe.steps.forEachIndexed { i, st ->
            Row(Modifier.padding(vertical = 8.dp)) {
                Text("${i + 1}", Modifier.width(28.dp), color = muted)
                Column {
                    Text(st.text)
                    // Integer division truncates, so a 90 second timer shows 1 min and anything
                    // under 60 seconds shows 0 min.
                    st.timerSec?.let { Text("Timer ${it / 60} min", color = muted, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
        // Blank or whitespace-only notes are hidden together with their spacer.
        if (recipe.notes.isNotBlank()) {
            Spacer(Modifier.height(12.dp)); Text(recipe.notes, color = muted)
        }
        Spacer(Modifier.height(24.dp))
        Row {
            // The List button adds the whole recipe's ingredients in one call, independent of the
            // servings counter.
            HearthButton("List", Modifier.weight(1f), secondary = true, onClick = { scope.launch { addRecipeIngredients(recipe, repo) } })
            Spacer(Modifier.width(8.dp))
            HearthButton("Cook", Modifier.weight(1f), onClick = { scope.launch { startCookSession(repo, recipe, nav, servingsState) } })
        }
        Spacer(Modifier.height(80.dp))
    }

    // The dialog is shown only while the flag is set. Dismissing or cancelling clears it, while
    // confirming hands the flag's holder to the delete helper.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { scope.launch { deleteRecipeAndExit(repo, recipe, nav, confirmDeleteState) } }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete this recipe?") }, text = { Text("${recipe.title} will be removed from this device. This cannot be undone.") }
        )
    }
}
