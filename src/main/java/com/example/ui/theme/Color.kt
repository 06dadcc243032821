package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Premium & Minimal Red & Black palette
val ObsidianBackground = Color(0xFF070709)       // Near-black background
/**
 * Values are ARGB hex, and the leading 0xFF makes every colour fully opaque.
 */
val ObsidianSurface = Color(0xFF101014)           // Near-black surface
val ObsidianSurfaceVariant = Color(0xFF16161C)    // Sleek surface variant
val ObsidianSurfaceHigh = Color(0xFF1E1E26)       // Higher surface level
/**
 * Used for both outline and outlineVariant, so the two look the same.
 */
val ObsidianBorder = Color(0xFF24242D)            // Borders

// Core Accents — Pure Crimson (minimalist red accent)
val CrimsonPrimary = Color(0xFFE51937)            // Vibrant rich red
/**
 * Each "Container" colour is a very dark tint meant to sit behind its matching bright accent.
 */
val CrimsonPrimaryContainer = Color(0xFF2D0A11)   // Deep dark red
val CrimsonGlow = Color(0xFFFF3B56)               // Subtle red glow
/**
 * Also used as onSecondary and onError in the theme, so changing it affects all three.
 */
val CrimsonOnPrimary = Color(0xFFFFFFFF)          // White text on red
val CrimsonOnContainer = Color(0xFFFFDCE2)        // Light pink text on container

// Secondary Accent — Ember
val EmberSecondary = Color(0xFFB91C1C)            // Deep ember red
val EmberSecondaryContainer = Color(0xFF26090D)   // Dark ember panel

// Status Indicator Colors
val CyberMint = Color(0xFF22C55E)                 // Mint green
val CyberMintContainer = Color(0xFF0B2416)

val AmberWarning = Color(0xFFE5A00D)              // Moderate warning
val AmberWarningContainer = Color(0xFF281D06)

val AlertRed = Color(0xFFEF4444)                  // Danger / error
val AlertRedContainer = Color(0xFF2E0B10)

// Typography Colors
val TextPrimary = Color(0xFFF9FAFB)               // High-contrast body text
val TextSecondary = Color(0xFF9CA3AF)             // Soft metadata
val TextMuted = Color(0xFF6B7280)                 // Muted hint / label texts
