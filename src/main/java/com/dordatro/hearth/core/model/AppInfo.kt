/*
 * Holds about-screen text as compile-time constants that callers inline: name, version, tagline,
 * purpose and contact details.
 */
package com.dordatro.hearth.core.model

/** About / app-information rollup. */
object AppInfo {
    const val NAME = "Hearth"
    const val VERSION = "1.1.0"
    const val PRODUCT = "Hearth Cookbook"
    const val TAGLINE = "Cook, minus the noise."
    const val PURPOSE =
        "A text-first, ad-free cooking companion. One step at a time, timers that survive the kitchen, no account required."
    const val DEVELOPER = "Jane Doe"
    const val COMPANY = "Example Software Co."
    const val EMAIL = "contact@example-software.example"
    const val WEB = "https://example-software.example"
    /**
     * The dollar sign is escaped so Kotlin keeps it literal instead of templating.
     */
    const val TIP_URL = "https://cash.app/\$ExampleTips"
}
