/*
 * Defines a teal and navy palette, builds fixed light and dark Material 3 color schemes from it,
 * and wraps content in MaterialTheme with the scheme picked by a dark-mode flag that defaults to
 * the system setting.
 */
package tn.smartplus.mvr.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Base palette
val TealPrimary = Color(0xFF168575)
val TealDark    = Color(0xFF0F5A4F)
val SlateNavy  = Color(0xFF18384B)
val LightBg    = Color(0xFFF3F6FA)
val SurfaceCard = Color(0xFFFFFFFF)
val StopRed = Color(0xFFD32F2F)
val StopRedBg = Color(0xFFFFEBEE)

/**
 * Roles not set here, such as onSurface, keep the lightColorScheme defaults; StopRed doubles as
 * the error color.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = TealPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE2F3EE),
    onPrimaryContainer = Color(0xFF087363),
    secondary = SlateNavy,
    onSecondary = Color.White,
    background = LightBg,
    surface = SurfaceCard,
    error = StopRed
)

/**
 * Uses a lighter teal for primary so it stands out on the dark background; unset roles such as
 * onSecondary keep darkColorScheme defaults.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF38B29C),
    onPrimary = Color(0xFF003730),
    primaryContainer = TealDark,
    onPrimaryContainer = Color(0xFFA1E7D8),
    secondary = Color(0xFF90CAF9),
    background = Color(0xFF121A21),
    surface = Color(0xFF1C2730),
    error = Color(0xFFEF5350)
)

@Composable
fun SmartPlusTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Passing darkTheme explicitly overrides the system setting, so false always yields
    // LightColorScheme.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
