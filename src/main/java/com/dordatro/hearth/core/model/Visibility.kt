/*
 * Two-valued enum whose ordinals are FOREGROUND=0 and BACKGROUND=1.
 */
package com.dordatro.hearth.core.model

enum class Visibility { FOREGROUND, BACKGROUND }
