/*
 * Carries text labels describing system settings, plus a power saver flag.
 */
package com.example.data.scanner

/**
 * Every property has a default, so DetectedSystemSettings() yields the standard labels with power
 * saver off, and copy() can replace single fields.
 */
data class DetectedSystemSettings(
    val pointerSpeedLabel: String = "50% (Default Middle)",
    val touchHoldDelayLabel: String = "Standard (~400ms)",
    val refreshRateLabel: String = "60Hz",
    val animationScaleLabel: String = "1.0x",
    val backgroundProcessLabel: String = "Standard",
    val powerSaverEnabled: Boolean = false
)
