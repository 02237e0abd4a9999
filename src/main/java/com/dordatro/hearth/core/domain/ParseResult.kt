/*
 * Pairs a parsed Recipe with a confidence value and its raw text.
 */
package com.dordatro.hearth.core.domain

import com.dordatro.hearth.core.model.Recipe

data class ParseResult(
    val recipe: Recipe,
    val confidence: Double,
    val raw: String
)
