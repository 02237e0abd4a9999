/*
 * Immutable preference bundle; every field has a default, so Settings() gives the starting
 * configuration and changes go through copy().
 */
package com.dordatro.hearth.core.model

data class Settings(
    val units: UnitSystem = UnitSystem.AUTO,
    val autoAdvance: Boolean = false,
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val voice: Boolean = false,
    val typeScale: TypeScale = TypeScale.MD,
    val highContrast: Boolean = false,
    val reduceMotion: Boolean = false,
    val skipPantryOnList: Boolean = true,
    val appearance: Appearance = Appearance.SYSTEM,
)
