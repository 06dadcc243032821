/*
 * Builds the app's Material 3 Typography from a default Typography, copying each of its fifteen
 * text styles with one of three bundled font families.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Each family wraps a single font resource.
 */
private val PlusJakartaSans = FontFamily(Font(R.font.plus_jakarta_sans))
private val SpaceGrotesk = FontFamily(Font(R.font.space_grotesk))
private val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

/**
 * Space Grotesk for display, headline and title text, Plus Jakarta Sans for body text and
 * JetBrains Mono for labels; sizes and weights keep the Material 3 defaults.
 */
val AppTypography = Typography().run {
    // Inside run, the default instance is the receiver, so each bare name such as displayLarge
    // reads that slot's default style before copy swaps in the font family.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = SpaceGrotesk),
        displayMedium = displayMedium.copy(fontFamily = SpaceGrotesk),
        displaySmall = displaySmall.copy(fontFamily = SpaceGrotesk),
        headlineLarge = headlineLarge.copy(fontFamily = SpaceGrotesk),
        headlineMedium = headlineMedium.copy(fontFamily = SpaceGrotesk),
        headlineSmall = headlineSmall.copy(fontFamily = SpaceGrotesk),
        titleLarge = titleLarge.copy(fontFamily = SpaceGrotesk),
        titleMedium = titleMedium.copy(fontFamily = SpaceGrotesk),
        titleSmall = titleSmall.copy(fontFamily = SpaceGrotesk),
        bodyLarge = bodyLarge.copy(fontFamily = PlusJakartaSans),
        bodyMedium = bodyMedium.copy(fontFamily = PlusJakartaSans),
        bodySmall = bodySmall.copy(fontFamily = PlusJakartaSans),
        labelLarge = labelLarge.copy(fontFamily = JetBrainsMono),
        labelMedium = labelMedium.copy(fontFamily = JetBrainsMono),
        labelSmall = labelSmall.copy(fontFamily = JetBrainsMono)
    )
}
