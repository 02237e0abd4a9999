/*
 * Turns pasted text, HTML or JSON-LD into a Recipe, and also builds blank and copied recipes for
 * the editor. parse first looks for schema.org Recipe data in ld+json script blocks, or in a bare
 * JSON body, walking through @graph, HowToSection and ItemList nesting. It then strips the tags
 * and runs a line-by-line section state machine whose title, ingredient lines and step lines fill
 * whatever the JSON lacked. Ingredient lines go through the attached-unit and quantity patterns,
 * fraction parsing and a keyword aisle guess, and step lines through a duration scan that sets
 * timers.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Aisle
import com.dordatro.hearth.core.model.Ingredient
import com.dordatro.hearth.core.model.Recipe
import com.dordatro.hearth.core.model.Step

import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure text/HTML -> Recipe. A JSON-LD <script> with a schema.org Recipe is preferred;
 * section heuristics over the tag-stripped text fill in whatever it lacks, and a
 * placeholder step keeps the result editable when no steps are found.
 */
object RecipeParser {

    /**
     * Plain-text example in the shape splitSections expects: the short first line becomes the
     * title and the "Ingredients" and "Steps" headers switch modes. Having no JSON-LD, it scores
     * 0.35 + 0.25 + 0.25 + 0.1 = 0.95.
     */
    val SAMPLE = """Lemon Garlic Chickpeas

Ingredients
2 cans chickpeas
3 tbsp olive oil
4 cloves garlic
1 lemon
1 tsp cumin
pinch salt

Steps
1. Warm the oil 2 minutes.
2. Fry the garlic until golden.
3. Add chickpeas and cumin. Cook 8 minutes.
4. Finish with lemon juice."""

    /**
     * Compared after lowercasing and removing dots, so "Tbsp." matches tbsp; a word not in this
     * set leaves the unit empty and stays in the name.
     */
    private val UNIT_WORDS = setOf(
        "g", "kg", "ml", "l", "tsp", "tbsp", "cup", "cups", "oz", "lb", "clove", "cloves",
        "pinch", "slice", "slices", "can", "cans", "bunch", "head", "sprig", "sprigs"
    )

    /**
     * Each glyph is replaced by its ASCII fraction before quantity parsing, so "½ cup" becomes
     * "1/2 cup" once the leading space is trimmed.
     */
    private val FRACTIONS = mapOf(
        '¼' to "1/4", '½' to "1/2", '¾' to "3/4", '⅓' to "1/3", '⅔' to "2/3",
        '⅛' to "1/8", '⅜' to "3/8", '⅝' to "5/8", '⅞' to "7/8"
    )

    // Leading quantity: "1 1/2", "1/2", "2", "1.5" — optional; then an optional word that
    // may be a unit, then the rest. A leading word with no number before it stays part of
    // the name, because the quantity alternative needs a digit.
    private val QTY = Pattern.compile("^(\\d+\\s+\\d/\\d|\\d+/\\d|\\d+(?:\\.\\d+)?)?\\s*([a-zA-Z.]+)?\\s*(.+)$")

    /**
     * Captures the body of every script tag whose type is application/ld+json, with or without
     * quotes around the value; the lazy body stops at the first closing script tag.
     */
    private val JSON_LD = Pattern.compile(
        "<script[^>]*type=[\"']?application/ld\\+json[\"']?[^>]*>([\\s\\S]*?)</script>",
        Pattern.CASE_INSENSITIVE
    )

    /** Attached unit: "250g bread flour" (no space). Checked before the plain quantity pattern. */
    private val ATTACHED = Pattern.compile(
        "^(\\d+(?:\\.\\d+)?)(g|kg|ml|l|oz|lb)\\s+(.+)$",
        Pattern.CASE_INSENSITIVE
    )

    fun looksLikeUrl(raw: String): Boolean {
        val t = raw.trim()
        if (t.contains('\n') || t.contains(' ')) return false
        return t.startsWith("http://") || t.startsWith("https://")
    }

