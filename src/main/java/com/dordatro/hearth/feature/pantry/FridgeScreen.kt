/*
 * Builds a scrolling pantry screen that lists pantry items, lets the user toggle an item's stock
 * or add a new one, and shows recipe matches split into cook-now and close tiers. Repository state
 * is collected as Compose state, so each emission recomposes the screen. Every change runs in a
 * coroutine from a scope tied to this composition. Tapping a recipe card navigates to a route
 * built from the recipe id.
 */
package com.dordatro.hearth.feature.pantry

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.MatchTier
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.components.RecipeCard
import com.dordatro.hearth.ui.components.SectionLabel
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.emberSoft
import com.dordatro.hearth.ui.theme.fieldText
import com.dordatro.hearth.ui.theme.hearthFieldColors
import com.dordatro.hearth.ui.theme.muted

import kotlinx.coroutines.launch

@Composable
fun FridgeScreen(repo: HearthRepository, nav: NavHostController) {
    // Each new value emitted by repo.state triggers a recomposition that re-reads the pantry.
    val s by repo.state.collectAsState()
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    // Not remembered, so matches() is called again on every recomposition.
    val matches = repo.matches()
    // Matches of any other tier are dropped, and each list keeps the order returned by matches().
    val now = matches.filter { it.tier == MatchTier.NOW }
    val close = matches.filter { it.tier == MatchTier.CLOSE }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        Text("Fridge & pantry", style = MaterialTheme.typography.headlineLarge)
        // Counts only in-stock items, so five items with three in stock shows "3 in stock".
        Text("${s.pantry.count { it.inStock }} in stock", color = muted)
        Spacer(Modifier.height(12.dp))
        // Clip comes before background so the fill gets rounded corners, and the inner padding
        // comes after clickable so the whole padded row responds to taps.
        s.pantry.forEach { p ->
            Text(
                p.name,
                modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (p.inStock) emberSoft else cream)
                    .clickable { scope.launch { repo.togglePantry(p.id) } }
                    .padding(12.dp)
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = input, onValueChange = { input = it },
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = fieldText),
            placeholder = { Text("Add an item") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            colors = hearthFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        // The text is passed exactly as typed, and the field is cleared only after addPantry
        // completes, so it keeps its text if that call throws.
        HearthButton("Add to fridge", onClick = {
            scope.launch { repo.addPantry(input); input = "" }
        })

        Spacer(Modifier.height(24.dp))
        SectionLabel("What can I make?")
        // The totals count every match, while only the first six and four get cards, so nine
        // cook-now matches shows "Cook now: 9" beside six cards.
        Text("Cook now: ${now.size}  ·  Close: ${close.size}", color = muted)
        now.take(6).forEach { m ->
            Spacer(Modifier.height(8.dp))
            RecipeCard(m.recipe, "You have everything",
                onOpen = { nav.navigate("recipes/${m.recipe.id}") },
                onFav = { scope.launch { repo.toggleFavorite(m.recipe.id) } })
        }
        close.take(4).forEach { m ->
            Spacer(Modifier.height(8.dp))
            // joinToString uses its default comma separator, giving text like "Need eggs, milk".
            RecipeCard(m.recipe, "Need ${m.missing.joinToString { it.name }}",
                onOpen = { nav.navigate("recipes/${m.recipe.id}") },
                onFav = { scope.launch { repo.toggleFavorite(m.recipe.id) } })
        }
        // Leaves empty space below the last card at the end of the scroll.
        Spacer(Modifier.height(80.dp))
    }
}
