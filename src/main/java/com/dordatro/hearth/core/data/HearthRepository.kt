/*
 * Keeps the app's whole HearthState in a StateFlow and mirrors it to a key-value table as JSON
 * strings, one key per section. hydrate reads every key, merges the bundled starter recipes,
 * recovers an unfinished cook session through CookSessionController, and then publishes the state;
 * until it runs, readers see a default HearthState. Most mutations pass a state-to-state lambda to
 * persist, which applies it under a mutex, publishes the result and rewrites every key. Search,
 * filter and import-draft changes only touch the flow and are never stored. Cook actions go
 * through applyCook, which stores the transition's session, updates recents and hands the emitted
 * commands to commandHandler.
 */
package com.dordatro.hearth.core.data

import android.content.Context
import com.google.gson.Gson
import com.dordatro.hearth.core.clock.HearthClock
import com.dordatro.hearth.core.clock.SystemHearthClock
import com.dordatro.hearth.core.domain.CookCommand
import com.dordatro.hearth.core.domain.CookSessionController
import com.dordatro.hearth.core.domain.Diet
import com.dordatro.hearth.core.domain.HearthBackup
import com.dordatro.hearth.core.domain.Matching
import com.dordatro.hearth.core.domain.ParseResult
import com.dordatro.hearth.core.domain.RecentCook
import com.dordatro.hearth.core.domain.RecipeParser
import com.dordatro.hearth.core.domain.Shopping
import com.dordatro.hearth.core.domain.Transition
import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.Appearance
import com.dordatro.hearth.core.model.CookSession
import com.dordatro.hearth.core.model.MealSlot
import com.dordatro.hearth.core.model.PantryItem
import com.dordatro.hearth.core.model.PlanSlot
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.RecipeMatch
import com.dordatro.hearth.core.model.SessionPhase
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.ShoppingItem
import com.dordatro.hearth.core.model.UnitSystem
import com.dordatro.hearth.core.model.Visibility
import com.dordatro.hearth.feature.cook.CookTimerService
import java.time.Instant
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Holds the app state exposed through [state]; mutations that go through
 *  [persist] are written to the key-value store. */
