/*
 * Holds the named theme colours as one immutable value; copy builds a variant changing only chosen
 * colours.
 */
package com.dordatro.hearth.ui.theme

import androidx.compose.ui.graphics.Color

data class HearthColors(
    val paper: Color,
    val cream: Color,
    val ink: Color,
    val inkSoft: Color,
    val muted: Color,
    val ember: Color,
    val emberSoft: Color,
    val line: Color,
    val onEmber: Color,
    val field: Color,
    val fieldText: Color,
    val fieldBorder: Color,
)
