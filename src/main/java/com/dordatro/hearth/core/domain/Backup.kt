/*
 * Builds and reads Gson JSON backups: a dated default file name, a cleaned-up user file name,
 * serialization, a validating parse and a count summary. parse reads the text twice, first as a
 * generic JsonObject to reject bad JSON, empty input or a missing "recipes" array, then as
 * HearthBackup; each rejection is an IllegalArgumentException with a user-facing message.
 */
package com.dordatro.hearth.core.domain

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val BACKUP_KIND = "hearth.backup.v1"

/** Pure backup + import-parse logic. */
object Backup {

    private val gson = Gson()

    fun defaultFilename(now: Date = Date()): String {
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        return "hearth-backup-$stamp.json"
    }

    /** Guarantee a usable, safe .json file name. */
    fun sanitizeFilename(name: String): String {
        // Blank input falls back to the dated name; reserved characters and whitespace runs each
        // become "-", so "My Soup?" becomes "My-Soup-".
        val base = name.trim().ifEmpty { defaultFilename() }
            .replace(Regex("""[/\\?%*:|"<>]"""), "-")
            .replace(Regex("""\s+"""), "-")
        // The check ignores case, so "Dinner.JSON" is kept rather than gaining a second extension.
        return if (base.lowercase().endsWith(".json")) base else "$base.json"
    }

    fun toJson(backup: HearthBackup): String = gson.toJson(backup)

    /** Parse and validate a backup. Throws IllegalArgumentException on anything that isn't a backup. */
    fun parse(raw: String): HearthBackup {
        val obj: JsonObject = try {
            gson.fromJson(raw, JsonObject::class.java)
        } catch (e: Exception) {
            // The elvis below catches a null parse result, which Gson returns for empty input.
            throw IllegalArgumentException("That file is not valid JSON.")
        } ?: throw IllegalArgumentException("That file is empty.")
        if (!obj.has("recipes") || !obj.get("recipes").isJsonArray) {
            throw IllegalArgumentException("This does not look like a Hearth backup.")
        }
        return gson.fromJson(raw, HearthBackup::class.java)
            ?: throw IllegalArgumentException("This does not look like a Hearth backup.")
    }

    /** One "3 recipes · 2 pantry items · 4 plan slots" line. */
    fun summary(b: HearthBackup): String {
        // Only an exact count of one is singular, so zero reads "0 recipes".
        val r = if (b.recipes.size == 1) "1 recipe" else "${b.recipes.size} recipes"
        val p = if (b.pantry.size == 1) "1 pantry item" else "${b.pantry.size} pantry items"
        val q = if (b.plan.size == 1) "1 plan slot" else "${b.plan.size} plan slots"
        return "$r · $p · $q"
    }
}
