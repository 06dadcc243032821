/*
 * Holds the chosen intensity, playstyle and claw style together with device diagnostics and
 * calibrated settings as one immutable value; claw style defaults to TWO_FINGER.
 */
package com.example.ui.viewmodel

import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.scanner.CalibratedSettings
import com.example.data.scanner.DeviceDiagnostics

data class SensiBotResult(
    val intensity: BotIntensity,
    val playstyle: BotPlaystyle,
    val clawStyle: BotClawStyle = BotClawStyle.TWO_FINGER,
    val diagnostics: DeviceDiagnostics,
    val settings: CalibratedSettings
)