    /**
     * Ids are "imp-" plus the current millis in base 36, and every ingredient and step id is
     * derived from that base; the raw input is returned alongside the recipe and its score.
     */
    fun parse(raw: String, sourceUrl: String? = null): ParseResult {
        val now = System.currentTimeMillis()
        val id = "imp-" + now.toString(36)

        // 1) structured JSON-LD: the first block that yields ingredients or steps
        var json: Triple<String?, List<String>, List<String>>? = null
        // A block counts only when it has ingredients or steps, so a Recipe with just a name is
        // skipped in favour of a later block.
        for (block in extractJsonLd(raw)) {
            val found = parseJsonLd(block)
            if (found != null && (found.second.isNotEmpty() || found.third.isNotEmpty())) {
                json = found
                break
            }
        }

        // 2) section / line heuristics over the text fill whatever JSON-LD lacks
        val stripped = raw
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<[^>]+>"), "\n")
        // Scripts are blanked before tags so JSON-LD text never reaches the heuristics, and each
        // tag becomes a newline so block elements split into separate lines.
        val split = splitSections(stripped)
        val fallbackTitle = json?.first ?: split.first
        // Ingredients and steps are chosen independently, so JSON-LD ingredients can pair with
        // heuristic steps when the structured data has no instructions.
        val ingLines = if (json != null && json.second.isNotEmpty()) json.second else split.second
        val stepLines = if (json != null && json.third.isNotEmpty()) json.third else split.third

        // Indices come from the unfiltered list, so when the second line is dropped the ids run
        // ing-1, ing-3.
        val ingredients = ingLines.mapIndexedNotNull { i, line -> parseIngredient(line, i, id) }
        // Numbering such as "3." or "2)" is removed and empty results are dropped before indexing,
        // so step order stays contiguous.
        val parsedSteps = stepLines
            .map { it.replace(Regex("^\\d+[.)]\\s*"), "").trim() }
            .filter { it.isNotEmpty() }

        // Steps of 300 s or more, such as "Cook 8 minutes" at 480 s, are marked auto-advance;
        // "Warm the oil 2 minutes" at 120 s is not.
        val steps = parsedSteps.mapIndexed { i, text ->
            val timerSec = extractTimer(text)
            Step(
                id = "$id-step-${i + 1}", order = i, text = text,
                timerSec = timerSec, isAutoAdvance = timerSec != null && timerSec >= 300
            )
        }.ifEmpty {
            // The placeholder guarantees at least one step, but as a single step it earns no step
            // bonus below.
            listOf(Step(id = "$id-step-1", order = 0, text = "Add steps for this recipe."))
        }

        // Structuring confidence, capped at 1.0.
        var confidence = 0.35
        if (ingredients.size >= 2) confidence += 0.25
        if (steps.size >= 2) confidence += 0.25
        if (json != null) confidence += 0.2
        // The heuristic default title is the literal "Imported recipe", so this bonus is withheld
        // when no real title was found.
        if (fallbackTitle != "Imported recipe") confidence += 0.1
        // With JSON-LD, two ingredients, two steps and a title the sum is 1.15, clamped to 1.0.
        if (confidence > 1.0) confidence = 1.0

        // For SAMPLE, the timers are 120 s and 480 s, giving 600 s and a cookTimeMin of 10. Steps
        // without a timer add 0.
        val totalSec = steps.sumOf { it.timerSec ?: 0 }
        // cookTimeMin truncates, so 90 s of timers gives 1 minute.
        val recipe = Recipe(
            id = id,
            title = fallbackTitle,
            sourceUrl = sourceUrl,
            createdAt = now,
            updatedAt = now,
            folder = "Imported",
            cookTimeMin = (totalSec / 60.0).toInt(),
            dietTags = Diet.infer("$fallbackTitle\n$raw"),
            steps = steps,
            ingredients = ingredients
        )
        return ParseResult(recipe, confidence, raw)
    }

    /**
     * A fresh recipe for the blank editor: an empty title with one empty ingredient
     * and one empty step.
     */
    fun blank(): Recipe {
        val now = System.currentTimeMillis()
        val id = "new-" + now.toString(36)
        // Uses the "new-" id prefix and the "Mine" folder, unlike imported recipes filed under
        // "Imported".
        return Recipe(
            id = id, title = "", createdAt = now, updatedAt = now,
            folder = "Mine",
            ingredients = listOf(Ingredient(id = "$id-ing-1", name = "", qty = 1.0, unit = "")),
            steps = listOf(Step(id = "$id-step-1", order = 0, text = "")),
        )
    }

