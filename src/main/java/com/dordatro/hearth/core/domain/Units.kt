/*
 * Formats and converts ingredient amounts between metric and imperial units, showing dry
 * ingredients as grams with an approximate cup equivalent. displayAmount first tries the dry path:
 * dryGramsPerCup finds a density, toGrams gets the weight, and dualDry with formatCupAmount builds
 * a label such as "240g (2 cups)". If any step yields null, the amount goes through convert and
 * CookMath.formatQty instead. normUnit maps unit spellings to the short keys that convert, toGrams
 * and TO_METRIC use, and AUTO is settled from the default locale's country.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.UnitSystem
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Unit normalisation and conversion for ingredient amounts.
 *
 * Approximation by design: gram↔cup uses a per-ingredient density table (weight).
 */
object Units {

    /** AUTO resolves to imperial in the US, Liberia and Myanmar, metric elsewhere */
    fun resolved(system: UnitSystem): UnitSystem {
        if (system != UnitSystem.AUTO) return system
        val region = Locale.getDefault().country
        return if (setOf("US", "LR", "MM").contains(region)) UnitSystem.IMPERIAL else UnitSystem.METRIC
    }

    /**
     * Fractions that a cup amount snaps to; the unlabelled 0.0 and 1.0 let a remainder round down
     * to the whole number or up to the next one.
     */
    private val CUP_STEPS = listOf(
        0.0 to "", 0.125 to "⅛", 0.25 to "¼", 0.333 to "⅓", 0.375 to "⅜",
        0.5 to "½", 0.625 to "⅝", 0.666 to "⅔", 0.75 to "¾", 0.875 to "⅞",
        1.0 to "",
    )

    /** grams per cup */
    private val DRY_G_PER_CUP = mapOf(
        "self raising flour" to 120.0, "self rising flour" to 120.0, "all purpose flour" to 120.0,
        "plain flour" to 120.0, "bread flour" to 127.0, "cake flour" to 114.0,
        "whole wheat flour" to 120.0, "wholemeal flour" to 120.0, "almond flour" to 96.0,
        "oat flour" to 90.0, "coconut flour" to 128.0, "flour" to 120.0,
        "caster sugar" to 200.0, "superfine sugar" to 200.0, "granulated sugar" to 200.0,
        "white sugar" to 200.0, "brown sugar" to 220.0, "icing sugar" to 120.0,
        "powdered sugar" to 120.0, "confectioners sugar" to 120.0, "sugar" to 200.0,
        "unsalted butter" to 227.0, "salted butter" to 227.0, "butter" to 227.0,
        "shortening" to 205.0,
        "rolled oats" to 90.0, "old fashioned oats" to 90.0, "quick oats" to 80.0,
        "oatmeal" to 80.0, "oats" to 90.0,
        "arborio rice" to 200.0, "brown rice" to 190.0, "white rice" to 185.0,
        "jasmine rice" to 185.0, "rice" to 185.0, "quinoa" to 170.0, "couscous" to 180.0,
        "chia seeds" to 160.0, "flax seeds" to 168.0, "sesame seeds" to 144.0,
        "cocoa powder" to 85.0, "cocoa" to 85.0, "chocolate chips" to 170.0,
        "cornstarch" to 128.0, "corn starch" to 128.0, "cornflour" to 128.0,
        "cornmeal" to 138.0, "polenta" to 168.0, "breadcrumbs" to 108.0, "panko" to 50.0,
        "grated parmesan" to 80.0, "parmesan" to 80.0,
        "black beans" to 180.0, "kidney beans" to 180.0, "white beans" to 180.0, "lentils" to 190.0,
        "almonds" to 140.0, "walnuts" to 120.0, "pecans" to 110.0,
        "peanut butter" to 258.0,
    )

    /**
     * Matches whole words only, so any name containing one of these words never gets a density and
     * skips the dry path.
     */
    private val WET = Regex("\\b(oil|milk|water|stock|broth|juice|wine|vinegar|sauce|syrup|honey|tomato|tomatoes|berry|berries|fillet|fillets|chicken|salmon|pancetta|yogurt|cream|soup)\\b")

