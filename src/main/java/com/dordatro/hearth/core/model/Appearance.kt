package com.dordatro.hearth.core.model

/** Appearance preference. */
enum class Appearance { LIGHT, DARK, SYSTEM }
