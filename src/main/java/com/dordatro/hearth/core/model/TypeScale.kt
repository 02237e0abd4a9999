/*
 * Declared in the order MD, LG, XL; Settings defaults to MD.
 */
package com.dordatro.hearth.core.model

enum class TypeScale { MD, LG, XL }
