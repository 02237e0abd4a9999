package com.dordatro.hearth.core.model

/** Match ranking tiers. */
enum class MatchTier { NOW, CLOSE, STRETCH }
