/*
 * Holds one immutable snapshot of the Sensi BOT chat screen: step, chat history, picks, scan
 * progress and results. Every field has a default, so SensiBotUiState() starts at CONFIRM_START
 * with only the greeting.
 */
package com.example.ui.viewmodel

import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle

data class SensiBotUiState(
    val step: SensiBotStep = SensiBotStep.CONFIRM_START,
    val messages: List<BotChatMessage> = defaultMessages(),
    val selectedIntensity: BotIntensity? = null,
    val selectedPlaystyle: BotPlaystyle? = null,
    val selectedClawStyle: BotClawStyle? = null,
    val result: SensiBotResult? = null,
    val recoverableResult: SensiBotResult? = null,
    val isRestoredFromCache: Boolean = false,
    val scanProgress: Float = 0f,
    val scanStatusText: String = ""
) {
    companion object {
        /**
         * Each call builds a new one-message list, so every default state gets its own greeting
         * list.
         */
        fun defaultMessages(): List<BotChatMessage> = listOf(
            BotChatMessage(
                "bot_start",
                true,
                "Hi! I am Sensi BOT. Should I create custom settings for your phone?"
            )
        )
    }
}
