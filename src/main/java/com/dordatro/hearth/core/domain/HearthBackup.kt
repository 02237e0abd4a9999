/*
 * Bundles recipes, pantry, meal plan, shopping list, settings and recent cooks into one value,
 * tagged with a kind, an app name and a version.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.AppInfo
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.ShoppingItem

/**
 * Every field has a default, so a backup can be built by naming only the parts it carries.
 */
data class HearthBackup(
    val kind: String = BACKUP_KIND,
    val app: String = AppInfo.NAME,
    val version: String = AppInfo.VERSION,
    val exportedAt: String = "",
    val recipes: List<Recipe> = emptyList(),
    val pantry: List<PantryItem> = emptyList(),
    val plan: List<PlanSlot> = emptyList(),
    val shopping: List<ShoppingItem> = emptyList(),
    val settings: Settings = Settings(),
    val recentlyCooked: List<RecentCook> = emptyList(),
)
