/*
 * Checks how quantities are shown. Units.displayAmount converts between unit systems and rounds,
 * and gives dry ingredients a second weight or volume in brackets. CookMath.formatQty picks a
 * fraction, a whole number or a decimal. CookMath.formatCountdown formats milliseconds as m:ss.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.UnitSystem.IMPERIAL
import com.dordatro.hearth.core.model.UnitSystem.METRIC
import org.junit.Assert.assertEquals
import org.junit.Test

class UnitsTest {

    @Test
    fun metricConvertsImperialUnits() {
        // At 15 ml per tablespoon, 2 tbsp gives 30 ml. 8 oz at about 28.35 g each is 226.8, which
        // shows as 227 g.
        assertEquals("30 ml", Units.displayAmount(2.0, "tbsp", METRIC))
        assertEquals("227 g", Units.displayAmount(8.0, "ounces", METRIC))
    }

    @Test
    fun imperialStepsUpGramsAndMillilitres() {
        // A small gram amount stays in grams. 100 g shows as 3.5 oz and 500 g moves up to pounds
        // as 1.1 lb.
        assertEquals("20 g", Units.displayAmount(20.0, "g", IMPERIAL))
        assertEquals("3.5 oz", Units.displayAmount(100.0, "g", IMPERIAL))
        assertEquals("1.1 lb", Units.displayAmount(500.0, "grams", IMPERIAL))
        // Millilitres step up through tsp, tbsp and cup by size. 250 ml is about 1.06 cups, which
        // shows as 1.1.
        assertEquals("2 tsp", Units.displayAmount(10.0, "ml", IMPERIAL, "milk"))
        assertEquals("2 tbsp", Units.displayAmount(30.0, "ml", IMPERIAL))
        assertEquals("1.1 cup", Units.displayAmount(250.0, "ml", IMPERIAL))
    }

    @Test
    fun dryIngredientsShowGramsAndCupsInSystemOrder() {
        // For a dry ingredient such as rice, 2 cups show alongside 370g. The metric setting puts
        // grams first and the imperial setting puts cups first, with no space inside the gram
        // figure.
        assertEquals("370g (2 cups)", Units.displayAmount(2.0, "cup", METRIC, "rice"))
        assertEquals("2 cups (370g)", Units.displayAmount(2.0, "cups", IMPERIAL, "rice"))
    }

    @Test
    fun formatQtyUsesFractionsWholesAndDecimals() {
        // 1.5 shows as a whole number and a ½. 0.333 shows as 0.3, not a third.
        assertEquals("1 ½ tsp", CookMath.formatQty(1.5, "tsp"))
        assertEquals("0.3 cup", CookMath.formatQty(0.333, "cup"))
        assertEquals("¾", CookMath.formatQty(0.75, ""))
        // 2.03 is close enough to show as 2. 0.03 keeps two decimals so it does not round to zero.
        // 12.6 g rounds to a whole 13.
        assertEquals("2 tbsp", CookMath.formatQty(2.03, "tbsp"))
        assertEquals("0.03 tsp", CookMath.formatQty(0.03, "tsp"))
        assertEquals("1.2 tsp", CookMath.formatQty(1.2, "tsp"))
        assertEquals("13 g", CookMath.formatQty(12.6, "g"))
    }

    @Test
    fun formatCountdownRoundsPartialSecondsUp() {
        // Partial seconds round up: 1 ms shows 0:01, and 61_500 ms becomes 62 s, shown as 1:02. An
        // exact minute stays 1:00, and negative time shows 0:00.
        assertEquals("0:01", CookMath.formatCountdown(1))
        assertEquals("1:02", CookMath.formatCountdown(61_500))
        assertEquals("1:00", CookMath.formatCountdown(60_000))
        assertEquals("0:00", CookMath.formatCountdown(-5))
    }
}
