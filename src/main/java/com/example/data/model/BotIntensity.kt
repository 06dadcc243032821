/*
 * Two bot intensity levels, each with a stored id and display label.
 */
package com.example.data.model

enum class BotIntensity(val id: String, val label: String) {
    BALANCED("balanced", "Balanced"),
    HIGH("high", "High")
}
