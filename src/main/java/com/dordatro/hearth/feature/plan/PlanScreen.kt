/*
 * Shows the current week's meal plan as a horizontally scrolling grid of days by meals and lets
 * the user assign or clear a recipe for a cell. Repository state is collected as Compose state,
 * and the plan and recipe lists are derived from it on each recomposition. Tapping a cell stores
 * its day and meal in local state, which opens a picker below the grid listing non-archived
 * recipes that match the shared diet filter. Picking a recipe or clearing the slot calls the
 * repository in a coroutine and then closes the picker.
 */
package com.dordatro.hearth.feature.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.core.model.DAYS
import com.dordatro.hearth.core.model.MEALS
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.ui.components.Chip
import com.dordatro.hearth.ui.components.HearthButton
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.emberSoft
import com.dordatro.hearth.ui.theme.muted

import kotlinx.coroutines.launch

@Composable
fun PlanScreen(repo: HearthRepository, nav: NavHostController) {
    val s by repo.state.collectAsState()
    val (week, year) = HearthRepository.currentWeek()
    // Only entries whose week and year both match the current week are kept, so plan rows for
    // other weeks never reach the grid.
    val slots = s.plan.filter { it.week == week && it.year == year }
    val scope = rememberCoroutineScope()
    // Holds the day index and meal of the tapped cell; null hides the assign panel.
    var picking by remember { mutableStateOf<Pair<Int, MealSlot>?>(null) }
    // One filter id drives both chip rows and the pickable list, so changing it in either row
    // updates the other row and the list.
    var dietFilter by remember { mutableStateOf("all") }
    // Archived recipes are never offered for assignment, whatever the diet filter is set to.
    val pickable = s.recipes.filter { !it.isArchived && Diet.matches(it.dietTags, dietFilter) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Plan", style = MaterialTheme.typography.headlineLarge)
        Text("Week $week · tap a cell to assign a recipe", color = muted)
        Spacer(Modifier.height(12.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            for ((id, label) in Diet.FILTERS) {
                Chip(label, dietFilter == id) { dietFilter = id }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
            Column {
                // Offsets the meal labels by roughly the height of the day header in each day
                // column.
                Spacer(Modifier.height(28.dp))
                for (slot in MEALS) {
                    Text(slot.name.lowercase().replaceFirstChar { it.titlecase() }, Modifier.height(56.dp).width(88.dp), color = muted)
                }
            }
            for ((day, dayLabel) in DAYS.withIndex()) {
                Column(Modifier.padding(end = 8.dp).width(110.dp)) {
                    Text(dayLabel, color = muted, style = MaterialTheme.typography.labelSmall)
                    for (slot in MEALS) {
                        // find returns the first entry for this day and meal, so only that entry
                        // is shown when several match.
                        val cell = slots.find { it.day == day && it.meal == slot }
                        // If the entry's recipeId matches no recipe, recipe is null and the cell
                        // renders as an empty "+" cell on cream.
                        val recipe = cell?.let { c -> s.recipes.find { it.id == c.recipeId } }
                        Column(Modifier.padding(vertical = 4.dp).height(52.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(if (recipe != null) emberSoft else cream).clickable { picking = day to slot }.padding(8.dp)) {
                            Text(recipe?.title ?: "+", style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Goes to the "lists" route on the nav controller.
        HearthButton("Shopping list") { nav.navigate("lists") }

        picking?.let { (day, slot) ->
            Spacer(Modifier.height(16.dp))
            // day comes from DAYS.withIndex, so this index always lies within DAYS.
            Text("Assign ${DAYS[day]} ${slot.name.lowercase()}", style = MaterialTheme.typography.titleLarge)
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                for ((id, label) in Diet.FILTERS) {
                    Chip(label, dietFilter == id) { dietFilter = id }
                }
            }
            if (pickable.isEmpty()) Text("No recipes match this filter.", Modifier.padding(12.dp), color = muted)
            for (r in pickable) {
                val tagLine = Diet.line(r.dietTags)
                Column(Modifier.fillMaxWidth().clickable {
                    // picking is reset only after assignPlan returns inside the coroutine, so the
                    // panel stays open while that call runs.
                    scope.launch { repo.assignPlan(day, slot, r.id, r.defaultServings); picking = null }
                }.padding(12.dp)) {
                    Text(r.title)
                    if (tagLine.isNotEmpty()) Text(tagLine, color = muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text("Clear slot", Modifier.clickable {
                // The entry id is looked up again when clicked. On an empty slot it is null, so
                // nothing is cleared, but the panel still closes.
                val id = slots.find { it.day == day && it.meal == slot }?.id
                if (id != null) scope.launch { repo.clearPlanSlot(id) }
                picking = null
            }.padding(12.dp), color = muted)
        }
        Spacer(Modifier.height(80.dp))
    }
}
