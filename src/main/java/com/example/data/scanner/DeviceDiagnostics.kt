/*
 * Holds one immutable snapshot of device hardware, display, battery, thermal, sensor and scoring
 * readings, and turns some of them into display text for the name, RAM and storage.
 */
package com.example.data.scanner

import com.example.data.model.HardwareTier

data class DeviceDiagnostics(
    val manufacturer: String,
    val model: String,
    val deviceCode: String,
    val androidVersion: String,
    val socModel: String,
    val cpuCores: Int,
    val totalRamGb: Double,
    val availableRamGb: Double,
    val isLowMemory: Boolean,
    val totalStorageGb: Double,
    val freeStorageGb: Double,
    // Display
    val widthPx: Int,
    val heightPx: Int,
    val densityDpi: Int,
    val smallestWidthDp: Int,
    val exactPpi: Int, // Calculated PPI
    val activeRefreshHz: Int, // current display refresh rate
    val maxRefreshHz: Int,    // capable display hardware refresh rate
    // Battery & Thermal
    val batteryPercent: Int,
    val batteryTempC: Float,
    val isCharging: Boolean,
    val thermalStatusLabel: String,
    // Sensors
    val hasGyroscope: Boolean,
    // Scoring
    val conditionScore: Int,
    val hardwareTier: HardwareTier,
    val conditionAlerts: List<String>,
    // Detected settings
    val systemSettings: DetectedSystemSettings = DetectedSystemSettings()
) {
    /**
     * Capitalizing first lets an identical model collapse, so "google" plus model "Google" gives
     * "Google"; trim drops the trailing space left by an empty model.
     */
    val fullDeviceName: String get() {
        val manu = manufacturer.replaceFirstChar { it.uppercase() }
        return listOf(manu, model).distinct().joinToString(" ").trim()
    }

    /**
     * Uses the default locale, so 3.456 free of 8.0 gives "3.5 / 8.0 GB Free", with a comma
     * separator in some locales.
     */
    val ramSummary: String get() {
        return "%.1f / %.1f GB Free".format(availableRamGb, totalRamGb)
    }

    /**
     * The total is rounded to whole gigabytes, so 12.34 free of 127.8 gives "12.3 / 128 GB Free".
     */
    fun getStorageSummary(): String {
        return "%.1f / %.0f GB Free".format(freeStorageGb, totalStorageGb)
    }
}
