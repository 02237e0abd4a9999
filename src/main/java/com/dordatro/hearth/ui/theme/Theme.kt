/*
 * Picks one of four warm palettes from the user's appearance and contrast settings and maps it
 * onto a Material 3 colour scheme. It also builds a serif and sans-serif typography whose sizes
 * are multiplied by the chosen type scale. HearthTheme publishes the palette through
 * LocalHearthColors and wraps content in MaterialTheme. The top-level colour getters and
 * hearthFieldColors resolve to the active palette only when called inside that wrapper; outside
 * it, they fall back to the light palette. A side effect also paints the hosting activity's system
 * bars and window background to match.
 */
package com.dordatro.hearth.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.TypeScale
import com.dordatro.hearth.core.model.isDark

/**
 * Light palette; LightHighContrast copies it, and LocalHearthColors falls back to it when no
 * HearthTheme is above the caller.
 */
private val LightColors = HearthColors(
    paper = Color(0xFFF3EEE4),
    cream = Color(0xFFFAF6EE),
    ink = Color(0xFF1C1714),
    inkSoft = Color(0xFF3F3832),
    muted = Color(0xFF5C534C),
    ember = Color(0xFFB4452C),
    emberSoft = Color(0xFFEAD3C8),
    line = Color(0xFFC9BDB0),
    onEmber = Color(0xFFFAF6EE),
    field = Color(0xFFFFFFF8),
    fieldText = Color(0xFF1C1714),
    fieldBorder = Color(0xFF3F3832),
)

// Dark palette: warm charcoal paper with light ink.
private val DarkColors = HearthColors(
    paper = Color(0xFF161310),
    cream = Color(0xFF241F1B),
    ink = Color(0xFFF3EEE4),
    inkSoft = Color(0xFFE4DDD2),
    muted = Color(0xFFC2B8AE),
    ember = Color(0xFFE07058),
    emberSoft = Color(0xFF4A2E26),
    line = Color(0xFF3A332E),
    onEmber = Color(0xFFFAF6EE),
    field = Color(0xFF0C0A09),
    fieldText = Color(0xFFF7F1E8),
    fieldBorder = Color(0xFFD4C7B8),
)

// High contrast variants: starker paper, ink, muted text and input fields.
private val LightHighContrast = LightColors.copy(
    paper = Color(0xFFFFFDF8),
    cream = Color(0xFFFFFFFF),
    ink = Color(0xFF110E0C),
    muted = Color(0xFF3F3832),
    field = Color(0xFFFFFFFF),
    fieldText = Color(0xFF000000),
    fieldBorder = Color(0xFF110E0C),
)

/**
 * Fields not overridden here (inkSoft, ember, emberSoft, line, onEmber) keep their DarkColors
 * values, so the accent and divider colours match normal dark mode.
 */
private val DarkHighContrast = DarkColors.copy(
    paper = Color(0xFF000000),
    cream = Color(0xFF14110F),
    ink = Color(0xFFFFFDF8),
    muted = Color(0xFFE4DDD2),
    field = Color(0xFF000000),
    fieldText = Color(0xFFFFFFFF),
    fieldBorder = Color(0xFFFFFFFF),
)

/**
 * A static local makes a palette change recompose everything under the provider rather than
 * tracking individual readers. That suits a value that changes only when settings change.
 */
val LocalHearthColors = staticCompositionLocalOf { LightColors }

/**
 * These getters read the palette from the nearest provider at the call site. They therefore must
 * be called from composable code and follow whatever HearthTheme supplies there.
 */
val paper: Color @Composable get() = LocalHearthColors.current.paper
val cream: Color @Composable get() = LocalHearthColors.current.cream
val ink: Color @Composable get() = LocalHearthColors.current.ink
val inkSoft: Color @Composable get() = LocalHearthColors.current.inkSoft
val muted: Color @Composable get() = LocalHearthColors.current.muted
val ember: Color @Composable get() = LocalHearthColors.current.ember
val emberSoft: Color @Composable get() = LocalHearthColors.current.emberSoft
val line: Color @Composable get() = LocalHearthColors.current.line
val onEmber: Color @Composable get() = LocalHearthColors.current.onEmber
val field: Color @Composable get() = LocalHearthColors.current.field
val fieldText: Color @Composable get() = LocalHearthColors.current.fieldText
val fieldBorder: Color @Composable get() = LocalHearthColors.current.fieldBorder

