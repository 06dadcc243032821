/*
 * Holds one immutable set of calibrated values: integer sensitivities and sizes, text values for
 * system options, and a list of further tweaks.
 */
package com.example.data.scanner

/**
 * No property has a default, so callers must supply all thirteen values; as a data class, equality
 * and copy() cover every property, including the externalTweaks list.
 */
data class CalibratedSettings(
    val general: Int,
    val redDot: Int,
    val scope2x: Int,
    val scope4x: Int,
    val sniperScope: Int,
    val freeLook: Int,
    val fireButtonPercent: Int,
    val stockSmallestWidthDp: Int,
    val recommendedDpi: Int,
    val pointerSpeed: String,
    val touchHoldDelay: String,
    val animationScale: String,
    val externalTweaks: List<ExternalSettingItem>
)
