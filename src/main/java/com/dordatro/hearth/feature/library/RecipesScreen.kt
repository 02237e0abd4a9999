/*
 * Renders the recipe library as one vertically scrolling column driven by the repository's state
 * flow. Search text and diet filter live in the repository, so every field or chip edit launches a
 * repository call and the screen only changes once new state is emitted. Recipe cards hand
 * opening, editing, copying and favoriting straight to the repository and navigation. Deleting is
 * two-step: the card only records the recipe id in local state, and the confirmation dialog
 * performs the removal.
 */
package com.dordatro.hearth.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.ui.components.Chip
import com.dordatro.hearth.ui.components.RecipeCard
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.fieldText
import com.dordatro.hearth.ui.theme.hearthFieldColors
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber
import kotlinx.coroutines.launch

/** Library tab: list, search, diet filters, favorites, edit, clone and delete. */
@Composable
fun RecipesScreen(repo: HearthRepository, nav: NavHostController) {
    // Each emission of repo.state recomposes the screen, which is what keeps the header, field,
    // chips and dialog current.
    val s by repo.state.collectAsState()
    // Recomputed on every recomposition rather than remembered, so the list is refreshed whenever
    // a new state emission recomposes the screen.
    val recipes = repo.filterRecipes()
    val scope = rememberCoroutineScope()
    // Id of the recipe awaiting delete confirmation; null means no dialog is shown. It is kept
    // across recompositions by remember, not across configuration changes.
    var pendingDelete by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text("Recipes", style = MaterialTheme.typography.headlineLarge)
                // Picks the singular only for exactly one match: 1 gives "1 recipe", while 0 and 2
                // give "0 recipes" and "2 recipes".
                Text(
                    "${recipes.size} ${if (recipes.size == 1) "recipe" else "recipes"}",
                    color = muted,
                )
            }
            // Opens the import route without calling beginEdit first, unlike a card's edit action,
            // which uses the same route.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(ember)
                    .clickable { nav.navigate("import") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Add, "Add recipe", tint = onEmber)
            }
        }

        Spacer(Modifier.height(16.dp))
        // The field shows s.search, not local text, so typed characters appear only after
        // setSearch runs in its coroutine and the state is emitted again.
        OutlinedTextField(
            value = s.search,
            onValueChange = { scope.launch { repo.setSearch(it) } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search recipes") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            shape = RoundedCornerShape(16.dp),
            colors = hearthFieldColors(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = fieldText),
        )

        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair is an id and a label; a chip is selected when its id equals s.filter, and
            // tapping it passes that id to setFilter.
            for ((id, label) in Diet.FILTERS) {
                Chip(label, selected = s.filter == id) {
                    scope.launch { repo.setFilter(id) }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Shown only when nothing matches, while the cards loop below then draws nothing.
        if (recipes.isEmpty()) {
            Text("No recipes match. Try another filter, or import one.", color = muted)
        }

        for (r in recipes) {
            Spacer(Modifier.height(8.dp))
            // Edit navigates only when beginEdit returns true, and opening goes to the recipes
            // route with this recipe's id.
            RecipeCard(
                recipe = r,
                onOpen = { nav.navigate("recipes/${r.id}") },
                onEdit = { if (repo.beginEdit(r.id)) nav.navigate("import") },
                onCopy = {
                    // Open the copy once it has been created.
                    scope.launch {
                        // Navigates to the new copy only when cloneRecipe returns a non-null id; a
                        // null result leaves the screen as it is.
                        repo.cloneRecipe(r.id)?.let { id ->
                            nav.navigate("recipes/$id")
                        }
                    }
                },
                onDelete = { pendingDelete = r.id },
                onFav = { scope.launch { repo.toggleFavorite(r.id) } },
            )
        }

        // The title is looked up in the full s.recipes list, not the filtered one. It falls back
        // to "this recipe" if the id is no longer there.
        pendingDelete?.let { id ->
            val title = s.recipes.firstOrNull { it.id == id }?.title ?: "this recipe"
            // Confirming launches deleteRecipe and clears pendingDelete at once, without waiting
            // for the delete to finish, so the dialog closes immediately.
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { repo.deleteRecipe(id) }
                        pendingDelete = null
                    }) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
                },
                title = { Text("Delete this recipe?") },
                text = { Text("$title will be removed from this device. This cannot be undone.") },
            )
        }

        // Adds 80dp of empty space after the last card, at the end of the scrolling column.
        Spacer(Modifier.height(80.dp))
    }
}
