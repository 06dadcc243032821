/*
 * Turns a device diagnostics snapshot and a calibration tier's base values into six clamped
 * in-game sensitivities, a fire button size and a list of system setting recommendations.
 * calibrate maps a general playstyle onto a bot playstyle and passes it to calibrateForBot with
 * balanced intensity and the default two-finger grip. calibrateForBot first works out hardware,
 * thermal, intensity, grip and style offsets. It then adds them to each tier base through a local
 * clamp helper, and finally builds text recommendations from RAM, refresh rate and the tier's
 * system values. computeDpiDeltaPercent stands alone and no state is shared between calls.
 */
package com.example.data.scanner

import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.Playstyle
import com.example.data.model.ProCalibrationTier
import kotlin.math.roundToLong

/**
 * Turns device diagnostics and a pro calibration tier into in-game sensitivities
 * and recommendations for system settings.
 */
object SensitivityEngine {

    /**
     * Maps the general playstyle to a bot playstyle and calibrates with balanced intensity.
     */
    fun calibrate(
        diagnostics: DeviceDiagnostics,
        matrix: ProCalibrationTier,
        playstyle: Playstyle
    ): CalibratedSettings {
        // Each general playstyle maps to exactly one bot style, so FREESTYLE is never produced on
        // this path.
        val botStyle = when (playstyle) {
            Playstyle.ONE_TAP -> BotPlaystyle.ONE_TAP
            Playstyle.RUSH_SPRAY -> BotPlaystyle.RUSH
            Playstyle.BALANCED -> BotPlaystyle.HOLD
        }
        // Intensity is fixed to BALANCED here, so the intensity offset is 0, pointer level and
        // touch delay come straight from the tier, and the animation-scale override depends only
        // on RAM.
        return calibrateForBot(
            diagnostics = diagnostics,
            matrix = matrix,
            intensity = BotIntensity.BALANCED,
            playstyle = botStyle
        )
    }