    /**
     * Amount of the metric unit in one imperial unit; used only when converting to METRIC.
     */
    private val TO_METRIC: Map<String, Pair<Double, String>> = mapOf(
        "tsp" to (4.93 to "ml"), "tbsp" to (14.79 to "ml"),
        "fl oz" to (29.57 to "ml"), "cup" to (236.6 to "ml"),
        "oz" to (28.35 to "g"), "lb" to (453.6 to "g"),
    )

    fun displayAmount(
        qty: Double,
        unit: String,
        system: UnitSystem,
        ingredientName: String? = null,
    ): String {
        // dry ingredients: grams with a cup reference (cups first for imperial)
        if (!ingredientName.isNullOrBlank()) {
            // The dry path needs both a known density and a unit that toGrams can handle; if
            // dualDry returns null, the generic conversion below runs.
            dryGramsPerCup(ingredientName)?.let { gPerCup ->
                toGrams(qty, unit, ingredientName)?.let { grams ->
                    dualDry(grams, grams / gPerCup, system, normUnit(unit) == "cup")?.let { return it }
                }
            }
        }

        val (v, u) = convert(qty, unit, resolved(system))
        return if (u.isEmpty()) {
            // A unitless amount strictly between 0.95 and 1.05 shows as "1".
            if (kotlin.math.abs(v - 1.0) < 0.05) "1"
            else CookMath.formatQty(v, "").trim()
        } else CookMath.formatQty(v, u)
    }

    fun convert(qty: Double, unit: String, system: UnitSystem): Pair<Double, String> {
        val u = normUnit(unit)
        // Only METRIC applies TO_METRIC, so AUTO passed straight in returns the amount
        // unconverted; displayAmount resolves AUTO first.
        if (system == UnitSystem.AUTO || system == UnitSystem.METRIC) {
            // metric: convert imperial units to their metric equivalent
            val m = TO_METRIC[u]
            // Example: 2 cups gives 2 × 236.6 = 473.2 ml.
            if (system == UnitSystem.METRIC && m != null) return (m.first * qty) to m.second
            return qty to u
        }
        // imperial: smart steps up
        if (u == "g" && qty >= 28) {
            val oz = qty / 28.35
            return if (oz >= 16) (oz / 16) to "lb" else oz to "oz"
        }
        if (u == "ml") {
            // Examples: 250 ml gives 1.06 cup, 30 ml gives 2.03 tbsp and 10 ml gives 2.03 tsp; kg,
            // l and other units fall through unchanged.
            return when {
                qty >= 220 -> (qty / 236.6) to "cup"
                qty >= 14 -> (qty / 14.79) to "tbsp"
                else -> (qty / 4.93) to "tsp"
            }
        }
        return qty to u
    }

    /**
     * Piece words map to an empty unit, which displayAmount treats as a bare count; unknown units
     * come back trimmed and lowercased.
     */
    fun normUnit(unit: String): String = when (unit.trim().lowercase()) {
        "tsp", "teaspoon", "teaspoons" -> "tsp"
        "tbsp", "tablespoon", "tablespoons" -> "tbsp"
        "cup", "cups" -> "cup"
        "g", "gram", "grams" -> "g"
        "kg", "kilogram", "kilograms" -> "kg"
        "ml", "milliliter", "milliliters", "millilitre", "millilitres" -> "ml"
        "l", "liter", "litre" -> "l"
        "oz", "ounce", "ounces" -> "oz"
        "lb", "pound", "pounds" -> "lb"
        "pc", "piece", "pieces" -> ""
        "clove", "cloves" -> "clove"
        else -> unit.trim().lowercase()
    }

