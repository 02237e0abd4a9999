/*
 * Measurement system choice; Settings defaults to AUTO, not METRIC or IMPERIAL.
 */
package com.dordatro.hearth.core.model

enum class UnitSystem { METRIC, IMPERIAL, AUTO }
