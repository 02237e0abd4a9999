package com.dordatro.hearth.core.domain

/**
 * Diet-aware filtering for recipes.
 *
 * A recipe's diet is expressed two ways, and either (or both) counts:
 *
 *  - **Tags** — the canonical representation. A recipe is vegan iff one of
 *    its tags is `vegan`.
 *  - **Text** — for recipes that merely name a diet in plain prose ("~30g carbs,
 *    keto", "ketogenic fuel") without tagging it. [infer] surfaces those.
 */
object Diet {

    /** The diets we recognize, as (canonical tag, display label). */
    val OPTIONS: List<Pair<String, String>> = listOf(
        "vegan" to "Vegan",
        "keto" to "Keto",
        "gluten-free" to "Gluten-Free",
    )

    /** Filter-menu entries: "All", then one per diet. */
    val FILTERS: List<Pair<String, String>> = listOf("all" to "All") + OPTIONS

    /**
     * The canonical ids are the only tokens treated as diets by toggle, matches and isDietFilter.
     */
    private val ids: Set<String> = OPTIONS.map { it.first }.toSet()

    /**
     * Collapse a raw token to its canonical diet id — lower-cased, trimmed,
     * underscores/spaces folded to hyphens, with the common spelling variants
     * mapped ("Keto-Diet" → "keto", "plant-based" → "vegan"). Tokens that aren't
     * a recognized diet come through comparable but are simply not diets.
     */
    fun normalize(tag: String): String {
        var t = tag.trim().lowercase()
        // Runs of underscores or spaces become one hyphen. "Gluten_Free" gives "gluten-free", and
        // "Plant Based" gives "plant-based", which maps to "vegan".
        t = t.replace(Regex("[_ ]+"), "-")
        return when (t) {
            "keto-diet", "ketogenic" -> "keto"
            "gf", "glutenfree" -> "gluten-free"
            "plant-based", "plantbased" -> "vegan"
            else -> t
        }
    }

    /** True when [tags] already carries [id] (under any accepted spelling). */
    fun has(tags: List<String>, id: String): Boolean {
        // Both sides are normalized, so a "Plant Based" tag satisfies "vegan".
        val want = normalize(id)
        return tags.any { normalize(it) == want }
    }

    /**
     * Toggle the canonical tag [id] in [tags]: added if absent, removed if
     * present. A no-op for anything that isn't a known diet id.
     */
    fun toggle(tags: List<String>, id: String): List<String> {
        val want = normalize(id)
        if (want !in ids) return tags
        // Removal drops every spelling of the diet, for example both "GF" and "gluten-free";
        // adding appends only the canonical id.
        return if (has(tags, want)) tags.filterNot { normalize(it) == want }
        else tags + want
    }

    /**
     * Does a recipe with [tags] satisfy [filter]? Blank/"all"/anything
     * that isn't a diet id is a pass-through (no constraint). A diet filter
     * requires the recipe to carry that diet as a tag.
     */
    fun matches(tags: List<String>, filter: String): Boolean {
        if (filter.isBlank() || filter == "all") return true
        // Non-diet filters, such as kind filters, pass every recipe here.
        if (normalize(filter) !in ids) return true // not a diet filter — don't constrain
        return has(tags, filter)
    }

    /** True when [filter] names a real diet (vs. "all" or a kind filter). */
    fun isDietFilter(filter: String): Boolean = normalize(filter) in ids

    /** Display label for a diet tag, falling back to the tag as given. */
    fun label(tag: String): String {
        val id = normalize(tag)
        // An unknown tag is returned as given, not in its normalized form.
        return OPTIONS.firstOrNull { it.first == id }?.second ?: tag
    }

    /**
     * A one-line, human display of a recipe's diet tags (e.g. "Vegan · Keto").
     * Known diet ids come first as their [OPTIONS] labels, then any other
     * tag (cuisine like "Italian", "Asian" …) follows verbatim.
     * Quick/vegetarian flags are skipped. Empty when none.
     */
    fun line(tags: List<String>): String {
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Known diets first, in the curated order, under one canonical label.
        OPTIONS.forEach { (id, label) ->
            if (has(tags, id)) {
                out += label
                seen += id
            }
        }
        // Then remaining human tags (cuisine, free-form) that aren't diets or
        // the structural quick/vegetarian flags.
        tags.forEach { tag ->
            val n = normalize(tag)
            // Dedupe uses normalized form, so "Italian" and "italian" appear once, in the first
            // spelling seen.
            if (n !in seen && n !in setOf("quick", "vegetarian")) {
                seen += n
                out += label(tag)
            }
        }
        // The separator has two spaces on each side of the dot.
        return out.joinToString("  ·  ")
    }

    /**
     * Infer diet tags from free text. Handles diets expressed in words rather
     * than a tag: "plant-based" → vegan, "ketogenic" / "keto diet" → keto,
     * "gluten-free" → gluten-free. Word boundaries keep "sketo" / "ketone" from
     * matching and "vegetable" from reading as vegan. Returns canonical ids,
     * each at most once, in [OPTIONS] order. Blank input → empty.
     */
    fun infer(text: String): List<String> {
        // Lower-casing lets "Vegan" and "KETO" match.
        val t = text.lowercase()
        val found = mutableListOf<String>()
        // The substring checks catch run-together forms that word boundaries would miss.
        if (Regex("\\bvegan\\b").containsMatchIn(t) ||
            "vegandiet" in t ||
            Regex("plant[- ]based").containsMatchIn(t)
        ) found += "vegan"
        if (Regex("\\bketo\\b").containsMatchIn(t) ||
            Regex("\\bketogenic\\b").containsMatchIn(t) ||
            "ketogenicdiet" in t
        ) found += "keto"
        // There is no word boundary here, so "glutenfree" and "gluten free" both match.
        if (Regex("gluten[- ]?free").containsMatchIn(t) ||
            "glutendiet" in t ||
            Regex("\\bgf\\b").containsMatchIn(t)
        ) found += "gluten-free"
        return found
    }
}