    /**
     * Copy a recipe as an independent, editable variant: a new id, "Copy of " prefixed
     * (numbered when that title is taken), imported now. Ingredient ids are remapped and
     * step.ingredientIds follow them.
     */
    fun clone(src: Recipe, existingTitles: List<String>): Recipe {
        val now = System.currentTimeMillis()
        // The random four-digit suffix separates two clones made in the same millisecond, which
        // would otherwise share ids.
        val id = "copy-" + now.toString(36) + "-" + (1000..9999).random()
        val idMap = mutableMapOf<String, String>()
        // Every old ingredient id is recorded against its new one so the steps can be relinked
        // below.
        val ingredients = src.ingredients.mapIndexed { i, ing ->
            val next = "$id-ing-${i + 1}"; idMap[ing.id] = next; ing.copy(id = next)
        }
        // Ids with no match in the map are kept unchanged.
        val steps = src.steps.mapIndexed { i, st ->
            st.copy(id = "$id-step-${i + 1}", ingredientIds = st.ingredientIds.map { idMap[it] ?: it })
        }
        // Repeated prefixes collapse, so cloning "Copy of Copy of Soup" yields the base "Soup"; a
        // blank title becomes "Untitled recipe".
        val base = src.title.replace(Regex("^(Copy of )+"), "").trim().ifEmpty { "Untitled recipe" }
        var title = "Copy of $base"
        // If "Copy of Soup" and "Copy of Soup (2)" both exist, the loop stops at 3 and the title
        // becomes "Copy of Soup (3)".
        if (existingTitles.contains(title)) {
            var n = 2
            while (existingTitles.contains("Copy of $base ($n)")) n++
            title = "Copy of $base ($n)"
        }
        // Favourite status is cleared, while folder, sourceUrl and other fields not named here
        // come from src.
        return src.copy(id = id, title = title, updatedAt = now, createdAt = now, isFavorite = false, steps = steps, ingredients = ingredients)
    }

    /**
     * Only the first number-unit pair counts, so "Simmer 5 minutes, then 10 minutes" gives 300;
     * hours multiply by 3600, seconds by 1, and every minute spelling by 60.
     */
    private fun extractTimer(text: String): Int? {
        val m = Regex("(\\d+)\\s*(minutes?|mins?|hours?|hrs?|seconds?|secs?)\\b", RegexOption.IGNORE_CASE).find(text)
            ?: return null
        val n = m.groupValues[1].toInt()
        val u = m.groupValues[2].lowercase()
        return when {
            u.startsWith("hour") || u.startsWith("hr") -> n * 3600
            u.startsWith("sec") -> n
            else -> n * 60
        }
    }

    // ---------------- JSON-LD ----------------

    private fun extractJsonLd(text: String): List<String> {
        // Falls back to treating the whole input as JSON only when no script block was found and
        // the input starts with { or [, which covers pasting a raw JSON-LD document.
        val out = mutableListOf<String>()
        val m = JSON_LD.matcher(text)
        while (m.find()) out.add(m.group(1).trim())
        val t = text.trim()
        if (out.isEmpty() && (t.startsWith("{") || t.startsWith("["))) out.add(t)
        return out
    }

    /** (title?, ingredientLines, stepLines) or null. */
    private fun parseJsonLd(text: String): Triple<String?, List<String>, List<String>>? = try {
        // Any parse or type exception, such as malformed JSON in one block, yields null, so parse
        // moves on to the next block.
        val parsed = parseJson(text)
        findRecipe(parsed)?.let { r ->
            val title = textOf(r.opt("name")).takeIf { it.isNotBlank() }
            val ingRaw = r.opt("recipeIngredient")
            // recipeIngredient may be an array of strings or objects, read through textOf with
            // blanks dropped, or a single string taken as one line.
            val ings = when (ingRaw) {
                is JSONArray -> (0 until ingRaw.length()).map { textOf(ingRaw.opt(it)) }.filter { it.isNotBlank() }
                is String -> listOf(ingRaw)
                else -> emptyList()
            }
            val steps = mutableListOf<String>()
            collectSteps(r.opt("recipeInstructions"), steps)
            Triple(title, ings, steps)
        }
    } catch (_: Exception) { null }

