/*
 * Builds the app's single dark Material 3 theme. It maps the palette constants into a color scheme
 * and defines a set of rounded shapes. A composable wrapper then applies both, together with
 * AppTypography, to its content.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * No light scheme exists, so the app stays dark whatever the system setting. Tertiary roles reuse
 * the text and surface colors rather than adding a third accent.
 */
private val MinimalRedBlackColorScheme = darkColorScheme(
    primary = CrimsonPrimary,
    onPrimary = CrimsonOnPrimary,
    primaryContainer = CrimsonPrimaryContainer,
    onPrimaryContainer = CrimsonOnContainer,
    
    secondary = EmberSecondary,
    onSecondary = CrimsonOnPrimary,
    secondaryContainer = EmberSecondaryContainer,
    onSecondaryContainer = TextPrimary,
    
    tertiary = TextPrimary,
    onTertiary = ObsidianBackground,
    tertiaryContainer = ObsidianSurfaceHigh,
    onTertiaryContainer = TextPrimary,
    
    background = ObsidianBackground,
    onBackground = TextPrimary,
    
    surface = ObsidianSurface,
    onSurface = TextPrimary,
    
    surfaceVariant = ObsidianSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    
    error = AlertRed,
    onError = CrimsonOnPrimary,
    errorContainer = AlertRedContainer,
    onErrorContainer = CrimsonOnContainer,
    
    outline = ObsidianBorder,
    outlineVariant = ObsidianBorder,
    
    surfaceContainer = ObsidianSurfaceVariant,
    surfaceContainerHigh = ObsidianSurfaceHigh,
    surfaceContainerLow = ObsidianSurface
)

/**
 * Corner radii grow from 6dp to 24dp as component size grows.
 */
val MinimalShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * Screens must be wrapped in this for MaterialTheme.colorScheme, typography and shapes to resolve
 * to these values. Content outside it gets Material defaults.
 */
@Composable
fun CrimsonSensiTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = MinimalRedBlackColorScheme,
        typography = AppTypography,
        shapes = MinimalShapes,
        content = content
    )
}