    /**
     * Every sensitivity is its tier base plus the shared hardware offsets plus per-tile biases,
     * clamped to 70..200, so large offsets saturate at the bounds instead of growing further.
     */
    fun calibrateForBot(
        diagnostics: DeviceDiagnostics,
        matrix: ProCalibrationTier,
        intensity: BotIntensity,
        playstyle: BotPlaystyle,
        clawStyle: BotClawStyle = BotClawStyle.TWO_FINGER
    ): CalibratedSettings {
        // 1. Hardware bias correction parameters
        val ppiDelta = when {
            // Both bounds are inclusive: exactly 440 ppi gets -4, exactly 320 gets +6, and
            // anything strictly between adds nothing.
            diagnostics.exactPpi >= 440 -> -4
            diagnostics.exactPpi <= 320 -> 6
            else -> 0
        }

        // The 120 Hz test must come before the 90 Hz one, or a 120 Hz panel would only get -2;
        // anything below 90 Hz, such as 60, gets +5.
        val hzDelta = when {
            diagnostics.activeRefreshHz >= 120 -> -4
            diagnostics.activeRefreshHz >= 90 -> -2
            else -> 5
        }

        // The threshold is inclusive, so a reading of exactly 39.5 °C already adds the offset.
        val thermalDelta = if (diagnostics.batteryTempC >= 39.5f) {
            3 // Added when the battery runs hot
        } else 0

        // HIGH pushes every sensitivity up by 8 before clamping.
        val botIntensityDelta = when (intensity) {
            BotIntensity.BALANCED -> 0
            BotIntensity.HIGH -> 8
        }

        // Slot 0 feeds general and red dot, slot 1 all three scopes, slot 2 free look and slot 3
        // the fire button size.
        val clawTileDelta = when (clawStyle) {
            BotClawStyle.TWO_FINGER -> listOf(0, 0, 0, 0) // General/red dot, scopes/sniper, free look, fire button
            BotClawStyle.THREE_FINGER -> listOf(3, 2, 4, -2)
            BotClawStyle.FOUR_FINGER -> listOf(6, 3, 8, -4)
        }

        // Seven slots in output order: general, red dot, 2x, 4x, sniper, free look, fire button;
        // each list must keep seven entries or the index reads below throw.
        val styleTileBias = when (playstyle) {
            BotPlaystyle.RUSH -> listOf(4, 8, 8, 4, -10, 6, 3)
            BotPlaystyle.HOLD -> listOf(-2, 1, 4, 6, 8, -2, 1)
            BotPlaystyle.FREESTYLE -> listOf(10, 7, 5, 1, -6, 10, -4)
            BotPlaystyle.ONE_TAP -> listOf(8, 6, 2, -4, -8, 4, -3)
        }

        // Worked example: base 120, 450 ppi (-4), 120 Hz (-4), cool battery (0), BALANCED (0),
        // RUSH general bias 4 and two-finger grip 0 give 116, inside the clamp. The Long base is
        // narrowed with toInt before the offsets are added.
        fun clampSensi(base: Long, styleBias: Int, clawBias: Int = 0): Int {
            val raw = base.toInt() + ppiDelta + hzDelta + thermalDelta + botIntensityDelta + styleBias + clawBias
            return raw.coerceIn(70, 200) // Clamp to 70..200
        }

        val generalSens = clampSensi(matrix.baseGeneral, styleTileBias[0], clawTileDelta[0])
        val redDotSens = clampSensi(matrix.baseRedDot, styleTileBias[1], clawTileDelta[0])
        val scope2xSens = clampSensi(matrix.baseScope2x, styleTileBias[2], clawTileDelta[1])
        val scope4xSens = clampSensi(matrix.baseScope4x, styleTileBias[3], clawTileDelta[1])
        // A gyroscope adds 4 to the sniper's grip offset only; the other tiles ignore it.
        val sniperSens = clampSensi(matrix.baseSniper, styleTileBias[4], clawTileDelta[1] + if (diagnostics.hasGyroscope) 4 else 0)
        val freeLookSens = clampSensi(matrix.baseFreeLook, styleTileBias[5], clawTileDelta[2])

        // Fire button size, slightly smaller on wider screens
        val fireButtonValue = (matrix.baseFireButtonPct.toInt() + styleTileBias[6] + clawTileDelta[3] + (if (diagnostics.smallestWidthDp < 410) 0 else -2)).coerceIn(36, 68)

        // 2. System setting recommendations
        val stockSmallestWidth = diagnostics.smallestWidthDp
        // Despite its name, this value is the recommended smallest width in dp: stock width plus
        // tier delta plus 20 for HIGH, clamped to 390..680. For example, 411 + 30 + 20 gives 461.
        val safeTargetDpi = (stockSmallestWidth + matrix.recommendedDpiDelta.toInt() + if (intensity == BotIntensity.HIGH) 20 else 0).coerceIn(390, 680)
        // HIGH raises the tier level by one, and the clamp keeps a level-7 tier at 7.
        val effectivePointerLevel = if (intensity == BotIntensity.HIGH) {
            (matrix.pointerSpeedLevel + 1L).coerceIn(1L, 7L)
        } else matrix.pointerSpeedLevel.coerceIn(1L, 7L)
        // After the clamp only level 1 reaches the else branch.
        val (pointerText, pointerGuide) = when (effectivePointerLevel) {
            7L -> "Full Right (100%)" to "Drag the slider all the way to the right end (Fast)."
            6L -> "85% (Near Full)" to "Drag the slider right, just 1 small step before full."
            5L -> "70% (Halfway Right)" to "Place the slider halfway between Middle and Full Right."
            4L -> "50% (Exact Middle)" to "Keep the slider right in the exact center."
            3L -> "35% (Slightly Left)" to "Place the slider slightly left of the center."
            2L -> "20% (Slow-Mid)" to "Keep the slider towards the left side for tighter control."
            else -> "Full Left (0%)" to "Drag the slider to the left end (Slow) for maximum stability."
        }

        // Under HIGH, fixed text replaces the tier's touch-hold text; otherwise the tier value
        // passes through unchanged.
        val optimizedTouchLat = if (intensity == BotIntensity.HIGH) "Short (200–250ms)" else matrix.touchHoldMs
        // Reduced animation is forced when total RAM is 6.0 GB or less, or when intensity is HIGH,
        // whatever the tier says.
        val optimizedAnimScale = if (diagnostics.totalRamGb <= 6.0 || intensity == BotIntensity.HIGH) "0.5x or Off" else matrix.animationScale
        // The low-memory flag or less than 2.2 GB free wins over the total-RAM check, so an 8 GB
        // device with 2.0 GB free still gets the 2-process limit.
        val optimizedBgProc = if (diagnostics.isLowMemory || diagnostics.availableRamGb < 2.2) "At most 2 processes" else if (diagnostics.totalRamGb <= 6.0) "At most 3 processes" else "Standard limit"
        // This recommends the maximum supported rate whenever it is 90 Hz or more, even if that
        // rate is already active.
        val optimizedRefresh = if (diagnostics.maxRefreshHz >= 90) "Use ${diagnostics.maxRefreshHz}Hz" else "Keep 60Hz + High FPS"
        val currentSysSettings = diagnostics.systemSettings

        // Each tweak pairs the detected label, the recommended value, a reason naming the settings
        // path, and the screen to open. The refresh reason quotes both rates only when the maximum
        // exceeds the active rate. Free RAM is formatted to one decimal using the default locale.
        return CalibratedSettings(
            general = generalSens,
            redDot = redDotSens,
            scope2x = scope2xSens,
            scope4x = scope4xSens,
            sniperScope = sniperSens,
            freeLook = freeLookSens,
            fireButtonPercent = fireButtonValue,
            stockSmallestWidthDp = stockSmallestWidth,
            recommendedDpi = safeTargetDpi,
            pointerSpeed = pointerText,
            touchHoldDelay = optimizedTouchLat,
            animationScale = optimizedAnimScale,
            externalTweaks = listOf(
                ExternalSettingItem(
                    title = "Smallest Width (DPI)",
                    currentDetected = "$stockSmallestWidth dp",
                    value = "$safeTargetDpi dp",
                    reason = "Where: Settings -> Developer Options -> Smallest Width. Improves drag headshot speed safely.",
                    settingsTarget = SettingsTarget.DEVELOPER
                ),
                ExternalSettingItem(
                    title = "Pointer Speed",
                    currentDetected = currentSysSettings.pointerSpeedLabel,
                    value = pointerText,
                    reason = "Where: Settings -> System -> Languages & Input -> Pointer Speed. $pointerGuide",
                    settingsTarget = SettingsTarget.INPUT_METHOD
                ),
                ExternalSettingItem(
                    title = "Touch & Hold Delay",
                    currentDetected = currentSysSettings.touchHoldDelayLabel,
                    value = optimizedTouchLat,
                    reason = "Where: Settings -> Accessibility -> Timing Controls -> Touch & Hold Delay. Reduces touch delay when tapping fast.",
                    settingsTarget = SettingsTarget.ACCESSIBILITY
                ),
                ExternalSettingItem(
                    title = "Refresh Rate",
                    currentDetected = currentSysSettings.refreshRateLabel,
                    value = optimizedRefresh,
                    reason = if (diagnostics.maxRefreshHz > diagnostics.activeRefreshHz) {
                        "Where: Settings -> Display -> Screen Refresh Rate. Your screen supports ${diagnostics.maxRefreshHz}Hz (currently ${diagnostics.activeRefreshHz}Hz)."
                    } else "Where: Settings -> Display -> Screen Refresh Rate. Keeps aim movement and frame pacing smooth in fights.",
                    settingsTarget = SettingsTarget.DISPLAY
                ),
                ExternalSettingItem(
                    title = "Animation Scale (3x)",
                    currentDetected = currentSysSettings.animationScaleLabel,
                    value = optimizedAnimScale,
                    reason = "Where: Settings -> Developer Options -> Window, Transition & Animator Scale. Makes transitions faster.",
                    settingsTarget = SettingsTarget.DEVELOPER
                ),
                ExternalSettingItem(
                    title = "Background Process Limit",
                    currentDetected = currentSysSettings.backgroundProcessLabel,
                    value = optimizedBgProc,
                    reason = "Where: Settings -> Developer Options -> Background Process Limit. Frees RAM (${String.format("%.1f", diagnostics.availableRamGb)} GB free) & prevents lag.",
                    settingsTarget = SettingsTarget.DEVELOPER
                )
            )
        )
    }

    /**
     * Percentage change from [stock] to [target], rounded; 0 when [stock] is not positive.
     */
    fun computeDpiDeltaPercent(stock: Int, target: Int): Long {
        // This guard avoids dividing by zero and also returns 0 for negative stock.
        if (stock <= 0) return 0
        // Example: stock 411 and target 461 give 50 / 411 × 100 ≈ 12.17, which rounds to 12; a
        // narrower target gives a negative percentage.
        val delta = ((target - stock).toDouble() / stock) * 100.0
        return delta.roundToLong()
    }
}
