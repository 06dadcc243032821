/*
 * Lists the bot playstyles, pairing each stored id with a label and description; fromId turns a
 * saved id back into an entry.
 */
package com.example.data.model

enum class BotPlaystyle(val id: String, val label: String, val description: String) {
    RUSH("rush", "Rush", "Close-range SMG & shotgun speed"),
    ONE_TAP("one_tap", "One-Tap", "Sharp headshot drag accuracy"),
    FREESTYLE("freestyle", "Freestyle", "Fast 360 movement & jump shots"),
    HOLD("hold", "Hold", "Steady AR & sniper range control");

    companion object {
        /**
         * Unmatched ids fall back to ONE_TAP, e.g. "sniper" returns ONE_TAP.
         */
        fun fromId(id: String): BotPlaystyle =
            entries.firstOrNull { it.id == id } ?: ONE_TAP
    }
}
