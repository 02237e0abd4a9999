/*
 * Builds the app shell: it collects the repository state, shows an onboarding card until the
 * onboarded flag is set, then hosts every screen in one NavHost. Width decides the navigation
 * chrome: a bottom bar on compact widths, a 224dp side rail otherwise. Both read the current route
 * from the back stack, highlight tabs by route prefix, and disappear while a cook screen is open.
 * The bare "cook" destination only redirects, replacing itself with "cook/{id}" or the recipe
 * list. Each screen gets the same repository, and most also get the nav controller.
 */
package com.dordatro.hearth.feature.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dordatro.hearth.MainActivity
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.model.AppInfo
import com.dordatro.hearth.core.model.UnitSystem
import com.dordatro.hearth.feature.cook.CookModeScreen
import com.dordatro.hearth.feature.library.ImportScreen
import com.dordatro.hearth.feature.library.RecipeReaderScreen
import com.dordatro.hearth.feature.library.RecipesScreen
import com.dordatro.hearth.feature.more.CoachScreen
import com.dordatro.hearth.feature.more.MoreScreen
import com.dordatro.hearth.feature.more.SettingsScreen
import com.dordatro.hearth.feature.pantry.FridgeScreen
import com.dordatro.hearth.feature.plan.ListsScreen
import com.dordatro.hearth.feature.plan.PlanScreen
import com.dordatro.hearth.feature.today.TodayScreen
import com.dordatro.hearth.ui.theme.HearthTheme
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.emberSoft
import com.dordatro.hearth.ui.theme.ink
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber
import com.dordatro.hearth.ui.theme.paper
import kotlinx.coroutines.launch

/** A bottom-bar or rail destination. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/** Destinations. `cook` without an id opens the current cook session if one exists. */
private val TABS = listOf(
    Tab("today", "Today", Icons.Outlined.WbSunny),
    Tab("recipes", "Recipes", Icons.Outlined.MenuBook),
    Tab("cook", "Cook", Icons.Outlined.LocalFireDepartment),
    Tab("plan", "Plan", Icons.Outlined.CalendarMonth),
    Tab("more", "More", Icons.Outlined.MoreHoriz),
)

/**
 * Each new value of repo.state recomposes the root, and the theme is rebuilt from that state's
 * settings, so a settings change restyles the whole tree.
 */
@Composable
fun HearthRoot(repo: HearthRepository) {
    val state by repo.state.collectAsState()

    HearthTheme(settings = state.settings) {
        // Returning early happens before rememberNavController, so no back stack exists during
        // onboarding; once the flag flips, the shell composes fresh and starts at "today".
        if (!state.onboarded) {
            Onboarding(repo)
            return@HearthTheme
        }

        val nav = rememberNavController()
        // The safe cast gives null when the context is not a MainActivity. The size class is then
        // null, compact becomes true, and the layout falls back to the bottom bar.
        val activity = LocalContext.current as? MainActivity
        val sizeClass = activity?.let { calculateWindowSizeClass(it).widthSizeClass }
        // Only the Compact width class counts as compact; Medium and Expanded widths get the rail.
        val compact = sizeClass == null || sizeClass == WindowWidthSizeClass.Compact

        val backStack by nav.currentBackStackEntryAsState()
        // This is the destination's route pattern, not the filled-in path. An open cook screen
        // reports "cook/{id}", which starts with "cook/", while the bare "cook" redirect does not.
        // Before the graph has a destination the route is an empty string.
        val route = backStack?.destination?.route.orEmpty()
        val inCook = route.startsWith("cook/")

        // The Scaffold's inner padding reserves room for the bottom bar when one is shown; the
        // rail sits inside the Row instead.
        Scaffold(
            bottomBar = {
                if (compact && !inCook) BottomNav(nav, route)
            },
            containerColor = paper,
        ) { padding ->
            Row(Modifier.fillMaxSize().padding(padding)) {
                if (!compact && !inCook) Rail(nav, route)
                // weight(1f) gives the content whatever width the rail leaves, or the full width
                // when no rail is drawn.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    NavHost(nav, startDestination = "today") {
                        composable("today") { TodayScreen(repo, nav) }
                        composable("recipes") { RecipesScreen(repo, nav) }
                        composable("import") { ImportScreen(repo, nav) }
                        // The id is declared as a string argument; orEmpty hands the reader an
                        // empty string rather than null if the argument is absent.
                        composable(
                            "recipes/{id}",
                            arguments = listOf(androidx.navigation.navArgument("id") { type = NavType.StringType }),
                        ) { back ->
                            RecipeReaderScreen(repo, back.arguments?.getString("id").orEmpty(), nav)
                        }
                        // The bare "cook" route, reached from either tab bar, composes only the
                        // redirect below.
                        composable("cook") { CookEntry(repo, nav) }
                        // As with recipes/{id}, a missing id reaches CookModeScreen as an empty string.
                        composable(
                            "cook/{id}",
                            arguments = listOf(androidx.navigation.navArgument("id") { type = NavType.StringType }),
                        ) { back ->
                            CookModeScreen(repo, back.arguments?.getString("id").orEmpty(), nav)
                        }
                        composable("plan") { PlanScreen(repo, nav) }
                        composable("lists") { ListsScreen(repo) }
                        composable("fridge") { FridgeScreen(repo, nav) }
                        composable("settings") { SettingsScreen(repo) }
                        composable("more") { MoreScreen(nav) }
                        composable("coach") { CoachScreen(repo) }
                    }
                }
            }
        }
    }
}

