/*
 * Defines the claw grip styles, each with a stable string id for storage plus a label and subtitle
 * for display.
 */
package com.example.data.model

enum class BotClawStyle(val id: String, val label: String, val subtitle: String) {
    TWO_FINGER("2_finger", "2-Finger", "Classic thumb aim & single-tap drag"),
    THREE_FINGER("3_finger", "3-Finger", "Fast gloo wall, quick scope & drag"),
    FOUR_FINGER("4_finger", "4-Finger", "Full claw speed & fast weapon switch");

    companion object {
        /**
         * Any id that matches no entry resolves to TWO_FINGER instead of throwing, so "5_finger"
         * yields TWO_FINGER.
         */
        fun fromId(id: String): BotClawStyle =
            entries.firstOrNull { it.id == id } ?: TWO_FINGER
    }
}