    /**
     * Chooses the root type from the first character; anything not starting with [ goes to
     * JSONObject, which throws on non-JSON, and parseJsonLd catches that.
     */
    private fun parseJson(text: String): Any {
        val t = text.trim()
        return if (t.startsWith("[")) JSONArray(t) else JSONObject(t)
    }

    private fun findRecipe(data: Any?): JSONObject? {
        when (data) {
            is JSONArray -> for (i in 0 until data.length()) findRecipe(data.opt(i))?.let { return it }
            is JSONObject -> {
                val types: List<String> = when (val t = data.opt("@type")) {
                    is JSONArray -> (0 until t.length()).map { t.optString(it) }
                    is String -> listOf(t)
                    else -> emptyList()
                }
                if (types.contains("Recipe")) return data
                if (data.has("@graph")) return findRecipe(data.opt("@graph"))
            }
        }
        return null
    }

    /**
     * Flattens recipeInstructions in document order: strings are taken as they are, arrays are
     * walked item by item, sections and item lists recurse into itemListElement, and any other
     * object contributes its textOf value when not blank.
     */
    private fun collectSteps(inst: Any?, into: MutableList<String>) {
        when (inst) {
            is String -> into.add(inst)
            is JSONArray -> for (i in 0 until inst.length()) collectSteps(inst.opt(i), into)
            is JSONObject -> {
                val types: List<String> = when (val t = inst.opt("@type")) {
                    is JSONArray -> (0 until t.length()).map { t.optString(it) }
                    is String -> listOf(t)
                    else -> emptyList()
                }
                if ("HowToSection" in types || "ItemList" in types || inst.has("itemListElement")) {
                    collectSteps(inst.opt("itemListElement"), into)
                } else {
                    val t = textOf(inst)
                    if (t.isNotBlank()) into.add(t)
                }
            }
        }
    }

    private fun textOf(v: Any?): String = when (v) {
        is String -> v
        is JSONObject -> v.optString("@value").ifBlank { v.optString("text").ifBlank { v.optString("name") } }
        else -> ""
    }

    // ---------------- heuristics ----------------

    /** Returns (title, ingLines, stepLines). */
    private fun splitSections(text: String): Triple<String, List<String>, List<String>> {
        // A three-state machine over the lines: headers switch the mode and are dropped, and
        // content lines go to the list of the current mode until another header appears.
        var title = "Imported recipe"
        val ings = mutableListOf<String>()
        val steps = mutableListOf<String>()
        var mode = "none" // none | ing | step
        for (rawLine in text.split('\n')) {
            val line = rawLine.trim(); if (line.isEmpty()) continue
            // Checked first, so "Ingredients for the sauce" is a header, not a title or a step.
            if (Regex("^ingredients?\\b", RegexOption.IGNORE_CASE).containsMatchIn(line)) { mode = "ing"; continue }
            // "Step 1 Toast the bread." is an instruction, not a header.
            if (Regex("^steps?\\s*\\d", RegexOption.IGNORE_CASE).containsMatchIn(line)) { mode = "step"; steps.add(line); continue }
            // The "Step 1" check above must stay before this one, since this pattern also matches
            // "Step 1 Toast the bread." at the word boundary and would drop it as a header.
            if (Regex("^(instructions?|method|steps?|directions?)\\b", RegexOption.IGNORE_CASE).containsMatchIn(line)) { mode = "step"; continue }
            // The first line under 80 characters seen before any section becomes the title, with
            // Markdown # markers removed; later lines in mode none fall to the cases below.
            if (mode == "none" && title == "Imported recipe" && line.length < 80) {
                title = line.replace(Regex("^#+\\s*"), ""); continue
            }
            when {
                mode == "ing" -> ings.add(line)
                mode == "step" -> steps.add(line)
                // Outside any section, a bullet or a line starting with an amount like "250g"
                // opens the ingredient list, and a numbered line opens the steps; other lines are
                // discarded.
                line.startsWith("-") || line.startsWith("*") || Regex("^\\d+(g|ml)\\b", RegexOption.IGNORE_CASE).containsMatchIn(line) -> {
                    mode = "ing"; ings.add(line)
                }
                Regex("^\\d+[.)]").containsMatchIn(line) -> { mode = "step"; steps.add(line) }
            }
        }
        return Triple(title, ings, steps)
    }

    // ---------------- ingredient line parser ----------------

