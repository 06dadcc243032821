/*
 * Runs the bot's scan-and-generate phase. A hardware scan runs in parallel while a three-second
 * loop writes progress, step and status text into the bot state. The awaited diagnostics are then
 * stored and calibrated into a result, which is cached for the current user and published with a
 * completion chat message.
 */
package com.example.ui.viewmodel

import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.ProCalibrationTier
import com.example.data.scanner.SensitivityEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal class SensiViewModelBotConfirmScanAndGenerate(private val intensity: BotIntensity, private val playstyle: BotPlaystyle, private val clawStyle: BotClawStyle, private val model: SensiViewModel, private val baseMessages: List<BotChatMessage>) {
    suspend fun run(scope: CoroutineScope) {
        // Progress runs in 30 steps of 100 ms while the hardware scan proceeds in parallel
        val totalSteps = 30
        
        // The scan starts before the loop so it overlaps the progress. If it ends later, the bar
        // waits at 1.0 with the last label until await returns.
        val scanDeferred = scope.async { SensiViewModelBotScanDeferred(model).scan() }
        
        for (stepIndex in 1..totalSteps) {
            delay(100L)
            // For example, step 15 gives 15/30 = 0.5, and the last step gives exactly 1.0.
            val frac = stepIndex.toFloat() / totalSteps
            // Steps 1 to 17 show SCANNING and 18 to 30 show GENERATING, while the label changes
            // after steps 9, 17 and 24.
            val step = when {
                stepIndex <= 9  -> SensiBotStep.SCANNING
                stepIndex <= 17 -> SensiBotStep.SCANNING
                stepIndex <= 24 -> SensiBotStep.GENERATING
                else            -> SensiBotStep.GENERATING
            }
            val label = when {
                stepIndex <= 9  -> "Scanning device model, RAM & storage..."
                stepIndex <= 17 -> "Checking display Hz, DPI & thermal status..."
                stepIndex <= 24 -> "Generating ${intensity.label} • ${playstyle.label} sensitivity..."
                else            -> "Tuning ${clawStyle.label} DPI & phone settings..."
            }
            model._botState.value = model._botState.value.copy(
                step = step,
                scanProgress = frac,
                scanStatusText = label
            )
        }

        // Suspends until the scan finishes. A scan exception is rethrown here, so no result is
        // built or cached.
        val diag = scanDeferred.await()
        model._diagnostics.value = diag

        // Generate full result using SensitivityEngine.calibrateForBot
        val baseTier = ProCalibrationTier.defaultForHardwareTier(diag.hardwareTier)
        val calibrated = SensitivityEngine.calibrateForBot(diag, baseTier, intensity, playstyle, clawStyle)

        // The id counts from the existing messages, so four base messages give "b_done_5".
        val doneMsg = BotChatMessage(
            id = "b_done_${baseMessages.size + 1}",
            isFromBot = true,
            text = "Done! Scanned ${diag.fullDeviceName} (${diag.hardwareTier.displayName}) " +
                   "and built your ${intensity.label} • ${playstyle.label} • ${clawStyle.label} setup."
        )
        val result = SensiBotResult(intensity, playstyle, clawStyle, diag, calibrated)
        // Caches the result under the model's current user before the RESULT state is published.
        model.botCache.saveLastResult(model.currentUserId, result)
        model._botState.value = model._botState.value.copy(
            step = SensiBotStep.RESULT,
            messages = baseMessages + doneMsg,
            result = result,
            isRestoredFromCache = false,
            scanProgress = 1f,
            scanStatusText = ""
        )
    }
}
