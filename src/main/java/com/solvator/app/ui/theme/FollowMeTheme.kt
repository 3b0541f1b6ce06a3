/*
 * Declares the app's colour constants and builds light and dark Material 3 colour schemes from
 * them. FollowMeTheme wraps content in MaterialTheme with LightScheme and FollowMeTypography, so
 * descendants read colours and text styles from MaterialTheme.
 */
package com.solvator.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each colour is a 0xAARRGGBB value, and its leading 0xFF alpha byte makes it fully opaque.
 */
val Forest = Color(0xFF176B45)
val ForestDark = Color(0xFF0B3D2E)
val Trail = Color(0xFFF6C445)
val Canvas = Color(0xFFF7F8F5)
val Surface = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF18201C)
val TextSecondary = Color(0xFF66706A)
val Warning = Color(0xFFD97706)
val Danger = Color(0xFFC2413A)
val Success = Color(0xFF168A5B)

/**
 * Roles not set here keep the lightColorScheme defaults. Surface also serves as onPrimary for
 * content drawn on Forest.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = Forest,
    onPrimary = Surface,
    primaryContainer = Color(0xFFDDF3E6),
    onPrimaryContainer = ForestDark,
    secondary = Trail,
    onSecondary = ForestDark,
    background = Canvas,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    error = Danger
)

/**
 * Only the listed roles are overridden, and all the others come from the darkColorScheme defaults.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF81D8A9),
    onPrimary = ForestDark,
    secondary = Trail,
    onSecondary = ForestDark,
    background = Color(0xFF101713),
    onBackground = Color(0xFFE9F0EB),
    surface = Color(0xFF18221C),
    onSurface = Color(0xFFE9F0EB),
    error = Color(0xFFFFB4AB)
)

@Composable
fun FollowMeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightScheme,
        typography = FollowMeTypography,
        content = content
    )
}
