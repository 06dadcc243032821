package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.AmberWarningContainer
import com.example.ui.theme.CrimsonGlow
import com.example.ui.theme.CrimsonPrimaryContainer
import com.example.ui.theme.CyberMint
import com.example.ui.theme.CyberMintContainer
import com.example.ui.theme.ObsidianSurfaceVariant
import com.example.ui.theme.TextMuted

/**
 * Visible only in this file. Each rating pairs its label with a text colour and a darker container
 * colour drawn from the same palette family.
 */
private enum class DragRating(val label: String, val textColor: Color, val containerColor: Color) {
    IDLE("Ready", TextMuted, ObsidianSurfaceVariant),
    TOO_SLOW("Too Slow", AmberWarning, AmberWarningContainer),
    GOOD_CONTROL("Good Control", CyberMint, CyberMintContainer),
    PRO_ONE_TAP("Pro One-Tap", CrimsonGlow, CrimsonPrimaryContainer)
}
