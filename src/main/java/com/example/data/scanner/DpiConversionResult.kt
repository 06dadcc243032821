package com.example.data.scanner

/**
 * Sensitivities are kept within 40..200, and DPIs within 300..900.
 */
data class DpiConversionResult(
    val stockDpi: Int,
    val targetDpi: Int,
    val adjustedGeneral: Int,
    val adjustedRedDot: Int,
    val adjustedScope2x: Int,
    val adjustedScope4x: Int,
    val speedChangePercent: Int,
    val safetyStatus: String, // e.g. "Safe DPI Zone", "Low DPI Zone", "High DPI Caution"
    val warningNote: String,
    val isCaution: Boolean
)
