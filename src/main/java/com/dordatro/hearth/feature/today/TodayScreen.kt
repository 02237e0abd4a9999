/*
 * Builds the home screen from the repository's state flow, recomputing on every recomposition a
 * time-of-day greeting, the count of recipes the fridge can make now, tonight's planned dinner,
 * favorites and recently cooked recipes. Tiles and cards navigate by string routes, "fridge" and
 * "recipes/{id}". Star taps call the repository's toggleFavorite in a coroutine tied to this
 * composition.
 */
package com.dordatro.hearth.feature.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.MatchTier
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.ui.components.RecipeCard
import com.dordatro.hearth.ui.components.SectionLabel
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.emberSoft
import com.dordatro.hearth.ui.theme.muted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun TodayScreen(repo: HearthRepository, nav: NavHostController) {
    // Each emission of repo.state recomposes the screen, so every value derived below is
    // recalculated then rather than remembered.
    val state by repo.state.collectAsState()
    val scope = rememberCoroutineScope()
    val greeting = run {
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Hours 0 to 11 give morning, 12 to 16 afternoon, and 17 to 23 evening, so 16:59 is
        // afternoon and 17:00 is evening.
        when { h < 12 -> "Good morning"; h < 17 -> "Good afternoon"; else -> "Good evening" }
    }
    // The device's default locale decides the day and month names, for example "Tue 4 Mar" in
    // English.
    val dateLabel = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date())

    val favorites = state.recipes.filter { it.isFavorite && !it.isArchived }
    // Keeps the order of recentlyCooked and drops entries whose recipeId matches no recipe. A
    // recipe cooked twice appears twice.
    val recent = state.recentlyCooked.mapNotNull { c -> state.recipes.find { it.id == c.recipeId } }
    // Calls matches() again on every recomposition and counts only NOW-tier results.
    val matchCount = repo.matches().count { it.tier == MatchTier.NOW }
    val (week, year) = HearthRepository.currentWeek()
    // Monday-based index of today
    val dayOfWeek = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7
    // Calendar numbers Sunday as 1 through Saturday as 7, so (2+5)%7 gives 0 for Monday and
    // (1+5)%7 gives 6 for Sunday. The plan slot must match this week, year, day index and DINNER.
    // Without such a slot, tonight is null and the Tonight section is skipped.
    val tonight = state.plan.find { it.week == week && it.year == year && it.day == dayOfWeek && it.meal == MealSlot.DINNER }
    // A slot whose recipeId has no matching recipe also leaves tonightRecipe null.
    val tonightRecipe = tonight?.let { s -> state.recipes.find { it.id == s.recipeId } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("$greeting · $dateLabel", color = muted, style = MaterialTheme.typography.bodyMedium)
        Text("What's cooking tonight?", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(20.dp))

        // Quick start tile
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cream)
                .clickable { nav.navigate("fridge") }.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BoxIcon()
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Quick start")
                // Picks the phrase by count: 1 gives "1 recipe matches" and 0 gives "0 recipes
                // match".
                Text("$matchCount ${if (matchCount == 1) "recipe matches" else "recipes match"} your fridge", color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = muted)
        }

        if (tonightRecipe != null) {
            Spacer(Modifier.height(28.dp))
            SectionLabel("Tonight")
            // The favorite toggle runs in the composition scope, so it is cancelled if the screen
            // leaves composition first.
            RecipeCard(tonightRecipe, "On the plan for dinner", { nav.navigate("recipes/${tonightRecipe.id}") }, onFav = {
                scope.launch { repo.toggleFavorite(tonightRecipe.id) }
            })
        }

        Spacer(Modifier.height(28.dp))
        // The label shows the full favorites count even though only the first four cards are drawn
        // below.
        SectionLabel("Favorites  (${favorites.size})")
        if (favorites.isEmpty()) Text("Star a recipe to pin it here.", color = muted)
        else favorites.take(4).forEach {
            Spacer(Modifier.height(8.dp))
            RecipeCard(it, null, { nav.navigate("recipes/${it.id}") }, onFav = { scope.launch { repo.toggleFavorite(it.id) } })
        }

        Spacer(Modifier.height(28.dp))
        SectionLabel("Recently cooked")
        if (recent.isEmpty()) Text("Cook something — your first session is one tap away.", color = muted)
        else recent.take(3).forEach {
            Spacer(Modifier.height(8.dp))
            RecipeCard(it, null, { nav.navigate("recipes/${it.id}") }, onFav = { scope.launch { repo.toggleFavorite(it.id) } })
        }
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Draws the quick-start tile's leading graphic, a 48dp rounded square in emberSoft with an ember
 * kitchen icon centred in it.
 */
@Composable
private fun BoxIcon() {
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(emberSoft), contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Kitchen, null, tint = ember)
    }
}
