/*
 * Three independent, stateless functions that turn raw inputs into display data: a DPI-based
 * sensitivity conversion, weapon drag guides tuned to screen width, refresh rate and gyroscope,
 * and a four-item pre-game checklist. They share no state, so any of them can be called in any
 * order. Both diagnostics-based functions accept null, but they react differently: the guides fall
 * back to default device values, while the checklist returns an empty list.
 */
package com.example.data.scanner

import kotlin.math.pow
import kotlin.math.roundToInt

object SensiToolsEngine {

    /**
     * Converts in-game sensitivity values from the current DPI to a target DPI
     * using a power-law scaling factor.
     */
    fun convertSensitivityForDpi(
        currentGeneral: Int,
        currentRedDot: Int,
        current2x: Int,
        current4x: Int,
        currentDpi: Int,
        targetDpi: Int
    ): DpiConversionResult {
        // Clamp targets to logical real ranges
        val safeCurrentDpi = currentDpi.coerceIn(300, 900)
        // Both DPIs are clamped before the ratio and percent are computed, so the result reports
        // the clamped values; for example, 1200 becomes 900. Because the minimum is 300, the later
        // divisions by the current DPI can never divide by zero.
        val safeTargetDpi = targetDpi.coerceIn(300, 900)

        // targetValue = currentValue * (currentDPI / targetDPI) ^ 0.72
        val exponent = 0.72
        // Raising the DPI makes the ratio drop below 1 and so lowers the sensitivities, and the
        // 0.72 exponent softens that drop. For example, going from 400 to 800 gives 0.5^0.72 ≈
        // 0.607, so General 180 becomes 109, while the speed change below is +100%.
        val scaleFactor = (safeCurrentDpi.toDouble() / safeTargetDpi.toDouble()).pow(exponent)

        // Speed change formula: ((TargetDpi - CurrentDpi) / CurrentDpi) * 100
        val speedChangePercent = (((safeTargetDpi - safeCurrentDpi).toDouble() / safeCurrentDpi.toDouble()) * 100.0).roundToInt()

        // The function captures scaleFactor from above. Input is clamped to 0–200 and output is
        // rounded and clamped to 40–200, so 0 comes back as 40. Going from 800 to 400 (factor ≈
        // 1.647), an input of 150 scales to about 247 and is capped at 200.
        fun convert(value: Int): Int {
            val clampedOld = value.coerceIn(0, 200)
            val baseConverted = clampedOld * scaleFactor
            return baseConverted.roundToInt().coerceIn(40, 200)
        }

        // Safety Indicator logic
        val (status, note, caution) = when {
            // The high threshold is checked first. Targets of 361–679 fall through to the safe
            // zone, and both extreme zones set caution to true.
            safeTargetDpi >= 680 -> Triple("High DPI Caution", "Very small text & possible lag above 680 DPI on budget phones.", true)
            safeTargetDpi <= 360 -> Triple("Low DPI Zone", "Keep General 185+ and swipe faster for clean headshots.", true)
            else -> Triple("Safe DPI Zone", "Balanced speed & smooth drag accuracy for daily ranked play.", false)
        }

        // The four sensitivities go through the same convert(), so they all share one scale factor
        // and the same 40–200 bounds.
        return DpiConversionResult(
            stockDpi = safeCurrentDpi,
            targetDpi = safeTargetDpi,
            adjustedGeneral = convert(currentGeneral),
            adjustedRedDot = convert(currentRedDot),
            adjustedScope2x = convert(current2x),
            adjustedScope4x = convert(current4x),
            speedChangePercent = speedChangePercent,
            safetyStatus = status,
            warningNote = note,
            isCaution = caution
        )
    }