/** Outlined text field colours drawn from the current Hearth palette. */
@Composable
fun hearthFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = fieldText,
    unfocusedTextColor = fieldText,
    disabledTextColor = fieldText.copy(alpha = 0.55f),
    focusedContainerColor = field,
    unfocusedContainerColor = field,
    disabledContainerColor = field,
    errorContainerColor = field,
    focusedBorderColor = ember,
    unfocusedBorderColor = fieldBorder,
    disabledBorderColor = fieldBorder.copy(alpha = 0.5f),
    focusedLabelColor = ember,
    unfocusedLabelColor = muted,
    focusedPlaceholderColor = muted,
    unfocusedPlaceholderColor = muted,
    cursorColor = ember,
    focusedLeadingIconColor = muted,
    unfocusedLeadingIconColor = muted,
)

@Composable
fun HearthTheme(
    settings: Settings = Settings(),
    content: @Composable () -> Unit,
) {
    // isDark receives the system dark flag so an appearance setting can follow the device. The
    // single result drives the palette, the Material scheme builder and the system bar icon
    // appearance.
    val dark = settings.appearance.isDark(isSystemInDarkTheme())
    // Checking high contrast together with dark first means a dark high-contrast setting never
    // falls through to the light high-contrast palette.
    val colors = when {
        dark && settings.highContrast -> DarkHighContrast
        dark -> DarkColors
        settings.highContrast -> LightHighContrast
        else -> LightColors
    }
    // Both branches pass the same palette roles and only the builder differs. Material roles not
    // listed here take the defaults of the light or dark builder that was chosen.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.ember,
            onPrimary = colors.onEmber,
            secondary = colors.inkSoft,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.cream,
            onSurface = colors.ink,
            surfaceVariant = colors.field,
            onSurfaceVariant = colors.muted,
            outline = colors.line,
        )
    } else {
        lightColorScheme(
            primary = colors.ember,
            onPrimary = colors.onEmber,
            secondary = colors.inkSoft,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.cream,
            onSurface = colors.ink,
            surfaceVariant = colors.field,
            onSurfaceVariant = colors.muted,
            outline = colors.line,
        )
    }

    // The multiplier applies to every font size and to the body line height. For example, LG turns
    // bodyLarge 16sp into 18.4sp with a 27.6sp line height, and XL turns displayLarge 40sp into
    // 54sp.
    val scale = when (settings.typeScale) {
        TypeScale.MD -> 1.00f
        TypeScale.LG -> 1.15f
        TypeScale.XL -> 1.35f
    }
    // Only seven styles are set here. The rest keep Material's defaults and do not follow the
    // scale, and labelSmall's letter spacing stays 1.4sp at every scale.
    val typography = Typography(
        displayLarge = TextStyle(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Medium,
            fontSize = 40.sp * scale,
        ),
        headlineLarge = TextStyle(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Medium,
            fontSize = 32.sp * scale,
        ),
        headlineMedium = TextStyle(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Medium,
            fontSize = 24.sp * scale,
        ),
        titleLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            fontSize = 20.sp * scale,
        ),
        bodyLarge = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 16.sp * scale,
            lineHeight = 24.sp * scale,
            color = colors.ink,
        ),
        bodyMedium = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontSize = 14.sp * scale,
            color = colors.ink,
        ),
        labelSmall = TextStyle(
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp * scale,
            letterSpacing = 1.4.sp,
            color = colors.muted,
        ),
    )

    // The view is read during composition because the SideEffect block itself is not composable.
    val view = LocalView.current
    // This runs after every successful composition, so the window colours follow palette changes.
    // If the view's context is not an Activity, the safe cast yields null and the window is left
    // untouched.
    SideEffect {
        val window = (view.context as? Activity)?.window
        window?.let {
            it.statusBarColor = colors.paper.toArgb()
            it.navigationBarColor = colors.cream.toArgb()
            // The window background is set to paper so any area Compose has not drawn shows the
            // same colour as the screen background.
            it.setBackgroundDrawable(ColorDrawable(colors.paper.toArgb()))
            WindowCompat.getInsetsController(it, view).apply {
                // A light bar appearance means dark icons, so it is enabled only for light
                // palettes, keeping icons readable on the paper and cream bars.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }

    // The palette is provided around MaterialTheme so the getters and hearthFieldColors inside
    // content resolve to the same palette the Material scheme was built from.
    CompositionLocalProvider(LocalHearthColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            content = content,
        )
    }
}
