/*
 * Shared Compose building blocks for the app's screens: a rounded button, a recipe card, an
 * uppercase section label, a small dot and a filter chip. Each composable holds no state of its
 * own. It draws from the parameters it is given and reports taps through caller-supplied
 * callbacks, so any change such as toggling a favorite appears only when the caller passes in
 * updated data. Colours come from the theme values cream, ember, ink, muted and onEmber.
 */
package com.dordatro.hearth.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dordatro.hearth.core.domain.CookMath
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.ui.theme.cream
import com.dordatro.hearth.ui.theme.ember
import com.dordatro.hearth.ui.theme.ink
import com.dordatro.hearth.ui.theme.muted
import com.dordatro.hearth.ui.theme.onEmber

/** Primary (ember) / secondary (cream) rounded button. */
@Composable
fun HearthButton(label: String, modifier: Modifier = Modifier, secondary: Boolean = false, onClick: () -> Unit) {
    // The secondary flag swaps the container and content colours together, so the label always
    // keeps a colour paired with its background.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) cream else ember,
            contentColor = if (secondary) ink else onEmber,
        ),
    ) { Text(label) }
}

/** A recipe card. */
@Composable
fun RecipeCard(
    recipe: Recipe,
    extra: String? = null,
    onOpen: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onFav: () -> Unit,
) {
    val total = CookMath.totalTimeMin(recipe.prepTimeMin, recipe.cookTimeMin)
    // A Box lets the favourite button overlap the body at the top-end corner. The body's 40dp end
    // padding keeps its text out of that corner.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(cream)
            .padding(16.dp),
    ) {
        Column {
            // Body (tappable) — padded so text never collides with the heart.
            Column(modifier = Modifier.padding(end = 40.dp).clickable(onClick = onOpen)) {
                // The header uses the folder when the cuisine is blank. For example, cuisine " ",
                // folder "Soups", a 45-minute total and 4 servings give "SOUPS · 45M · 4".
                // Uppercasing applies to the whole string, including the minutes suffix.
                Text(
                    text = "${recipe.cuisine.ifBlank { recipe.folder }} · ${total}m · ${recipe.defaultServings}".uppercase(),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = recipe.title,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // Only null hides this line; an empty string still adds a Text.
                if (extra != null) {
                    Text(
                        text = extra,
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The tag line is shown only when Diet.line returns a non-empty string.
                val tags = Diet.line(recipe.dietTags)
                if (tags.isNotEmpty()) {
                    Text(
                        text = tags,
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The action row is added only when at least one action callback is given. Buttons
            // appear in the fixed order Edit, Copy, Delete, one for each non-null callback.
            if (onEdit != null || onCopy != null || onDelete != null) {
                Row {
                    onEdit?.let { TextButton(onClick = it) { Text("Edit", color = muted) } }
                    onCopy?.let { TextButton(onClick = it) { Text("Copy", color = muted) } }
                    onDelete?.let { TextButton(onClick = it) { Text("Delete", color = muted) } }
                }
            }
        }
        // The heart sits outside the clickable body Column, so tapping it calls onFav rather than
        // onOpen.
        IconButton(onClick = onFav, modifier = Modifier.align(Alignment.TopEnd)) {
            // Both the filled or outlined icon and its tint follow isFavorite.
            Icon(
                imageVector = if (recipe.isFavorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = "Favorite",
                tint = if (recipe.isFavorite) ember else muted,
            )
        }
    }
}

/** Small uppercase section label. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        color = muted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/** An 8dp ember dot. */
@Composable
fun EmberDot() {
    // Clipping comes before background, so the fill is drawn as a circle.
    Box(Modifier.size(8.dp).clip(CircleShape).background(ember))
}

/** Selectable filter chip. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner radius gives a pill shape. Because padding comes after clickable, the
    // padded area is part of the tap target.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) ink else cream)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(label, color = if (selected) cream else ink, style = MaterialTheme.typography.bodyMedium) }
    // Every chip, including the last, emits its own trailing 8dp spacer, so the gap appears in
    // whatever layout the caller places the chips in.
    Spacer(Modifier.width(8.dp))
}