    /**
     * Generates fire-button drag techniques based on the detected screen width and refresh rate.
     */
    fun generateWeaponGuides(diagnostics: DeviceDiagnostics?): List<WeaponGuideEntry> {
        // The fallbacks of 392 dp and 60 Hz apply when diagnostics is null. Both sit below the 430
        // and 90 thresholds, so without diagnostics the guides show the lower-width, lower-Hz
        // ranges.
        val swDp = diagnostics?.smallestWidthDp ?: 392
        val hz = diagnostics?.activeRefreshHz ?: 60
        // The comparison with true treats a null result as having no gyroscope, which selects the
        // 86–98 sniper range.
        val hasGyro = diagnostics?.hasGyroscope == true

        val isHighRes = swDp >= 430
        val isHigherHz = hz >= 90

        val dragModifier = if (isHigherHz) "short crisp" else "steady smooth"
        // Only the M1887 and Deagle entries use this shared placement; the other three entries
        // carry their own fixed placement strings.
        val btnPlacement = if (isHighRes) "42–46%" else "46–52%"

        // The five entries are built positionally in a fixed order, so the argument order must
        // match WeaponGuideEntry's constructor. Each range depends only on isHighRes, isHigherHz
        // or hasGyro, and the Woodpecker tip embeds the raw hz value.
        return listOf(
            WeaponGuideEntry(
                "m1887",
                "M1887",
                "M1887 Shotgun",
                "Close One-Tap",
                "General",
                if (isHigherHz) "184–194" else "192–200",
                "Red Dot",
                if (isHighRes) "176–186" else "188–198",
                btnPlacement,
                "3m – 12m",
                "J-Drag: Slight down then fast upward whip.",
                "Use a $dragModifier flick the moment crosshair turns red. Don't hold fire."
            ),
            WeaponGuideEntry(
                "desert_eagle",
                "Deagle",
                "Desert Eagle",
                "One-Tap Pistol",
                "Red Dot",
                if (isHighRes) "176–186" else "188–198",
                "General",
                if (isHigherHz) "184–194" else "192–200",
                btnPlacement,
                "10m – 30m",
                "Curve toward enemy movement (C-drag) or straight up.",
                "Start aim just below chest; keep empty thumb space under fire button."
            ),
            WeaponGuideEntry(
                "mp40_ump",
                "MP40 / UMP",
                "MP40 & UMP",
                "Rush SMG",
                "Red Dot",
                if (isHighRes) "166–176" else "174–184",
                "General",
                if (isHighRes) "176–186" else "185–195",
                "48–54%",
                "5m – 20m",
                "Smooth straight upward slide; hold at head level.",
                "Fire 5-bullet bursts while dragging up; pause briefly before next burst."
            ),
            WeaponGuideEntry(
                "woodpecker_ac80",
                "Woodpecker",
                "Woodpecker / AC80",
                "Mid-Long Tap",
                "2x Scope",
                if (isHighRes) "148–158" else "156–166",
                "4x Scope",
                if (isHighRes) "130–142" else "138–150",
                "44–49%",
                "25m – 55m",
                "Short micro upward flick (lighter than shotgun).",
                "Softer 4x speed prevents crosshair flying above the head on ${hz}Hz."
            ),
            WeaponGuideEntry(
                "awm_m82b",
                "AWM",
                "AWM / M82B",
                "Sniper",
                "Sniper",
                if (hasGyro) "92–104" else "86–98",
                "General",
                "175+",
                "Quick Switch",
                "Long Range",
                "Track in scope -> tap Fire -> instant Weapon Switch.",
                "Turn ON Quick Weapon Switch and keep Left Fire button near thumb."
            )
        )
    }

    /**
     * Builds the Real-Time diagnostics checklist for before matches.
     */
    fun buildAutoChecklist(diagnostics: DeviceDiagnostics?): List<PreGameCheckItem> {
        // Unlike generateWeaponGuides, there are no defaults here, so a null diagnostics yields an
        // empty checklist rather than failed items.
        if (diagnostics == null) return emptyList()

        val isPowerSaverOff = !diagnostics.systemSettings.powerSaverEnabled
        // The comparison is strict, so a reading of exactly 39.5 °C fails the check.
        val tempOk = diagnostics.batteryTempC < 39.5f
        // Both conditions must hold: exactly 2.0 GB passes, but any low-memory flag fails
        // regardless of the free amount.
        val ramOk = !diagnostics.isLowMemory && diagnostics.availableRamGb >= 2.0
        // A refresh rate equal to the maximum passes, and an active rate reported above the
        // maximum passes as well.
        val hzOptimal = diagnostics.activeRefreshHz >= diagnostics.maxRefreshHz

        // There are four items in a fixed order, and each detail text is chosen from the same
        // boolean as its isPassed. String.format uses the default locale, so the RAM figure may
        // show a comma as the decimal separator.
        return listOf(
            PreGameCheckItem(
                id = "chk_power_saver",
                label = "Battery Saver OFF",
                detail = if (isPowerSaverOff) "Off — full CPU & touch polling active" else "Turn OFF Battery Saver in Quick Settings",
                isPassed = isPowerSaverOff
            ),
            PreGameCheckItem(
                id = "chk_temp",
                label = "Phone Temp < 39.5°C",
                detail = "${diagnostics.batteryTempC}°C (${diagnostics.thermalStatusLabel}) — ${if (tempOk) "Cool enough for ranked" else "Let phone cool before playing"}",
                isPassed = tempOk
            ),
            PreGameCheckItem(
                id = "chk_ram",
                label = "Free RAM >= 2.0 GB",
                detail = "${String.format("%.1f", diagnostics.availableRamGb)} GB free — ${if (ramOk) "Plenty of headroom" else "Close recent apps for smooth FPS"}",
                isPassed = ramOk
            ),
            PreGameCheckItem(
                id = "chk_hz",
                label = "Max Screen Refresh Rate",
                detail = "${diagnostics.activeRefreshHz}Hz active (Max ${diagnostics.maxRefreshHz}Hz)",
                isPassed = hzOptimal
            )
        )
    }
}