    private fun parseIngredient(line: String, idx: Int, recipeId: String): Ingredient? {
        // Bullet markers and list numbering are removed first so they are not read as quantities.
        var cleaned = line.replace(Regex("^[-*•]\\s*"), "").replace(Regex("^\\d+[.)]\\s*"), "").trim()
        // A space before the fraction keeps "1½" a mixed number, "1 1/2", rather than "11/2".
        FRACTIONS.forEach { (k, v) -> cleaned = cleaned.replace(k.toString(), " $v").trim() }
        if (cleaned.isEmpty()) return null

        var qty = 1.0
        var unit = ""
        var name = cleaned

        // Attached unit "250g x" is tried before the plain quantity pattern.
        val attached = ATTACHED.matcher(cleaned)
        if (attached.matches()) {
            qty = attached.group(1).toDouble()
            unit = attached.group(2).lowercase(Locale.US)
            name = attached.group(3)
        } else {
            val m = QTY.matcher(cleaned)
            // Without a digit, group 1 is empty and qty stays 1.0 with no unit, so "pinch salt"
            // keeps its whole text as the name.
            if (m.matches()) {
                val qtyPart = m.group(1)
                if (!qtyPart.isNullOrBlank()) {
                    qty = parseFraction(qtyPart)
                    val maybe = (m.group(2) ?: "").lowercase().replace(".", "")
                    // For "1 lemon" the greedy word group backtracks to "lemo" so that group 3 can
                    // hold "n"; as that is no unit, the name is cut from the full text after the
                    // quantity, giving "lemon".
                    if (maybe in UNIT_WORDS) {
                        unit = when (maybe) {   // canonicalize plurals
                            "cloves" -> "clove"; "slices" -> "slice"; "cans" -> "can"; "cups" -> "cup"
                            else -> maybe
                        }
                        name = (m.group(3) ?: "").trim()
                    } else {
                        // no unit word: drop the whole quantity text, the rest is the name
                        name = cleaned.substring(qtyPart.length).trim()
                    }
                }
            }
        }
        // Trailing commas are removed, and a line that reduces to no name is skipped.
        name = name.trimEnd(',').trim()
        if (name.isEmpty()) return null

        return Ingredient(
            id = "$recipeId-ing-${idx + 1}",
            name = name, qty = qty, unit = unit, aisle = guessAisle(name)
        )
    }

    /**
     * Tries "whole num/den", then "num/den", then a plain decimal, so "1 1/2" gives 1.5 and "3/4"
     * gives 0.75; any other text becomes 0.0.
     */
    private fun parseFraction(s: String): Double {
        val mixed = Regex("^(\\d+)\\s+(\\d+)/(\\d+)$").find(s.trim())
        if (mixed != null) {
            val g = mixed.groupValues
            return g[1].toDouble() + g[2].toDouble() / g[3].toDouble()
        }
        val frac = Regex("^(\\d+)/(\\d+)$").find(s.trim())
        if (frac != null) {
            val g = frac.groupValues
            return g[1].toDouble() / g[2].toDouble()
        }
        return s.toDoubleOrNull() ?: 0.0
    }

    /**
     * Substring tests run in a fixed order and the first hit wins, so "garlic" goes to Produce,
     * "olive oil" to Provisions, "pinch salt" to Spices and "chickpeas", matching none, to Other.
     */
    private fun guessAisle(name: String): Aisle {
        val n = name.lowercase()
        return when {
            Regex("chicken|beef|pork|salmon|pancetta|bacon|turkey|fish").containsMatchIn(n) -> Aisle.Meat
            Regex("milk|butter|egg|cream|cheese|parmesan|yogurt").containsMatchIn(n) -> Aisle.Dairy
            Regex("onion|garlic|lemon|lime|tomato|basil|berry|broccoli|asparagus|mushroom|coriander|ginger").containsMatchIn(n) -> Aisle.Produce
            Regex("flour|sugar|oil|pasta|rice|bean|oat|stock|soy|tortilla|maple").containsMatchIn(n) -> Aisle.Provisions
            Regex("salt|pepper|cumin|paprika|chili|spice").containsMatchIn(n) -> Aisle.Spices
            Regex("bread|bun|loaf").containsMatchIn(n) -> Aisle.Bakery
            else -> Aisle.Other
        }
    }
}