/** `cook` with no id reopening the current or most recent recipe. */
@Composable
private fun CookEntry(repo: HearthRepository, nav: NavHostController) {
    // CookEntry collects the state itself to choose an id. Example: no active session, nothing
    // recently cooked, recipes [A, B] with only B a favourite, so the id is B.
    val state by repo.state.collectAsState()
    val id = state.cook?.recipeId
        ?: state.recentlyCooked.firstOrNull()?.recipeId
        ?: state.recipes.firstOrNull { it.isFavorite }?.id
        ?: state.recipes.firstOrNull()?.id
    // Navigates once per visit, with the id of the first composition: composed again after its
    // entry is popped, it does not push another cook screen. The id falls back in order: active
    // cook session, most recently cooked, first favourite, first recipe. popUpTo("cook") inclusive
    // drops this entry so Back from the cook screen skips the redirect instead of landing here and
    // being sent forward again. With no recipes at all it goes to the list, dropping this entry too.
    LaunchedEffect(Unit) {
        if (id != null) nav.navigate("cook/$id") { popUpTo("cook") { inclusive = true } }
        else nav.navigate("recipes") { popUpTo("cook") { inclusive = true } }
    }
}

@Composable
private fun Onboarding(repo: HearthRepository) {
    // The choice starts at AUTO and lives only in this composition. Nothing is stored in the
    // repository until one of the buttons is pressed.
    var units by remember { mutableStateOf(UnitSystem.AUTO) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(paper).statusBarsPadding().navigationBarsPadding(), Alignment.Center) {
        // The card is capped at 480dp and scrolls inside its own padding, so both buttons stay
        // reachable on short screens.
        Column(
            Modifier.width(480.dp).padding(24.dp)
                .clip(RoundedCornerShape(24.dp)).background(cream).padding(32.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(AppInfo.NAME, style = MaterialTheme.typography.displayLarge)
            Text(AppInfo.TAGLINE, color = muted)
            Spacer(Modifier.height(32.dp))
            Text("What units do you cook in?", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Each entry pairs a UnitSystem with a (title, subtitle) pair, which forEach
            // destructures into u and meta.
            val options = listOf(
                UnitSystem.METRIC to ("Metric" to "grams, millilitres, °C"),
                UnitSystem.IMPERIAL to ("Imperial" to "ounces, cups, °F"),
                UnitSystem.AUTO to ("Auto-detect" to "Match this device"),
            )
            // Tapping a row sets units. Since units holds one value, exactly one row at a time
            // gets the emberSoft background and the filled ember dot.
            options.forEach { (u, meta) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp))
                        .background(if (units == u) emberSoft else paper)
                        .clickable { units = u }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(meta.first)
                        Text(meta.second, color = muted, style = MaterialTheme.typography.bodyMedium)
                    }
                    // This 16dp dot is the radio-style marker: solid ember when selected, faded
                    // muted otherwise.
                    Box(
                        Modifier.size(16.dp).clip(CircleShape)
                            .background(if (units == u) ember else muted.copy(alpha = .3f)),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Stores the chosen unit system and sets the onboarded flag, which swaps this screen for
            // the main shell. The launch is tied to this composition's scope.
            Button(
                onClick = { scope.launch { repo.completeOnboarding(units) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ember, contentColor = onEmber),
            ) { Text("Get cooking") }
            // Sets the onboarded flag alone, leaving the settings unchanged.
            TextButton(onClick = { scope.launch { repo.skipOnboarding() } }, modifier = Modifier.fillMaxWidth()) {
                Text("Start with the sample recipes instead")
            }
        }
    }
}

/**
 * The rail shows the app name and tagline above the same tabs as the bottom bar, and is used only
 * on non-compact widths.
 */
@Composable
private fun Rail(nav: NavHostController, route: String) {
    Column(
        Modifier.width(224.dp).fillMaxHeight().background(cream).padding(horizontal = 12.dp, vertical = 24.dp),
    ) {
        Text(AppInfo.NAME, Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 4.dp),
            style = MaterialTheme.typography.headlineMedium)
        Text(AppInfo.TAGLINE, Modifier.padding(horizontal = 12.dp), color = muted,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        TABS.forEach { tab ->
            val isCook = tab.route == "cook"
            // Selection is a prefix match. "recipes" is selected on both "recipes" and
            // "recipes/{id}". Routes such as "import", "lists", "fridge", "settings" and "coach"
            // start with no tab route, so no tab is highlighted there.
            val selected = route.startsWith(tab.route)
            // isCook is checked first, so the Cook entry is always drawn in ember whether or not it
            // is selected.
            val bg = when {
                isCook -> ember
                selected -> emberSoft
                else -> cream
            }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg)
                    .clickable {
                        // Cook is pushed as a plain "cook" entry, which CookEntry then replaces.
                        // Other tabs use launchSingleTop, so tapping the tab already on top does
                        // not stack a second copy.
                        if (isCook) nav.navigate("cook")
                        else nav.navigate(tab.route) { launchSingleTop = true }
                    }
                    .padding(12.dp).height(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon gets no content description because the label text beside it already
                // names the tab.
                Icon(tab.icon, null, Modifier.size(20.dp), tint = if (isCook) onEmber else ink)
                Spacer(Modifier.width(12.dp))
                Text(tab.label, color = if (isCook) onEmber else ink)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

@Composable
private fun BottomNav(nav: NavHostController, route: String) {
    // The cream background is applied before navigationBarsPadding, so it also fills the system
    // inset. The 68dp height applies to the tab row above that inset.
    Row(
        Modifier.fillMaxWidth().background(cream).navigationBarsPadding().height(68.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        TABS.forEach { tab ->
            val isCook = tab.route == "cook"
            val selected = route.startsWith(tab.route)
            // Cook is drawn as a filled ember circle with no text label and no selected state; its
            // icon carries "Cook" as its content description.
            if (isCook) {
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(ember)
                        .clickable { nav.navigate("cook") },
                    contentAlignment = Alignment.Center,
                ) { Icon(tab.icon, "Cook", Modifier.size(28.dp), tint = onEmber) }
            } else {
                Column(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .clickable { nav.navigate(tab.route) { launchSingleTop = true } }
                        .padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // One tint drives both the icon and the label: ember when the current route
                    // starts with this tab's route, muted otherwise.
                    val tint = if (selected) ember else muted
                    Icon(tab.icon, tab.label, Modifier.size(22.dp), tint = tint)
                    Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
