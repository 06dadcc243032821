/*
 * Lists three playstyles with ids, labels and short descriptions, and maps stored id strings back
 * to enum values or to display text.
 */
package com.example.data.model

enum class Playstyle(val id: String, val label: String, val description: String) {
    ONE_TAP("one_tap", "One-Tap", "Best for headshot drag"),
    RUSH_SPRAY("rush_spray", "Rush & Spray", "Close-range SMG tracking"),
    BALANCED("balanced", "Balanced", "All-round AR & sniper control");

    companion object {
        /**
         * Any id that matches no entry yields ONE_TAP.
         */
        fun fromId(id: String): Playstyle {
            return entries.find { it.id == id } ?: ONE_TAP
        }

        /**
         * Also labels ids outside the enum: four fixed extra ids get set labels, and any other id
         * gets its first character uppercased, e.g. "sniper" becomes "Sniper"; an empty id returns
         * an empty string.
         */
        fun displayLabelForId(id: String): String {
            return when (id) {
                ONE_TAP.id -> ONE_TAP.label
                RUSH_SPRAY.id -> RUSH_SPRAY.label
                BALANCED.id -> BALANCED.label
                "default" -> "Default"
                "freestyle" -> "Freestyle"
                "hold" -> "Hold"
                "rush" -> "Rush"
                else -> id.replaceFirstChar { it.uppercase() }
            }
        }
    }
}