    /**
     * Tries an exact key first, then the longest key found as a whole phrase; with "sifted cake
     * flour", "cake flour" (114) beats "flour" (120), and on equal length the later entry wins.
     */
    fun dryGramsPerCup(name: String): Double? {
        val n = normalizeName(name)
        if (n.isEmpty()) return null
        if (WET.containsMatchIn(n)) return null
        DRY_G_PER_CUP[n]?.let { return it }
        var best: Double? = null
        var bestKey = ""
        for ((key, g) in DRY_G_PER_CUP) {
            if (containsPhrase(n, key) && key.length >= bestKey.length) {
                best = g; bestKey = key
            }
        }
        return best
    }

    /**
     * Mass units need no density; volume units scale by density, with a tbsp as 1/16 cup and a tsp
     * as 1/48 cup, so 2 tbsp flour is 120 / 16 × 2 = 15 g.
     */
    fun toGrams(qty: Double, unit: String, name: String): Double? {
        val gPerCup = dryGramsPerCup(name)
        return when (normUnit(unit)) {
            "g" -> qty
            "kg" -> qty * 1000
            "oz" -> qty * 28.35
            "lb" -> qty * 453.6
            "cup" -> gPerCup?.times(qty)
            "tbsp" -> gPerCup?.let { it / 16 * qty }
            "tsp" -> gPerCup?.let { it / 48 * qty }
            else -> null
        }
    }

    /**
     * storedCup means the recipe gave the amount in cups, so a grams-only label is still worth
     * showing.
     */
    private fun dualDry(grams: Double, cups: Double, system: UnitSystem, storedCup: Boolean): String? {
        if (grams < 0.5) return null
        val cupLabel = formatCupAmount(cups)
        if (cupLabel == null) return if (storedCup) "${grams.roundToInt()}g" else null
        // Very small amounts given in spoons or by weight fall back to the generic display rather
        // than showing a tiny cup fraction.
        if (!storedCup && cups < 0.12) return null
        val gLabel = "${grams.roundToInt()}g"
        return if (resolved(system) == UnitSystem.IMPERIAL) "$cupLabel ($gLabel)" else "$gLabel ($cupLabel)"
    }

    private fun formatCupAmount(cups: Double): String? {
        if (cups.isNaN() || cups.isInfinite() || cups <= 0) return null
        // The small epsilon keeps a value like 2.9999999999 from flooring to 2.
        val whole = kotlin.math.floor(cups + 1e-9).toInt()
        val frac = cups - whole
        // Example: 1.3 cups has a remainder of 0.3, nearest step 0.333, giving "1⅓ cups".
        val nearest = CUP_STEPS.minByOrNull { abs(frac - it.first) } ?: (0.0 to "")
        var w = whole
        var fracStep = nearest.first
        var fracLabel = nearest.second
        // A remainder of about 0.94 or more snaps up, so 0.97 becomes "1 cup".
        if (fracStep == 1.0) { w += 1; fracStep = 0.0; fracLabel = "" }
        // Below about 1/16 cup there is nothing to show, and the caller falls back.
        if (w == 0 && fracLabel.isEmpty()) return null
        val value = w + fracStep
        val amount = if (fracLabel.isNotEmpty()) {
            if (w == 0) fracLabel else "$w$fracLabel"
        } else "$w"
        // The 1.02 margin keeps exactly one cup singular.
        return "$amount ${if (value > 1.02) "cups" else "cup"}"
    }

    private fun normalizeName(name: String): String {
        var s = name.lowercase()
        // Apostrophes are removed without a space, so "confectioner's sugar" becomes
        // "confectioners sugar" and matches its key.
        s = s.replace(Regex("['’]"), "")
        s = s.replace(Regex("[^a-z0-9]+"), " ")
        return s.trim()
    }

    private fun containsPhrase(hay: String, needle: String): Boolean {
        // normalizeName leaves single spaces between words, so a phrase match must start and end
        // at a space or at either end of the string.
        val re = Regex("(?:^| )" + Regex.escape(needle) + "(?: |$)")
        return re.containsMatchIn(hay)
    }
}
