/*
 * Lists links to the app's other screens as tappable rows, each navigating to its route on the
 * given NavHostController. Below them is an About block built entirely from AppInfo constants. The
 * screen holds no state of its own and reads nothing from the repository.
 */
package com.dordatro.hearth.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordatro.hearth.core.model.AppInfo
import com.dordatro.hearth.ui.components.SectionLabel
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.muted

/**
 * These are route and label pairs in display order. The route is passed to navigate as is, so it
 * must match a destination in the navigation graph.
 */
private val ENTRIES = listOf(
    "fridge" to "Fridge & pantry",
    "lists" to "Shopping list",
    "settings" to "Settings",
    "coach" to "Coach",
)

/** More tab: the other screens, and the About text. */
@Composable
fun MoreScreen(nav: NavHostController) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("More", style = MaterialTheme.typography.headlineLarge)
        Text("Your kitchen, your settings", color = muted)
        Spacer(Modifier.height(16.dp))
        for ((route, label) in ENTRIES) {
            // The clip comes before the background and clickable, so both the fill and the touch
            // ripple follow the rounded corners. The inner 16 dp padding lies inside the tap area,
            // and the outer 4 dp gap lies outside it.
            Row(
                Modifier.padding(vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(cream).clickable { nav.navigate(route) }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label the remaining width, which pushes the chevron to the
                // right edge.
                Text(label, Modifier.weight(1f))
                // A null content description leaves the chevron out of accessibility, since the
                // label already names the target.
                Icon(Icons.Outlined.ChevronRight, null, tint = muted)
            }
        }
        Spacer(Modifier.height(28.dp))
        SectionLabel("About")
        Text("${AppInfo.PRODUCT} ${AppInfo.VERSION}", style = MaterialTheme.typography.titleLarge)
        Text(AppInfo.TAGLINE, color = muted)
        Spacer(Modifier.height(8.dp))
        Text(AppInfo.PURPOSE)
        Spacer(Modifier.height(8.dp))
        Text("${AppInfo.DEVELOPER} · ${AppInfo.COMPANY}", color = muted)
        Text(AppInfo.EMAIL, color = muted)
        Text(AppInfo.WEB, color = muted)
        Text("Tips: ${AppInfo.TIP_URL}", color = muted)
        Spacer(Modifier.height(80.dp))
    }
}
