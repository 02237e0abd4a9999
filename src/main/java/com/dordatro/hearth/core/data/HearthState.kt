package com.dordatro.hearth.core.data

import com.dordatro.hearth.core.domain.ParseResult
import com.dordatro.hearth.core.domain.RecentCook
import com.dordatro.hearth.core.model.CookSession
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.ShoppingItem

/**
 * The entire app state collapsed into one immutable snapshot.
 */
data class HearthState(
    val onboarded: Boolean = false,
    val settings: Settings = Settings(),
    val recipes: List<Recipe> = emptyList(),
    val pantry: List<PantryItem> = emptyList(),
    val plan: List<PlanSlot> = emptyList(),
    val shopping: List<ShoppingItem> = emptyList(),
    val recentlyCooked: List<RecentCook> = emptyList(),
    val cook: CookSession? = null,
    val importDraft: ParseResult? = null,
    val search: String = "",
    val filter: String = "all",
    val timerChimeAt: Long = 0L,
)
