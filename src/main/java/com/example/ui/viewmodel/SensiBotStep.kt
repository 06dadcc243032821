/*
 * Lists the Sensi BOT chat stages, from the opening confirmation through scanning to a result or
 * decline.
 */
package com.example.ui.viewmodel

enum class SensiBotStep {
    CONFIRM_START,
    CHOOSE_INTENSITY,
    CHOOSE_PLAYSTYLE,
    CHOOSE_CLAW,
    CONFIRM_SCAN,
    SCANNING,
    GENERATING,
    RESULT,
    DECLINED
}