class HearthRepository(
    private val context: Context,
    private val db: HearthDatabase,
    val clock: HearthClock = SystemHearthClock(),
) {
    /**
     * One Gson instance serves every read and write; lists are decoded with the type taken from
     * the matching list-token object.
     */
    private val gson = Gson()
    /**
     * Serializes persist, so each read-modify-write of state and store finishes before the next
     * one starts; direct writes to _state outside persist do not take this lock.
     */
    private val mutex = Mutex()

    /**
     * Turns the current session into Transitions; it shares this repository's clock, so timer
     * times and timerChimeAt use the same time base.
     */
    val controller = CookSessionController(clock)

    /**
     * Holds a default HearthState until hydrate publishes the loaded one.
     */
    private val _state = MutableStateFlow(HearthState())
    val state: StateFlow<HearthState> = _state.asStateFlow()

    /** Sink for the cook commands each transition emits. */
    var commandHandler: (List<CookCommand>) -> Unit = {}

    // ─── Hydration ────────────────────────────────────────────────────────
    suspend fun hydrate() {
        // A missing key or any stored value other than "true" counts as not onboarded.
        val onboarded = db.kv().get("onboarded")?.value == "true"
        // The raw string goes to loadSettings, which falls back to defaults for blank or
        // unparsable input.
        val settings = loadSettings(db.kv().get("settings")?.value)

        // Must run before loadPantry, because on a first run loadRecipes writes the seeded pantry
        // key that loadPantry then reads.
        val recipes = loadRecipes()
        val pantry = loadPantry()
        // A missing plan, shopping or recent key yields an empty list.
        val plan: List<PlanSlot> =
            db.kv().get("plan")?.value?.let { gson.fromJson<List<PlanSlot>>(it, PlanSlotListToken().type) } ?: emptyList()
        val shopping: List<ShoppingItem> =
            db.kv().get("shopping")?.value?.let { gson.fromJson<List<ShoppingItem>>(it, ShoppingItemListToken().type) } ?: emptyList()
        val recent: List<RecentCook> =
            db.kv().get("recent")?.value?.let { gson.fromJson<List<RecentCook>>(it, RecentCookListToken().type) } ?: emptyList()
        val cookRaw = db.kv().get("cook")?.value
        // A stored session that fails to parse is treated as no session instead of failing
        // hydration.
        val cook = cookRaw?.let { runCatching { gson.fromJson(it, CookSession::class.java) }.getOrNull() }

        var next = HearthState(
            onboarded = onboarded,
            settings = settings,
            recipes = recipes,
            pantry = pantry,
            plan = plan,
            shopping = shopping,
            recentlyCooked = recent,
            cook = cook,
        )
        // Recover an in-progress cook session.
        var recovered: List<CookCommand> = emptyList()
        if (cook != null) {
            // The recovered Transition's session replaces the stored one, and its commands are
            // kept for dispatch below.
            val t = controller.recover(cook)
            next = next.copy(cook = t.session)
            // A timer that completed during recovery stamps timerChimeAt with the clock's
            // elapsed-realtime value, just as applyCook does.
            if (t.completedTimer) next = next.copy(timerChimeAt = clock.elapsedRealtime())
            // The recovered session is written back at once; a null session deletes the key.
            persistCook(t.session)
            recovered = t.commands
        }
        _state.value = next
        // Handed on after state is published, so the sink reads the stored settings. It goes to
        // the no-op default if commandHandler has not been assigned yet.
        commandHandler(recovered)
    }

    /** Load recipes and keep the bundled corpus additive + current: any seed recipe
     *  the persisted set doesn't have yet is merged in (new seeds reach existing
     *  installs), and an unedited copy of a prior seed is replaced with the updated
     *  one — preserving its favorite/archived status. */
    private suspend fun loadRecipes(): List<Recipe> {
        // Assets are read on every launch, because the merge below compares stored recipes against
        // the current seed.
        val seed = seedFromAssets()
        val raw = db.kv().get("recipes")?.value
        // A missing or blank value skips the merge and reseeds below.
        if (!raw.isNullOrBlank()) {
            // Gson can return null for a literal null document; the next check routes that case,
            // like an empty list, to reseeding.
            val persisted = gson.fromJson<List<Recipe>>(raw, RecipeListToken().type)
            // An empty stored list gets the seed recipes back; the stored pantry is kept.
            if (!persisted.isNullOrEmpty()) {
                // Example: with stored recipes [a, b] and seed [a, b, c], only c is an addition
                // and is appended after the stored order.
                val have = persisted.map { it.id }.toSet()
                val additions = seed.first.filter { it.id !in have }
                val seedById = seed.first.associateBy { it.id }
                // Tracks whether anything differs from storage, so the recipes key is rewritten
                // only when needed.
                var changed = additions.isNotEmpty()
                val merged = persisted.map { r ->
                    val s = seedById[r.id]
                    // Still the unedited original (created == last updated) while its
                    // seed has moved on: swap in the current seed content, keeping the
                    // user-owned favorite/archived flags.
                    if (s != null && r.updatedAt == r.createdAt &&
                        r.title == s.title &&
                        (r.notes != s.notes || r.steps.size != s.steps.size ||
                            r.ingredients.size != s.ingredients.size)
                    ) {
                        // Only changed notes or a change in step or ingredient count marks the
                        // seed as moved on; equal counts with reworded text keep the stored copy.
                        changed = true
                        s.copy(isFavorite = r.isFavorite, isArchived = r.isArchived)
                    } else if (r.id == "sheet-pan-salmon" && "keto" !in r.dietTags) {
                        // Backfill: the salmon is ketogenic; stamp the tag onto a
                        // stored copy that lacks it.
                        changed = true
                        r.copy(dietTags = r.dietTags + "keto")
                    } else {
                        r
                    }
                }
                // Persisted recipes keep their order, and new seed recipes follow them.
                val result = merged + additions
                if (changed) db.kv().put(KvEntity("recipes", gson.toJson(result)))
                return result
            }
        }
        // Reached when the key is missing or blank, or the stored list is null or empty; the seed
        // recipes replace it.
        db.kv().put(KvEntity("recipes", gson.toJson(seed.first)))
        // Only a first run, with no stored recipes at all, seeds the pantry.
        if (raw == null) db.kv().put(KvEntity("pantry", gson.toJson(seed.second)))
        return seed.first
    }

    private suspend fun loadPantry(): List<PantryItem> {
        val raw = db.kv().get("pantry")?.value
        // A blank or missing pantry key gives an empty pantry.
        return if (!raw.isNullOrBlank()) gson.fromJson(raw, PantryItemListToken().type) else emptyList()
    }

    /**
     * Parses settings with Gson, then reads appearance separately from the same JSON.
     */
    private fun loadSettings(raw: String?): Settings {
        if (raw.isNullOrBlank()) return Settings()
        // Unparsable JSON returns default Settings rather than throwing.
        val parsed = runCatching { gson.fromJson(raw, Settings::class.java) }.getOrNull() ?: return Settings()
        val appearance = runCatching {
            val jo = org.json.JSONObject(raw)
            // A missing or blank appearance name becomes SYSTEM, and an unknown name makes valueOf
            // throw, which getOrDefault also maps to SYSTEM.
            Appearance.valueOf(jo.optString("appearance", "SYSTEM").ifBlank { "SYSTEM" })
        }.getOrDefault(Appearance.SYSTEM)
        return parsed.copy(appearance = appearance)
    }

    /**
     * Returns the starter recipes and pantry from starter.json; getJSONArray throws if either
     * array is absent.
     */
    private fun seedFromAssets(): Pair<List<Recipe>, List<PantryItem>> {
        val text = context.assets.open("starter.json").bufferedReader().use { it.readText() }
        val root = org.json.JSONObject(text)
        val recipes = mutableListOf<Recipe>()
        val rArr = root.getJSONArray("recipes")
        for (i in 0 until rArr.length()) {
            recipes += gson.fromJson(rArr.getJSONObject(i).toString(), Recipe::class.java)
        }
        val pantry = mutableListOf<PantryItem>()
        val pArr = root.getJSONArray("pantry")
        for (i in 0 until pArr.length()) {
            val o = pArr.getJSONObject(i)
            // Seed pantry ids are positional (pantry-1, pantry-2, ...) and every quantity is 1.0;
            // an unknown aisle falls back to Other, stock defaults to true and staple to false.
            pantry += PantryItem(
                id = "pantry-${i + 1}",
                name = o.getString("name"),
                unit = o.optString("unit"),
                qty = 1.0,
                aisle = runCatching { Aisle.valueOf(o.optString("aisle", "Other")) }.getOrDefault(Aisle.Other),
                inStock = o.optBoolean("inStock", true),
                isStaple = o.optBoolean("isStaple", false),
            )
        }
        return recipes to pantry
    }

    // ─── Persist helpers ──────────────────────────────────────────────────
    private suspend fun persist(block: (HearthState) -> HearthState) {
        // The block runs inside the lock on the latest state, so concurrent persists each see the
        // previous one's result and no update is lost.
        mutex.withLock {
            val next = block(_state.value)
            _state.value = next
            // Every key is rewritten on each call, whichever section the block changed; search,
            // filter, importDraft and timerChimeAt are not written.
            db.kv().put(KvEntity("onboarded", if (next.onboarded) "true" else "false"))
            db.kv().put(KvEntity("settings", gson.toJson(next.settings)))
            db.kv().put(KvEntity("recipes", gson.toJson(next.recipes)))
            db.kv().put(KvEntity("pantry", gson.toJson(next.pantry)))
            db.kv().put(KvEntity("plan", gson.toJson(next.plan)))
            db.kv().put(KvEntity("shopping", gson.toJson(next.shopping)))
            db.kv().put(KvEntity("recent", gson.toJson(next.recentlyCooked)))
            persistCook(next.cook)
        }
    }

    /**
     * Deleting on null lets hydrate find no session on the next launch.
     */
    private suspend fun persistCook(cook: CookSession?) {
        if (cook == null) {
            db.kv().delete("cook")
        } else {
            db.kv().put(KvEntity("cook", gson.toJson(cook)))
        }
    }

    // ─── Onboarding / settings ────────────────────────────────────────────
    suspend fun completeOnboarding(units: UnitSystem) = persist { it.copy(onboarded = true, settings = it.settings.copy(units = units)) }
    /**
     * Marks onboarding done but leaves the unit system unchanged.
     */
    suspend fun skipOnboarding() = persist { it.copy(onboarded = true) }
    /**
     * The patch receives the settings current inside the lock.
     */
    suspend fun patchSettings(patch: (Settings) -> Settings) = persist { it.copy(settings = patch(it.settings)) }

    /**
     * Kept only in memory, without the lock, so the search resets on the next launch.
     */
    suspend fun setSearch(q: String) { _state.value = _state.value.copy(search = q) }
    suspend fun setFilter(f: String) { _state.value = _state.value.copy(filter = f) }

    // ─── Recipes ──────────────────────────────────────────────────────────
    suspend fun toggleFavorite(id: String) = persist { s ->
        s.copy(recipes = s.recipes.map { if (it.id == id) it.copy(isFavorite = !it.isFavorite) else it })
    }

    /**
     * Removes any recipe with the same id and puts the given one first, so saving an edited recipe
     * replaces it and moves it to the top.
     */
    suspend fun addRecipe(recipe: Recipe) = persist { s -> s.copy(recipes = listOf(recipe) + s.recipes.filter { it.id != recipe.id }) }

    /** Delete a recipe and cascade its references: recents, plan slots, and any
     *  active cook session for it. */
    suspend fun deleteRecipe(id: String) = persist { s ->
        val afterRecipes = s.recipes.filter { it.id != id }
        // Drops recents, plan slots and a matching cook session for the deleted id; an open draft
        // of the same recipe is discarded too.
        val afterRecent = s.recentlyCooked.filter { it.recipeId != id }
        val afterPlan = s.plan.filter { it.recipeId != id }
        val cook = if (s.cook?.recipeId == id) null else s.cook
        s.copy(
            recipes = afterRecipes,
            recentlyCooked = afterRecent,
            plan = afterPlan,
            cook = cook,
            importDraft = if (s.importDraft?.recipe?.id == id) null else s.importDraft,
        )
    }

    /** Duplicate a recipe and return the new id, or null if it isn't found. */
    suspend fun cloneRecipe(id: String): String? {
        val source = _state.value.recipes.find { it.id == id } ?: return null
        // The parser receives every current title along with the source and builds the copy, whose
        // id is returned after addRecipe stores it first in the list.
        val copy = RecipeParser.clone(source, _state.value.recipes.map { it.title })
        addRecipe(copy)
        return copy.id
    }

    /** Open a saved recipe for editing as the import draft, with copied lists. */
    fun beginEdit(id: String): Boolean {
        // Returns false without touching state if the id is unknown.
        val src = _state.value.recipes.find { it.id == id } ?: return false
        // toList gives the draft its own list instances; confidence 1.0 and an empty raw text mark
        // it as an edit, not a parse, and nothing is stored until saveDraft.
        _state.value = _state.value.copy(
            importDraft = ParseResult(
                recipe = src.copy(
                    dietTags = src.dietTags.toList(),
                    steps = src.steps.toList(),
                    ingredients = src.ingredients.toList(),
                ),
                confidence = 1.0,
                raw = "",
            ),
        )
        return true
    }

    // ─── Pantry ───────────────────────────────────────────────────────────
    suspend fun togglePantry(id: String) = persist { s ->
        s.copy(pantry = s.pantry.map { if (it.id == id) it.copy(inStock = !it.inStock) else it })
    }

    suspend fun addPantry(name: String) {
        val trimmed = name.trim()
        // Names that are blank after trimming are ignored.
        if (trimmed.isEmpty()) return
        persist { s ->
            val item = PantryItem("pantry-${System.currentTimeMillis()}", trimmed, "", inStock = true)
            s.copy(pantry = listOf(item) + s.pantry)
        }
    }

    suspend fun removePantry(id: String) = persist { s -> s.copy(pantry = s.pantry.filter { it.id != id }) }

    // ─── Plan + shopping ──────────────────────────────────────────────────
    suspend fun assignPlan(day: Int, meal: MealSlot, recipeId: String, servings: Int) {
        val (week, year) = currentWeek()
        // One slot per day and meal of the current week: the id joins year, week, day and meal, so
        // assigning the same day and meal again replaces the slot.
        val id = "$year-w$week-$day-$meal"
        persist { s ->
            val plan = s.plan.filter { it.id != id } + PlanSlot(id, week, year, day, meal, recipeId, servings)
            // Any plan change regenerates the shopping list from the new plan.
            s.copy(plan = plan, shopping = rebuild(plan, s))
        }
    }

    suspend fun clearPlanSlot(id: String) = persist { s ->
        val plan = s.plan.filter { it.id != id }
        s.copy(plan = plan, shopping = rebuild(plan, s))
    }

    /**
     * Checking an item leaves the list's contents alone and does not rebuild it.
     */
    suspend fun toggleBought(id: String) = persist { s ->
        s.copy(shopping = s.shopping.map { if (it.id == id) it.copy(checked = !it.checked) else it })
    }

    suspend fun addManualItem(name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        persist { s ->
            val item = ShoppingItem("manual-${System.currentTimeMillis()}", trimmed, "", 1.0, Aisle.Other, manual = true)
            s.copy(shopping = s.shopping + item)
        }
    }

    suspend fun markAllBought() = persist { s ->
        s.copy(shopping = s.shopping.map { it.copy(checked = true) })
    }

    suspend fun rebuildShopping() = persist { s ->
        val (week, year) = currentWeek()
        // Narrows the plan to the current week before rebuild, which applies the same week filter
        // again.
        s.copy(shopping = rebuild(s.plan.filter { it.week == week && it.year == year }, s))
    }

    /**
     * Recipe-derived items are replaced by whatever Shopping.buildShoppingList returns for the
     * current week's slots, the recipes, the pantry and the skip-pantry setting.
     */
    private fun rebuild(plan: List<PlanSlot>, s: HearthState): List<ShoppingItem> {
        val (week, year) = currentWeek()
        val weekPlan = plan.filter { it.week == week && it.year == year }
        // Carry forward only manual items (recipe-derived ones are rebuilt).
        val manual = s.shopping.filter { it.manual }
        return Shopping.buildShoppingList(weekPlan, s.recipes, s.pantry, s.settings.skipPantryOnList, manual)
    }

    // ─── Import / editor ──────────────────────────────────────────────────
    fun beginImport(raw: String, sourceUrl: String? = null) {
        // The parse result exists only in memory until saveDraft stores it.
        val result = RecipeParser.parse(raw, sourceUrl)
        _state.value = _state.value.copy(importDraft = result)
    }

    fun beginBlank() {
        _state.value = _state.value.copy(importDraft = ParseResult(RecipeParser.blank(), 1.0, ""))
    }

    /** Note: does not bump recipe.updatedAt — that field is doubling as the
     *  modified-from-seed marker for the seed-merge logic, so editor patches must
     *  not change it. */
    fun patchDraft(recipe: Recipe) {
        // Ignored when no draft is open.
        val d = _state.value.importDraft ?: return
        _state.value = _state.value.copy(importDraft = d.copy(recipe = recipe))
    }

    suspend fun saveDraft(): String? {
        val d = _state.value.importDraft ?: return null
        // A title that is blank after trimming becomes "Untitled recipe". Setting updatedAt to now
        // makes it differ from createdAt, so loadRecipes no longer swaps this recipe for seed
        // content.
        val saved = d.recipe.copy(
            title = d.recipe.title.trim().ifEmpty { "Untitled recipe" },
            updatedAt = System.currentTimeMillis(),
        )
        addRecipe(saved)
        // Cleared only after addRecipe has persisted the recipe; returns null if no draft was
        // open.
        _state.value = _state.value.copy(importDraft = null)
        return saved.id
    }

    fun discardDraft() { _state.value = _state.value.copy(importDraft = null) }

    // ─── Export / restore ─────────────────────────────────────────────────
    suspend fun restore(backup: HearthBackup) = persist { s ->
        s.copy(
            onboarded = true,
            recipes = backup.recipes.ifEmpty { s.recipes },
            pantry = backup.pantry,
            plan = backup.plan,
            shopping = backup.shopping,
            settings = loadSettings(gson.toJson(backup.settings)),
            recentlyCooked = backup.recentlyCooked,
            cook = null,
        )
    }

    fun snapshotBackup(): HearthBackup {
        // Reads the current state without the lock; exportedAt is an ISO-8601 instant, and search,
        // filter, draft and cook session are left out.
        val s = _state.value
        return HearthBackup(
            exportedAt = Instant.now().toString(),
            recipes = s.recipes,
            pantry = s.pantry,
            plan = s.plan,
            shopping = s.shopping,
            settings = s.settings,
            recentlyCooked = s.recentlyCooked,
        )
    }

    // ─── Cook flow ────────────────────────────────────────────────────────
    /** Apply a controller [Transition]: update session + recents, then dispatch effects. */
    suspend fun applyCook(t: Transition) {
        persist { s ->
            var next = s.copy(cook = t.session)
            val session = t.session
            // Only a completed session with a recipe id updates recents.
            if (session != null && session.phase == SessionPhase.COMPLETED && session.recipeId.isNotEmpty()) {
                val deduped = s.recentlyCooked.filter { it.recipeId != session.recipeId }
                val added = listOf(RecentCook(session.recipeId, System.currentTimeMillis())) + deduped
                // Moves the recipe to the front and drops its older entry; example: if it was
                // third of 12, it becomes first and the count stays 12. Only the 12 newest are
                // kept.
                next = next.copy(recentlyCooked = added.take(12))
            }
            if (t.completedTimer) {
                next = next.copy(timerChimeAt = clock.elapsedRealtime())
            }
            next
        }
        // Commands are dispatched after persist returns, outside the lock, so the sink sees the
        // stored state.
        commandHandler(t.commands)
    }

    /** Start a cook from a recipe; [servings] null falls back to the recipe's default. */
    suspend fun startCook(recipeId: String, servings: Int? = null) {
        val s = _state.value
        // An unknown recipe id returns silently without starting a session or the service.
        val recipe = s.recipes.firstOrNull { it.id == recipeId } ?: return
        val t = controller.start(recipe, servings ?: recipe.defaultServings, s.settings.autoAdvance)
        applyCook(t)
        // The timer service starts only after the new session is stored.
        CookTimerService.start(context)
    }

    suspend fun nextStep() {
        val s = _state.value
        val session = s.cook ?: return
        // No-op when there is no session or its recipe has since been deleted.
        val recipe = s.recipes.firstOrNull { it.id == session.recipeId } ?: return
        applyCook(controller.next(session, recipe))
    }

    suspend fun prevStep() {
        val s = _state.value
        val session = s.cook ?: return
        val recipe = s.recipes.firstOrNull { it.id == session.recipeId } ?: return
        applyCook(controller.prev(session, recipe))
    }

    suspend fun pauseTimer() {
        val session = _state.value.cook ?: return
        applyCook(controller.pause(session))
    }

    suspend fun resumeTimer() {
        val session = _state.value.cook ?: return
        applyCook(controller.resume(session))
    }

    /** Timer tick. If the timer completes and auto-advance is on, move to the
     *  next step. */
    suspend fun tick() {
        val session = _state.value.cook ?: return
        val t = controller.tick(session)
        // When the controller returns the same session instance, with no completed timer and no
        // commands, nothing changes, so the tick skips persist and does not rewrite every key.
        if (t.session === session && !t.completedTimer && t.commands.isEmpty()) return
        applyCook(t)
        // Auto-advance reads the state applyCook just stored, so nextStep works from the session
        // with the finished timer.
        if (t.completedTimer && t.session?.autoAdvance == true) {
            nextStep()
        }
    }

    suspend fun finishCook() {
        val session = _state.value.cook ?: return
        applyCook(controller.finish(session))
    }

    suspend fun exitCook(keep: Boolean) {
        val session = _state.value.cook ?: return
        // Whether the session is kept is left to the controller; applyCook stores whatever session
        // it returns, and null deletes the key.
        applyCook(controller.exit(session, keep))
    }

    /** Scale the active cook to [n] servings. */
    suspend fun setCookServings(n: Int) {
        val session = _state.value.cook ?: return
        applyCook(controller.setServings(session, n))
    }

    /** Set the visibility of the active cook session. */
    suspend fun setVisibility(v: Visibility) {
        val session = _state.value.cook ?: return
        applyCook(controller.setVisibility(session, v))
    }

    // ─── Derived helpers ──────────────────────────────────────────────────
    fun matches(): List<RecipeMatch> = Matching.matchAll(_state.value.recipes, _state.value.pantry)

    fun filterRecipes(): List<Recipe> {
        val s = _state.value
        // Uses the in-memory filter and search, with the query trimmed and lower-cased.
        val filter = s.filter
        val q = s.search.trim().lowercase()
        return s.recipes.filter { r ->
            if (r.isArchived) return@filter false
            when (filter) {
                "all" -> {}
                "quick" -> if (r.cookTimeMin + r.prepTimeMin >= 20) return@filter false
                "under10" -> if ((r.costEstimate ?: 99.0) > 10.0) return@filter false
                else ->
                    if (Diet.isDietFilter(filter)) {
                        // Diet filters go through Diet.matches; any other value is compared to the
                        // cuisine, ignoring case.
                        if (!Diet.matches(r.dietTags, filter)) return@filter false
                    } else if (r.cuisine.lowercase() != filter.lowercase()) return@filter false
            }
            // Searches one space-joined lower-case string of title, cuisine, folder, diet tags and
            // ingredient names, so a query can also match across the joint between two fields.
            if (q.isEmpty()) true else
                listOf(r.title, r.cuisine, r.folder).plus(r.dietTags)
                    .plus(r.ingredients.map { it.name })
                    .joinToString(" ").lowercase().contains(q)
        }
    }

    companion object {
        /** Week of year and the year that week belongs to, counting Monday as the first day of the week. */
        fun currentWeek(now: Calendar = Calendar.getInstance()): Pair<Int, Int> {
            // This sets firstDayOfWeek on the Calendar that is passed in.
            now.firstDayOfWeek = Calendar.MONDAY
            val week = now[Calendar.WEEK_OF_YEAR]
            // weekYear, not the calendar year, keeps the pair consistent near year ends: a
            // late-December day counted in week 1 reports the following year.
            val year = now.weekYear
            return week to year
        }
    }
}
