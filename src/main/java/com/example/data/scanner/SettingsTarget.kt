/*
 * Lists the system settings screens a recommendation can point to, each with a stable lookup id
 * and a display label.
 */
package com.example.data.scanner

/**
 * System settings screen a recommendation points to.
 */
enum class SettingsTarget(val id: String, val label: String) {
    DEVELOPER("developer", "Developer Options"),
    INPUT_METHOD("input_method", "Languages & Input"),
    ACCESSIBILITY("accessibility", "Accessibility"),
    DISPLAY("display", "Display Settings"),
    GENERAL("general", "System Settings");

    companion object {
        fun fromId(id: String): SettingsTarget {
            // An unknown id falls back to GENERAL instead of throwing.
            return entries.find { it.id == id } ?: GENERAL
        }
    }
}
